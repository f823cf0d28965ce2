/*
 * Shows a paged news list in a RecyclerView, loading each page over HTTP with a JSON body built
 * from start and rows. Creating the view checks connectivity, repeating an alert until a
 * connection exists, and then init wires the adapter, scroll-to-end paging and pull-to-refresh
 * before asking for the first page. Requests run off the main thread and their replies are applied
 * on the UI thread. The calls counter drops replies that a newer request has replaced, and
 * isLoadMore blocks paging until updateView receives a full page.
 */
package th.go.solnetix.app.news.fragment

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.gson.Gson
import com.pixplicity.easyprefs.library.Prefs

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import th.go.solnetix.app.R
import th.go.solnetix.app.library.Object.GsonObject
import th.go.solnetix.app.library.adapter.GalleryFragmentAdapter
import th.go.solnetix.app.library.service.ConnectionServices
import th.go.solnetix.app.library.service.HttpService
import th.go.solnetix.app.library.service.JSArrayObject

class NewsFragment1 : Fragment() {
    lateinit var v: View
    lateinit var tfa: GalleryFragmentAdapter

    /**
     * Page size: a reply holding exactly this many items turns paging back on, and a shorter list
     * never triggers paging.
     */
    protected var maxRows: Int = 10
    /**
     * Number of non-empty pages added since the last reset; it is sent as start, so it counts
     * pages, not rows.
     */
    private var startPage: Int = 0
    private var visibleItemCount: Int = 0
    private var totalItemCount: Int = 0
    private var pastVisiblesItems: Int = 0
    private val gsobj = GsonObject()
    private val gson = Gson()
    private var json = ""
    private val fn_name = "newsList?cmd=network_news"
    private val fn_detail_name = "newsDetail"

    /**
     * True while a request is in flight or once the last page has arrived; scroll events do
     * nothing while it is set.
     */
    private var isLoadMore: Boolean = false ;
    // Counts the list requests; an answer to one that a newer request replaced is dropped.
    private var calls = 0

    private var iServ = ConnectionServices()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                               savedInstanceState: Bundle?): View? {

        v = inflater.inflate(R.layout.tab_fragment_travel, container, false)
        // activity!! throws if the fragment is not attached when the view is created.
        Prefs.Builder()
                .setContext(activity)
                .setMode(Context.MODE_PRIVATE)
                .setPrefsName(activity!!.packageName)
                .setUseDefaultSharedPreference(true)
                .build()
        // The bottom spinner stays hidden until a load-more request starts.
        v.findViewById<ProgressBar>(R.id.progressing2).visibility = View.GONE
        iServ = ConnectionServices()
        checkInternetAlert()
        return v
    }
    /**
     * Each offline pass shows a new dialog whose button checks again, so init runs only once a
     * connection is found.
     */
    private fun checkInternetAlert(){
        if(!iServ.isInternetConnected(getContext()!!)){
            val builder = AlertDialog.Builder(getContext()!!)
            builder.setMessage(R.string.no_internet)
            builder.setPositiveButton(R.string.accept ) { _, _ ->
                checkInternet()
            }
            builder.show()
        } else {
            init()
        }

    }
    private fun checkInternet(){
        if(!iServ.isInternetConnected(getContext()!!)){
            checkInternetAlert()
        } else {
            init()
        }


    }


    /**
     * Rounds dp times the display density, e.g. 8 dp at density 2.0 gives 16 px.
     */
    private fun dpToPx(dp: Int): Int {
        val r = resources
        val px = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), r.displayMetrics))
        return px
    }
    /**
     * Resets to the first page and creates a fresh adapter, so anything listed before is
     * discarded.
     */
    private fun init() {
        val swipeRefreshLayout = v.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        swipeRefreshLayout.visibility = View.GONE
        startPage = 0
        gsobj.start = startPage
        gsobj.rows = maxRows
        json = gson.toJson(gsobj)
        tfa = GalleryFragmentAdapter(v.getContext(), fn_detail_name)
        val layoutManager = LinearLayoutManager(v.getContext())
        val rv = v.findViewById<RecyclerView>(R.id.recyclerview)
        rv.setLayoutManager(layoutManager)
        rv.setAdapter(tfa)

        swipeRefreshLayout.visibility = View.VISIBLE
        v.findViewById<RecyclerView>(R.id.recyclerview).addOnScrollListener(object : RecyclerView.OnScrollListener() {

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Only downward scrolling can start a load.
                if (dy > 0) //check for scroll down
                {
                    visibleItemCount = layoutManager.childCount
                    totalItemCount = layoutManager.itemCount
                    pastVisiblesItems = layoutManager.findFirstVisibleItemPosition()
                    if (!isLoadMore) {
                        // Example: 10 items with the first visible at 6 and 4 on screen gives 6 +
                        // 4 >= 10, so the next page loads.
                        if (visibleItemCount + pastVisiblesItems >= totalItemCount && totalItemCount >= maxRows) {
                            initLoadMore()
                        }
                    }
                }
            }
        })

        v.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener { refreshItems() }

        callGetSync()
    }
    private fun initLoadMore() {
        if (!isLoadMore) {
            // The body is rebuilt because start has changed, while rows keeps its last value.
            gsobj.start = startPage
            json = gson.toJson(gsobj)

            callGetSyncLoadmore()
        }
    }
    private fun callGetSyncLoadmore(){
        // Set before the request so that repeated scroll events do not start duplicate loads.
        isLoadMore = true
        v.findViewById<ProgressBar>(R.id.progressing2).visibility = View.VISIBLE
        val service = HttpService(fn_name, json)
        // Any later request, such as a refresh, raises calls and makes this reply stale.
        val call = ++calls
        doAsync {
            var text = service.execute()
            uiThread {
                Log.e("result",text)
                // The spinner is hidden even for stale replies, before the staleness check.
                v.findViewById<ProgressBar>(R.id.progressing2).visibility = View.GONE
                if (call != calls) return@uiThread
                // An empty body or "[]" means no data, and isLoadMore stays true, so paging stops;
                // the not-found view appears only if the list is empty.
                if (text.length > 0 && text != "[]") {
                    updateView(text)
                } else {
                    if (tfa.getItemCount() == 0) {
                        v.findViewById<View>(R.id.swipeRefreshLayout).visibility = View.GONE
                        v.findViewById<LinearLayout>(R.id.not_found).visibility = View.VISIBLE
                    }
                }
            }
        }
    }
    /**
     * Same flow as load-more but with the top spinner; it serves the first page and refreshes.
     */
    private fun callGetSync() {
        isLoadMore = true
        v.findViewById<ProgressBar>(R.id.progressing).visibility = View.VISIBLE
        val service = HttpService(fn_name, json)
        val call = ++calls
        doAsync {
            var text = service.execute()
            uiThread {
                Log.e("result",text)
                v.findViewById<ProgressBar>(R.id.progressing).visibility = View.GONE
                if (call != calls) return@uiThread
                if (text.length > 0 && text != "[]") {
                    updateView(text)
                } else {
                    if (tfa.getItemCount() == 0) {
                        v.findViewById<View>(R.id.swipeRefreshLayout).visibility = View.GONE
                        v.findViewById<LinearLayout>(R.id.not_found).visibility = View.VISIBLE
                    }
                }
            }
        }
    }
    private fun reSendJson() {
        // Clearing first and raising calls in callGetSync means an in-flight load-more reply
        // cannot append to the refreshed list.
        tfa.clearDataArray()
        maxRows = 10
        startPage = 0
        gsobj.start = startPage
        gsobj.rows = maxRows
        json = gson.toJson(gsobj)
        callGetSync()
    }
    private fun refreshItems() {
        reSendJson()
        // The refresh indicator is cleared at once, not when the reply arrives.
        onItemsLoadComplete()
    }
    private fun onItemsLoadComplete() {
        v.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setRefreshing(false)
    }

    /**
     * Appends parsed items and advances startPage; a short page, e.g. 7 of 10, leaves isLoadMore
     * true from the request, which ends paging.
     */
    internal fun updateView(result: String) {
        val swipeRefreshLayout = v.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        swipeRefreshLayout.visibility = View.VISIBLE

        val jsObject = JSArrayObject(result).getJSObject()
        // The !! throws if JSArrayObject yields no list.
        if (jsObject!!.size > 0) {
            tfa.addDataArray(jsObject)
            startPage++
            if (jsObject.size == maxRows) {
                isLoadMore = false
            }
        } else {
            isLoadMore = true
        }
    }

}
