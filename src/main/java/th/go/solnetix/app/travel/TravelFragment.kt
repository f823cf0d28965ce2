/*
 * onCreateView inflates the tab, reads its server function from the arguments, builds the list and
 * calls refreshItems. refreshItems checks the connection, resets paging and requests page 0.
 * callGetSync sends start and rows on a background thread, and back on the UI thread updateList
 * adds the rows and moves start on only after a full page. isLoadMore, start and one reused gsobj
 * carry the paging state between the scroll listener, callGetSync and updateList. Pull-to-refresh
 * and retry both run refreshItems.
 */
package th.go.solnetix.app.travel

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.gson.Gson

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import th.go.solnetix.app.R
import th.go.solnetix.app.library.Object.GsonObject
import th.go.solnetix.app.library.adapter.TravelFragmentAdapter
import th.go.solnetix.app.library.service.ConnectionServices
import th.go.solnetix.app.library.service.HttpService
import th.go.solnetix.app.library.service.JSArrayObject

/**
 * One tab of TravelActivity: a paged, pull-to-refresh list of places from the server function in
 * the "fn_name" argument, shown with TravelFragmentAdapter (a tap opens DetailActivityTravel).
 */
class TravelFragment : Fragment() {

    /**
     * Stays empty when no argument is given, and is then sent as the function name.
     */
    private var fn_name = ""
    /**
     * Page size. A reply of exactly 10 rows allows another page.
     */
    private val maxRows = 10
    private var start = 0
    private var isLoadMore = false
    private val gsobj = GsonObject()
    private val gson = Gson()
    private val iService = ConnectionServices()
    /**
     * The inflated root. Every view is looked up from it, so it must be set before any other
     * method runs.
     */
    private lateinit var v: View
    private lateinit var lm: LinearLayoutManager
    private lateinit var wa: TravelFragmentAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        v = inflater.inflate(R.layout.tab_fragment_travel, container, false)
        fn_name = arguments?.getString("fn_name") ?: ""

        lm = LinearLayoutManager(v.context)
        // Built on the context of the inflated view, as everywhere else in the fragment.
        wa = TravelFragmentAdapter(v.context)
        val recyclerview = v.findViewById<RecyclerView>(R.id.recyclerview)
        recyclerview.layoutManager = lm
        recyclerview.adapter = wa
        recyclerview.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (dy > 0 && !isLoadMore) {
                    // Asks for the next page when the last row is on screen and at least one full
                    // page is loaded. For example, with 10 items, first visible 4 and 6 children,
                    // 10 >= 10 asks for the next page.
                    if (lm.childCount + lm.findFirstVisibleItemPosition() >= lm.itemCount && lm.itemCount >= maxRows) {
                        callGetSync()
                    }
                }
            }
        })
        v.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener { refreshItems() }
        // Retry goes through refreshItems, so it checks the connection again and starts from page
        // 0.
        v.findViewById<Button>(R.id.retry).setOnClickListener { refreshItems() }

        refreshItems()
        return v
    }

    private fun showStatus(is_show: Boolean, text: String = "") {
        if (is_show) {
            v.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).visibility = View.GONE
            v.findViewById<View>(R.id.show_status).visibility = View.VISIBLE
            v.findViewById<TextView>(R.id.text_status).text = text
            // Retry is offered only for the no-internet text.
            v.findViewById<Button>(R.id.retry).visibility =
                if (text == resources.getString(R.string.no_internet)) View.VISIBLE else View.GONE
        } else {
            v.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).visibility = View.VISIBLE
            v.findViewById<View>(R.id.show_status).visibility = View.GONE
        }
    }

    private fun refreshItems() {
        // The swipe spinner is stopped at once, even when offline; progressBar shows the request.
        v.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
        if (!iService.isInternetConnected(v.context)) {
            showStatus(true, resources.getString(R.string.no_internet))
            return
        }
        showStatus(false)
        start = 0
        // Emptied so the new first page does not add to the old rows.
        wa.clearDataArray()
        callGetSync()
    }

    /**
     * Sends {start, rows}; start is the page index, as in the other paged lists.
     */
    private fun callGetSync() {
        // Raised before sending, so scroll events during the request ask for nothing.
        isLoadMore = true
        v.findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
        gsobj.start = start
        gsobj.rows = maxRows
        val service = HttpService(fn_name, gson.toJson(gsobj))
        doAsync {
            val result = service.execute()
            uiThread {
                // The tab may have been destroyed while the request ran.
                if (!isAdded) return@uiThread
                v.findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                // An empty string or an empty JSON array means no rows. The nodata panel shows
                // only when nothing has been loaded.
                if (result.isNotEmpty() && result != "[]") {
                    updateList(result)
                } else if (wa.itemCount == 0) {
                    showStatus(true, resources.getString(R.string.nodata))
                }
            }
        }
    }

    private fun updateList(result: String) {
        val alist = JSArrayObject(result).jsObject
        wa.addDataArray(alist)
        // With 10 rows, start goes from 0 to 1. With 4 rows, isLoadMore stays true and paging
        // stops.
        if (alist.size == maxRows) {
            start++
            isLoadMore = false
        }
    }

    companion object {
        /**
         * This is the only way the function name reaches the fragment. Android keeps the arguments
         * bundle when it recreates the fragment, so the tab keeps its function.
         */
        fun newInstance(fn_name: String): TravelFragment {
            val fragment = TravelFragment()
            val args = Bundle()
            args.putString("fn_name", fn_name)
            fragment.arguments = args
            return fragment
        }
    }
}
