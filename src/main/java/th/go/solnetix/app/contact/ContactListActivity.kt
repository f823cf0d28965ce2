/*
 * Shows one contact category as a paged list with pull-to-refresh. refreshItems checks the
 * connection, clears the adapter and resets the page before callGetSync. callGetSync posts cid,
 * start and rows in a reused GsonObject and appends the reply through updateList. The scroll
 * listener asks for the next page when the end of the list comes into view. isLoadMore and start
 * are shared by the listener, callGetSync and updateList to allow only one load at a time.
 */
package th.go.solnetix.app.contact

import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson

import kotlinx.android.synthetic.main.activity_contact_list.*

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import th.go.solnetix.app.R
import th.go.solnetix.app.library.Object.GsonObject
import th.go.solnetix.app.library.adapter.ContactList
import th.go.solnetix.app.library.module.CustomNavigationBottom
import th.go.solnetix.app.library.service.ConnectionServices
import th.go.solnetix.app.library.service.HttpService
import th.go.solnetix.app.library.service.JSArrayObject

/**
 * Lists the contacts of one category picked in ContactActivity. The category id comes in the
 * "cid" extra and the server function in "fn_name" ("callList"). Pages of maxRows rows, with
 * pull-to-refresh; a tap on a row opens ContactDetailPhoneActivity through ContactList.
 */
class ContactListActivity : AppCompatActivity() {

    private var fn_name = "callList"
    private var cid = ""
    /**
     * Page size, and also the least number of items the list must hold before scrolling can ask
     * for more.
     */
    private var maxRows = 20
    /** Page index, not a row offset: it goes up by one per full page. */
    private var start = 0
    /**
     * True while a request is running, and left true after a short page so that scrolling asks for
     * nothing more.
     */
    private var isLoadMore = false
    private var gsobj = GsonObject()
    private var gson = Gson()
    private val iService = ConnectionServices()
    private lateinit var lm: LinearLayoutManager
    private lateinit var wa: ContactList

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contact_list)
        // The drawer cannot be swiped open here; onBackPressed still closes it if it is open.
        drawer_layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)

        cid = intent.getStringExtra("cid") ?: ""
        fn_name = intent.getStringExtra("fn_name") ?: fn_name

        lm = LinearLayoutManager(this)
        wa = ContactList(this)
        recyclerview.layoutManager = lm
        recyclerview.adapter = wa
        recyclerview.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Only downward scrolls count. For example, with 20 items, first visible position
                // 14 and 6 visible rows, 14 + 6 ≥ 20 loads the next page. A first page shorter
                // than maxRows never pages.
                if (dy > 0 && !isLoadMore) {
                    val visibleItemCount = lm.childCount
                    val totalItemCount = lm.itemCount
                    val pastVisiblesItems = lm.findFirstVisibleItemPosition()
                    if (visibleItemCount + pastVisiblesItems >= totalItemCount && totalItemCount >= maxRows) {
                        callGetSync()
                    }
                }
            }
        })
        swipeRefreshLayout.setOnRefreshListener { refreshItems() }
        retry.setOnClickListener { refreshItems() }

        refreshItems()
    }

    private fun show_status(is_show: Boolean, text: String = "") {
        if (is_show) {
            swipeRefreshLayout.visibility = View.GONE
            show_status.visibility = View.VISIBLE
            text_status.text = text
        } else {
            swipeRefreshLayout.visibility = View.VISIBLE
            show_status.visibility = View.GONE
        }
    }

    private fun refreshItems() {
        // The swipe spinner stops at once; progressBar shows the running request instead.
        swipeRefreshLayout.isRefreshing = false
        if (!iService.isInternetConnected(this)) {
            show_status(true, resources.getString(R.string.no_internet))
            return
        }
        show_status(false)
        // The page goes back to 0 and the list is emptied before the first page is requested
        // again.
        start = 0
        wa.clearDataArray()
        callGetSync()
    }

    private fun callGetSync() {
        // Set before the request so scrolling cannot start a second load of the same page.
        isLoadMore = true
        progressBar.visibility = View.VISIBLE
        gsobj.cid = cid
        gsobj.start = start
        gsobj.rows = maxRows
        val json = gson.toJson(gsobj)
        doAsync {
            val result = HttpService(fn_name, json).execute()
            uiThread {
                progressBar.visibility = View.GONE
                if (result.isNotEmpty() && result != "[]") {
                    updateList(result)
                } else if (start == 0 && wa.itemCount == 0) {
                    show_status(true, resources.getString(R.string.nodata))
                }
            }
        }
    }

    private fun updateList(result: String) {
        // Rows are appended, so earlier pages stay in the adapter.
        val alist = JSArrayObject(result).getJSObject()
        wa.addDataArray(alist)
        // Only a full page allows the next one; a short page ends paging until a refresh.
        if (alist.size == maxRows) {
            start++
            isLoadMore = false
        }
    }

    override fun onBackPressed() {
        if (drawer_layout.isDrawerOpen(GravityCompat.START)) {
            drawer_layout.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    fun customClickBottom(v: View) {
        CustomNavigationBottom(this, v.id)
    }
}
