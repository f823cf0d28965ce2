/*
 * Shows a paged list of travel highlights fetched from an HTTP service, with scroll-to-load-more
 * and swipe-to-refresh. onCreate builds the progress dialog and checks connectivity. When online,
 * init wires the adapter and listeners and requests the first page. Each request serializes gsobj
 * (start, rows, uid) into json, runs HttpService inside doAsync, and on the UI thread hands a
 * non-empty result to updateView, which appends rows and advances startPage. The scroll listener
 * and both fetch paths share isLoadMore as a busy-or-finished flag, so a second request is never
 * started while one is pending.
 */
package th.go.solnetix.app.travelhighlight

import android.app.ProgressDialog
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.navigation.NavigationView
import com.google.gson.Gson
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import th.go.solnetix.app.R
import th.go.solnetix.app.library.Object.GsonObject
import th.go.solnetix.app.library.adapter.TravelAdapter
import th.go.solnetix.app.library.module.CustomNavigation
import th.go.solnetix.app.library.module.CustomNavigationBottom
import th.go.solnetix.app.library.service.ConnectionServices
import th.go.solnetix.app.library.service.HttpService
import th.go.solnetix.app.library.service.JSArrayObject
import th.go.solnetix.app.library.utils.User

class TravelHighlightListActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {

    /**
     * Created in setup_progress and dereferenced with !! in showProgress, so setup_progress must
     * run before any fetch.
     */
    private var loadingDialog: ProgressDialog? = null
    private val iService: ConnectionServices = ConnectionServices()
    /**
     * Page size sent as gsobj.rows; a page shorter than this leaves isLoadMore true and ends
     * paging, and scrolling only loads more once at least this many items are listed.
     */
    protected var maxRows = 10
    internal lateinit var tfa: TravelAdapter
    private val gson: Gson = Gson()
    private val fn_name = "travelHighlightList"

    /**
     * Request body, rebuilt from gsobj before every fetch so it carries the current startPage.
     */
    private var json = ""
    private val menu = ""

    private lateinit var user: User
    private var header: View? = null

    private val gsobj = GsonObject()
    /**
     * Page index sent as gsobj.start, not an item offset; updateView increments it once per
     * non-empty page, so after two full pages it is 2.
     */
    private var startPage: Int = 0

    private var visibleItemCount: Int = 0
    private var pastVisiblesItems: Int = 0
    /**
     * True while a request is pending or after a short or empty page; while true, scrolling
     * triggers no load.
     */
    private var isLoadMore: Boolean = false
    private var totalItemCount: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_travel_highlight_list)
        // The drawer is locked closed, so it cannot be swiped open from this screen.
        findViewById<DrawerLayout>(R.id.drawer_layout).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)


        user = User(this)

        // Must run before checkInternetAlert, because init leads to callGetSync, which calls
        // showProgress on loadingDialog.
        setup_progress()
        checkInternetAlert()
    }

    private fun checkInternetAlert() {
        // When offline, only the alert is shown and init is not called, so the list stays empty.
        if (iService != null && !iService.isInternetConnected(this)) {
            val message = resources.getString(R.string.no_internet)
            showAlert(message)
        } else {
            init()
        }
    }


    private fun checkInternet() {
        if (iService != null && !iService.isInternetConnected(this)) {
            checkInternetAlert()
        } else {
            init()
        }
    }

    private fun init() {
        val swipeLayout = findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        swipeLayout.visibility = View.GONE

        startPage = 0

        // The first request asks for page 0 with maxRows rows for the current user.
        gsobj.start = startPage
        gsobj.rows = maxRows
        gsobj.uid = user.userId
        json = gson.toJson(gsobj)

        tfa = TravelAdapter(this)
        val layoutManager = LinearLayoutManager(this)
        val recycler = findViewById<RecyclerView>(R.id.recyclerview)
        recycler.layoutManager = layoutManager
        recycler.adapter = tfa

        val swipeLayout2 = findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        swipeLayout2.visibility = View.VISIBLE

        findViewById<RecyclerView>(R.id.recyclerview).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            public override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Only downward scrolls are checked; upward scrolls never load more.
                if (dy > 0) {
                    visibleItemCount = layoutManager.childCount
                    totalItemCount = layoutManager.itemCount
                    pastVisiblesItems = layoutManager.findFirstVisibleItemPosition()

                    if (!isLoadMore) {
                        // True once the last item is on screen, e.g. 10 items loaded, first
                        // visible at 6, 4 children visible: 4 + 6 >= 10.
                        if (visibleItemCount + pastVisiblesItems >= totalItemCount) {
                            // A first page with fewer than maxRows items means there is nothing
                            // further to fetch.
                            if (totalItemCount >= maxRows) {
                                initLoadMore()
                            }
                        }
                    }
                }
            }
        })

        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                refreshItems()
            }
        })

        callGetSync()
    }


    private fun callGetSync() {
        // Set before the request starts so the scroll listener cannot start another; only
        // updateView clears it, and only after a full page.
        isLoadMore = true
        showProgress(true)

        val service = HttpService(fn_name, json)

        doAsync {
            val result = service.execute()
            uiThread {
                Log.e("result", result)
                showProgress(false)

                // An empty body or "[]" counts as no data. The not-found view appears only if the
                // list is empty; otherwise existing rows stay and isLoadMore stays true.
                if (result.isNotEmpty() && result != "[]") {
                    updateView(result)
                } else {
                    if (tfa.itemCount == 0) {
                        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).visibility = View.GONE
                        findViewById<LinearLayout>(R.id.not_found).visibility = View.VISIBLE
                    }
                }

            }
        }
    }

    internal fun updateView(result: String) {
        val swipeLayout = findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        swipeLayout.visibility = View.VISIBLE

        // Throws if getJSObject returns null.
        val jsObject = JSArrayObject(result).getJSObject()!!
        if (jsObject.size > 0) {
            tfa.addDataArray(jsObject)
            startPage++

            if (jsObject.size == maxRows)
                isLoadMore = false
        } else {
            isLoadMore = true
        }
    }


    private fun initLoadMore() {
        // Repeats the listener's guard, so a call made while a request is pending does nothing.
        if (!isLoadMore) {
            gsobj.start = startPage
            json = gson.toJson(gsobj)
            callGetSyncLoadmore()
        }
    }

    private fun callGetSyncLoadmore() {
        isLoadMore = true

        // Load-more shows this inline progress bar instead of the modal dialog, so the list stays
        // visible.
        findViewById<ProgressBar>(R.id.progressing2).visibility = View.VISIBLE

        val service = HttpService(fn_name, json)
        doAsync {
            val result = service.execute()
            uiThread {
                Log.e("result", result)
                findViewById<ProgressBar>(R.id.progressing2).visibility = View.GONE

                if (result.isNotEmpty() && result != "[]") {
                    updateView(result)
                } else {
                    if (tfa.itemCount == 0) {
                        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).visibility = View.GONE
                        findViewById<LinearLayout>(R.id.not_found).visibility = View.VISIBLE
                    }
                }

            }
        }
    }

    private fun reSendJson() {
        // Empties the adapter before refetching from page 0, so refreshed rows replace the old
        // ones instead of being appended.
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
        // The refresh spinner stops at once, not when the request finishes; the modal dialog shown
        // by callGetSync covers the wait.
        onItemsLoadComplete()
    }

    private fun onItemsLoadComplete() {
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
    }

    internal fun showProgress(boo: Boolean) {
        if (boo) {
            this.loadingDialog!!.show()
        } else {
            this.loadingDialog!!.dismiss()
        }

    }

    private fun setup_progress() {
        this.loadingDialog = ProgressDialog(this)
        this.loadingDialog!!.setCancelable(false)
        this.loadingDialog!!.setMessage("กรุณารอสักครู่... ")
        this.loadingDialog!!.isIndeterminate = true
    }


    private fun showAlert(str: String) {

        val alertDialog = AlertDialog.Builder(this)
        alertDialog.setTitle(str)
        alertDialog.setPositiveButton("ตกลง"
        ) { dialog, which ->
            showProgress(false)
        }

        alertDialog.show()
    }

    override fun onBackPressed() {
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        // Back closes an open drawer first and leaves the activity only when the drawer is already
        // closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }


    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        CustomNavigation(this, item.itemId)
        // This class's simple name is never "MainActivity", so the activity always finishes after
        // navigating.
        if (javaClass.simpleName != "MainActivity")
            finish()

        findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)

        return true
    }

    /**
     * Convert Dp to Pixel
     */
    private fun dpToPx(dp: Int): Int {
        val r = resources
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), r.displayMetrics))
    }

    fun customClickBottom(v: View) {
        CustomNavigationBottom(this, v.id)
    }

}
