/*
 * onCreate reads the optional category from the extras, then checks the connection. init builds
 * the list, attaches the paging and refresh handlers and fetches the first page on a background
 * thread. callGetSync and updateList share start, isLoadMore and one reused gsobj. A request
 * raises isLoadMore, and only a full page lowers it and moves start on, so the scroll listener
 * pages until a short reply arrives. Pull-to-refresh clears the adapter and starts again from page
 * 0.
 */
package th.go.solnetix.app.telephone

import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson

import kotlinx.android.synthetic.main.activity_phone_list.*

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import th.go.solnetix.app.R
import th.go.solnetix.app.library.Object.GsonObject
import th.go.solnetix.app.library.adapter.StickyContactVolx
import th.go.solnetix.app.library.module.CustomNavigationBottom
import th.go.solnetix.app.library.service.ConnectionServices
import th.go.solnetix.app.library.service.HttpService
import th.go.solnetix.app.library.service.JSArrayObject

/**
 * Phone directory. HotlineAdapter opens it for one hotline category ("cid" Int, "cate_name");
 * the menu tiles open it without extras, and then every number is listed. Rows are grouped under
 * their session_header, and a tap opens ContactDetailPhoneActivity.
 */
class PhoneListActivity : AppCompatActivity() {

    private val fn_name = "callList"
    /**
     * Page size. A reply of exactly 20 rows allows one more request.
     */
    private val maxRows = 20
    private var start = 0
    private var isLoadMore = false
    /**
     * Empty means no category; it is set only from the cid extra.
     */
    private var cid = ""
    /**
     * Reused across requests, so once cid is set it goes with every page.
     */
    private val gsobj = GsonObject()
    private val gson = Gson()
    private val iService = ConnectionServices()
    private lateinit var lm: LinearLayoutManager
    private lateinit var wa: StickyContactVolx

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_phone_list)

        if (intent.extras != null) {
            // HotlineAdapter puts the id as a boxed Int, which getInt reads back.
            if (intent.extras!!.containsKey("cid")) {
                // Stored as text; for example, 7 becomes "7".
                cid = intent.extras!!.getInt("cid").toString()
            }
            val cateName = intent.extras!!.getString("cate_name")
            // Without a category name, the layout's own title stays.
            if (!cateName.isNullOrEmpty()) {
                title_phone.text = cateName
            }
        }

        retry.setOnClickListener { checkInternet() }
        checkInternet()
    }

    fun customClickBottom(v: View) {
        CustomNavigationBottom(this, v.id)
    }

    private fun checkInternet() {
        if (!iService.isInternetConnected(this)) {
            showStatus(true, resources.getString(R.string.no_internet))
        } else {
            init()
        }
    }

    private fun showStatus(is_show: Boolean, text: String = "") {
        if (is_show) {
            swipeRefreshLayout.visibility = View.GONE
            show_status.visibility = View.VISIBLE
            text_status.text = text
            // Retry is offered only for the no-internet text.
            retry.visibility = if (text == resources.getString(R.string.no_internet)) View.VISIBLE else View.GONE
        } else {
            swipeRefreshLayout.visibility = View.VISIBLE
            show_status.visibility = View.GONE
        }
    }

    private fun init() {
        // Clears a status panel from an earlier failure, for example after retry.
        showStatus(false)
        start = 0
        lm = LinearLayoutManager(this)
        // A new adapter on each init drops any rows from an earlier attempt.
        wa = StickyContactVolx(this)
        recyclerview.layoutManager = lm
        recyclerview.adapter = wa
        recyclerview.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (dy > 0 && !isLoadMore) {
                    // The next page is asked for once the last row is on screen, and only after a
                    // full first page.
                    if (lm.childCount + lm.findFirstVisibleItemPosition() >= lm.itemCount && lm.itemCount >= maxRows) {
                        callGetSync()
                    }
                }
            }
        })
        swipeRefreshLayout.setOnRefreshListener { refreshItems() }
        callGetSync()
    }

    private fun toggleProcessing(show: Boolean) {
        // Shows progressBar during a request; the swipe spinner is not used for it.
        progressBar.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * Sends {start, rows} and, for one category, cid. start is the page index, as in the other
     * paged lists.
     */
    private fun callGetSync() {
        // Raised before sending, so scroll events during the request ask for nothing.
        isLoadMore = true
        toggleProcessing(true)
        gsobj.start = start
        gsobj.rows = maxRows
        // With an empty cid, the field is left as it is in gsobj.
        if (cid != "") {
            gsobj.cid = cid
        }
        val service = HttpService(fn_name, gson.toJson(gsobj))
        doAsync {
            val result = service.execute()
            uiThread {
                toggleProcessing(false)
                // An empty string or an empty JSON array means no rows. The nodata panel shows
                // only when the list is still empty.
                if (result.isNotEmpty() && result != "[]") {
                    updateList(result)
                } else if (wa.itemCount == 0) {
                    showStatus(true, resources.getString(R.string.nodata))
                }
            }
        }
    }

    private fun updateList(result: String) {
        // The size of the parsed list decides the paging below.
        val alist = JSArrayObject(result).jsObject
        wa.addDataArray(alist)
        // A full page means more may follow; a shorter one ends the paging.
        if (alist.size == maxRows) {
            // With 20 rows, start goes from 0 to 1. With 12 rows, isLoadMore stays true and paging
            // stops.
            start++
            isLoadMore = false
        }
    }

    private fun refreshItems() {
        start = 0
        // Cleared before the request, so the first page does not land after the old rows.
        wa.clearDataArray()
        callGetSync()
        // The swipe spinner is stopped at once; toggleProcessing shows the request.
        swipeRefreshLayout.isRefreshing = false
    }
}
