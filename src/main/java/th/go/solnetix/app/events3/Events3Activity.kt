/*
 * Shows a paged list of items from a remote service in a RecyclerView, with pull-to-refresh,
 * load-more on scroll and a status panel for no connection or no data. onCreate checks
 * connectivity, and init then wires the list, the scroll listener and the refresh gesture before
 * loading the first page. callGetSync serialises start and maxRows into JSON, runs the request on
 * a background thread, and hands a non-empty response to updateList, which appends the parsed
 * rows. isLoadMore is shared by the scroll listener, callGetSync and updateList so that only one
 * request runs at a time, and start moves forward only after a full page arrives.
 */
package th.go.solnetix.app.events3

import android.os.Bundle
import android.util.TypedValue
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.navigation.NavigationView
import com.google.gson.Gson

import java.util.ArrayList

import jp.wasabeef.recyclerview.animators.FadeInAnimator

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import th.go.solnetix.app.R
import th.go.solnetix.app.library.Object.GsonObject
import th.go.solnetix.app.library.adapter.ActivityFragmentAdapter
import th.go.solnetix.app.library.module.CustomNavigation
import th.go.solnetix.app.library.module.CustomNavigationBottom
import th.go.solnetix.app.library.service.ConnectionServices
import th.go.solnetix.app.library.service.HttpServiceCompetition
import th.go.solnetix.app.library.service.JSArrayObject
import th.go.solnetix.app.library.utils.User

class Events3Activity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {
    private var user: User? = null

    private val fn_name = "activityFrontList"
    private var gsobj = GsonObject()
    private var gson = Gson()
    private var json = ""
    /**
     * Page size sent with each request, and also the row count that marks a page as full.
     */
    private var maxRows = 10
    /**
     * Counts the full pages received so far and is sent as is in the request; refreshItems resets
     * it to zero.
     */
    private var start = 0
    private val iService = ConnectionServices()

    private var totalItemCount: Int = 0
    private var pastVisiblesItems: Int = 0
    private var visibleItemCount: Int = 0
    private var isLoadMore = false
    private lateinit var lm: LinearLayoutManager
    private lateinit var wa: ActivityFragmentAdapter
    private var alist: ArrayList<String>? = null

    private var header: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_events3)

        val drawer: DrawerLayout = findViewById(R.id.drawer_layout)
        // The drawer cannot be swiped open; onBackPressed still closes it if it is open.
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)

        // Set before the connectivity check so the retry button works when the offline panel is
        // shown.
        findViewById<Button>(R.id.retry).setOnClickListener { checkInternet() }
        checkInternetAlert()
    }

    private fun checkInternetAlert() {
        if (!iService.isInternetConnected(this)) {
            show_status(true, resources.getString(R.string.no_internet))
        } else {
            init()
        }
    }

    /**
     * Retry handler: when online, it runs init again, which builds a new layout manager and
     * adapter and requests a page.
     */
    private fun checkInternet() {
        if (!iService.isInternetConnected(this)) {
            checkInternetAlert()
        } else {
            init()
        }
    }

    /**
     * Switches between the list and the status panel; the text is only written when the panel is
     * shown.
     */
    private fun show_status(is_show: Boolean, text: String = "") {
        if (is_show) {
            val swipeRefreshLayout: SwipeRefreshLayout = findViewById(R.id.swipeRefreshLayout)
            swipeRefreshLayout.visibility = View.GONE

            val show_status: LinearLayout = findViewById(R.id.show_status)
            show_status.visibility = View.VISIBLE

            val text_status: TextView = findViewById(R.id.text_status)
            text_status.text = text
        } else {
            val swipeRefreshLayout: SwipeRefreshLayout = findViewById(R.id.swipeRefreshLayout)
            swipeRefreshLayout.visibility = View.VISIBLE

            val show_status: LinearLayout = findViewById(R.id.show_status)
            show_status.visibility = View.GONE
        }
    }

    private fun init() {
        show_status(false)

        val retry: Button = findViewById(R.id.retry)
        retry.setOnClickListener {
            checkInternet()
        }

        lm = LinearLayoutManager(this)
        wa = ActivityFragmentAdapter(this)

        val recyclerView: RecyclerView = findViewById(R.id.recyclerview)
        recyclerView.itemAnimator = FadeInAnimator()
        (recyclerView.itemAnimator as FadeInAnimator).addDuration = 200
        (recyclerView.itemAnimator as FadeInAnimator).removeDuration = 200
        (recyclerView.itemAnimator as FadeInAnimator).moveDuration = 200
        (recyclerView.itemAnimator as FadeInAnimator).changeDuration = 200

        recyclerView.layoutManager = lm
        recyclerView.adapter = wa
        // Requests the next page when the last item is in view while scrolling down. Example: 5
        // children, first visible position 5 and 10 items gives 5 + 5 >= 10, and 10 >= maxRows, so
        // a load starts. If the first page held only 7 rows, 7 < 10 and no further load is made.
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (dy > 0) {
                    visibleItemCount = lm.childCount
                    totalItemCount = lm.itemCount
                    pastVisiblesItems = lm.findFirstVisibleItemPosition()
                    if (!isLoadMore) {
                        if (visibleItemCount + pastVisiblesItems >= totalItemCount) {
                            if (totalItemCount >= maxRows) {
                                callGetSync()
                            }
                        }
                    }
                }
            }
        })

        val swipeRefreshLayout: SwipeRefreshLayout = findViewById(R.id.swipeRefreshLayout)
        swipeRefreshLayout.setOnRefreshListener { refreshItems() }

        callGetSync()
    }

    /**
     * Any value other than "show", including the empty string from updateList, hides the bar.
     */
    private fun toggleProcessing(str: String) {
        if (str == "show") {
            val progressBar : ProgressBar? = findViewById(R.id.progressBar);
            progressBar?.visibility = View.VISIBLE;
        } else {
            val progressBar : ProgressBar? = findViewById(R.id.progressBar);
            progressBar?.visibility = View.GONE;
        }
    }

    private fun callGetSync() {
        // This is set before the request so scroll events during the fetch cannot start a second
        // one. An empty response clears it again.
        isLoadMore = true
        toggleProcessing("show")
        doAsync {
            val data = runLongTask()
            uiThread {
                // An empty response leaves the list as it is and hides the progress bar.
                if(data.isNotEmpty()) {
                    updateList(data)
                } else {
                    toggleProcessing("hide")
                    isLoadMore = false
                    // Only before any page has arrived and with an empty adapter is an empty
                    // response treated as offline.
                    if (start == 0 && wa.itemCount == 0) show_status(true, resources.getString(R.string.no_internet))
                }
            }
        }
    }

    /**
     * Runs inside doAsync, so the blocking request stays off the main thread; it returns the raw
     * response text.
     */
    internal fun runLongTask(): String {
        json = initSync()
        return HttpServiceCompetition(fn_name, json).execute()
    }

    /**
     * Reuses one GsonObject and overwrites its fields on each call, so start 2 and maxRows 10
     * serialise as those two values.
     */
    private fun initSync(): String {
        gsobj.start = start
        gsobj.rows = maxRows
        return gson.toJson(gsobj)
    }

    internal fun updateList(result: String) {
        toggleProcessing("")
        // The parsed rows are kept in alist and appended to the adapter.
        alist = JSArrayObject(result).getJSObject()
        wa.addDataArray(alist!!)

        // Only a full page unlocks loading. A short page leaves isLoadMore true, so scrolling
        // starts no more requests until a refresh.
        if(alist != null && alist!!.size == maxRows) {
            start++
            isLoadMore = false
        }

        // start is still 0 here only when the first page was short, so an empty adapter means the
        // service has nothing to list.
        if(start == 0) {
            if (wa.itemCount == 0) {
                show_status(true, "ไม่มีข้อมูล")
            }
        }
    }

    /**
     * Clears the list and fetches from the first page again.
     */
    private fun refreshItems() {
        start = 0
        wa.clearDataArray()
        callGetSync()
        // This runs right after the request starts, so the swipe spinner stops at once and the
        // progress bar marks the fetch.
        onItemsLoadComplete()
    }

    private fun onItemsLoadComplete() {
        // Stop refresh animation
        val swipeRefreshLayout: SwipeRefreshLayout? = findViewById(R.id.swipeRefreshLayout)
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.isRefreshing = false
        }
    }

    override fun onBackPressed() {
        val drawer: DrawerLayout = findViewById(R.id.drawer_layout)
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        CustomNavigation(this, item.getItemId())
        // This class is not open, so its simple name is always "Events3Activity"; the activity
        // therefore always finishes after passing the item id to CustomNavigation.
        if(javaClass.simpleName != "MainActivity") finish()
        val drawer: DrawerLayout = findViewById(R.id.drawer_layout)
        drawer.closeDrawer(GravityCompat.START)
        return true
    }

    /**
     * Converts dp to pixels using the screen density and rounds to the nearest whole pixel; for
     * example, 8 dp at density 2.0 gives 16.
     */
    private fun dpToPx(dp: Int): Int {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), resources.displayMetrics));
    }

    /**
     * Passes the id of the clicked view to CustomNavigationBottom.
     */
    fun customClickBottom(v: View) {
        CustomNavigationBottom(this, v.getId())
    }
}
