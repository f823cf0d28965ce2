/*
 * Shows a two-column grid of gallery items, fetched page by page from a remote list service, with
 * a status panel and retry button for when the device is offline or nothing comes back. Startup
 * checks connectivity and only then runs init, which wires up the grid, the scroll listener that
 * asks for more and the pull-to-refresh. Each request serializes the current page counter and page
 * size with Gson, runs on a background thread through doAsync and hands its string result back on
 * the UI thread. The counters start, isLoadMore and calls are shared by those callbacks and decide
 * whether another page may be requested.
 */
package th.go.solnetix.app.gallery

import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.MenuItem
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.navigation.NavigationView
import com.google.gson.Gson

import jp.wasabeef.recyclerview.animators.FadeInAnimator

import kotlinx.android.synthetic.main.activity_gallery.*

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import th.go.solnetix.app.R
import th.go.solnetix.app.library.Object.GsonObject
import th.go.solnetix.app.library.adapter.GalleryFragmentAdapter
import th.go.solnetix.app.library.module.CustomNavigation
import th.go.solnetix.app.library.module.CustomNavigationBottom
import th.go.solnetix.app.library.module.GridSpacingItemDecoration
import th.go.solnetix.app.library.service.ConnectionServices
import th.go.solnetix.app.library.service.HttpServiceCompetition
import th.go.solnetix.app.library.service.JSArrayObject
import th.go.solnetix.app.library.utils.User

class GalleryActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {

    private val functionName = "galleryList"
    private val gsobj = GsonObject()
    private val gson = Gson()

    /**
     * Holds the body of the last request built by initSync.
     */
    private var json = ""

    /**
     * Page counter sent as start; it goes up by one for each full page received and is reset to 0
     * by a refresh, so it counts pages rather than items.
     */
    private var start: Int = 0
    /**
     * Page size; a page with exactly this many entries is taken to mean more may follow.
     */
    private var maxRows: Int = 10
    private lateinit var lm: LinearLayoutManager
    private lateinit var wa: GalleryFragmentAdapter
    /**
     * True while a request is out, and it stays true after a short page, so the scroll listener
     * stops asking until a refresh's request brings back a full page.
     */
    private var isLoadMore: Boolean = false
    // Counts the list requests; an answer to one that a newer request replaced is dropped.
    private var calls = 0
    private var alist: ArrayList<String>? = null

    private var pastVisiblesItems: Int = 0
    private var visibleItemCount: Int = 0
    private var totalItemCount: Int = 0
    private val iService = ConnectionServices()

    private var header: View? = null
    private var user: User? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gallery)
        // The navigation drawer is locked closed, so it cannot be opened by swiping.
        drawer_layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        retry.setOnClickListener { checkInternet() }
        checkInternetAlert()
    }

    private fun checkInternetAlert() {
        if(!iService.isInternetConnected(this)) {
            val msg = getResources().getString(R.string.no_internet)
            show_status(true, msg)
        } else {
            init()
        }
    }

    private fun checkInternet() {
        if(!iService.isInternetConnected(this)) {
            checkInternetAlert()
        } else {
            init()
        }
    }

    /**
     * Swaps the whole list area for the status panel with the given text, or back again; the text
     * is left unchanged when hiding.
     */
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

    private fun init() {
        show_status(false)
        // Replaces the listener set in onCreate with one that calls the same checkInternet.
        retry.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                checkInternet()
            }
        })

        lm = GridLayoutManager(this, 2)
        wa = GalleryFragmentAdapter(this)

        // Items get 5 dp of spacing across the two columns, converted to pixels with dpToPx.
        recyclerview.addItemDecoration(GridSpacingItemDecoration(2, dpToPx(5), false))
        recyclerview.itemAnimator = FadeInAnimator()
        (recyclerview.itemAnimator as FadeInAnimator).apply {
            addDuration = 200
            removeDuration = 200
            moveDuration = 200
            changeDuration = 200
        }
        recyclerview.layoutManager = lm
        recyclerview.adapter = wa

        // Loads the next page once the list is scrolled to its end
        recyclerview.addOnScrollListener(object : RecyclerView.OnScrollListener() {
           override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
               // Only downward scrolls are checked.
               if (dy > 0) {
                   visibleItemCount = lm.childCount
                   totalItemCount = lm.itemCount
                   pastVisiblesItems = lm.findFirstVisibleItemPosition()

                   if (!isLoadMore) {
                       // Example: with 4 items shown from first visible position 6 of 10, 4 + 6 >=
                       // 10 and 10 >= maxRows, so the next page is requested; a list shorter than
                       // one page never triggers this.
                       if (visibleItemCount + pastVisiblesItems >= totalItemCount && totalItemCount >= maxRows) {
                           callGetSync()
                       }
                   }
               }
           }
        })

        swipeRefreshLayout.setOnRefreshListener(object: SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                refreshItems()
            }
        })
        // Loads the first page.
        callGetSync()
    }

    private fun toggleProcessing(fn: String) {
        if (fn == "show") {
            if(progressBar != null) {
                progressBar.visibility = View.VISIBLE
            }
        } else {
            if(progressBar != null) {
                progressBar.visibility = View.GONE
            }
        }
    }

    private fun callGetSync() {
        isLoadMore = true
        toggleProcessing("show")
        // Numbering the request lets the answer callback tell whether a later call, such as a
        // refresh, has replaced it.
        val call = ++calls
        doAsync {
            val result = runLongTask()
            uiThread {
                // A stale answer is dropped without touching the progress bar or isLoadMore,
                // because the newer request owns them.
                if (call != calls) return@uiThread
                val intResult = result.length
                // Only a non-empty response reaches updateList; without one the progress bar is
                // hidden here and a later scroll asks again.
                if(intResult > 0) {
                    updateList(result)
                } else {
                    toggleProcessing("hide")
                    isLoadMore = false
                    // The offline panel appears only when the first page failed and the grid holds
                    // nothing; on later pages the items already shown stay.
                    if (start == 0 && wa.itemCount == 0) show_status(true, resources.getString(R.string.no_internet))
                }
            }
        }
    }

    /**
     * Runs on the doAsync worker thread, so the HTTP call blocks that thread rather than the UI.
     */
    internal fun runLongTask(): String {
        json = initSync()
        return HttpServiceCompetition(functionName, json).execute()
    }

    /**
     * Reads start at call time, so the page requested is whatever the counter holds when the
     * background task begins.
     */
    private fun initSync(): String {
        gsobj.start = start
        gsobj.rows = maxRows
        return gson.toJson(gsobj)
    }

    internal fun updateList(result: String?) {
        Log.e("updateList", "updateList")
        toggleProcessing("hide")
        // Parses the response text into a list of item strings, which the adapter appends to what
        // it already shows.
        alist = JSArrayObject(result).jsObject

        wa.addDataArray(alist!!)
        // A full page advances the counter and reopens scrolling; a short one, e.g. 7 of 10,
        // leaves start and isLoadMore as they are, so no further page is requested until a
        // refresh.
        if(alist?.size == maxRows) {
            start += 1
            isLoadMore = false
        }

        // Still being at page 0 means the first answer was short; if the grid is also empty, the
        // no-data panel is shown.
        if(start == 0) {
            if(wa.itemCount == 0) {
                val msg = applicationContext.getResources().getString(R.string.nodata)
                show_status(true, msg)
            }
        }
    }

    /**
     * Clearing the adapter before the call, and bumping calls inside it, means any page still in
     * flight from before is discarded.
     */
    private fun refreshItems() {
        start = 0
        wa.clearDataArray()
        callGetSync()
        // The swipe spinner is stopped at once; the request's progress is shown by progressBar
        // instead.
        onItemsLoadComplete()
    }

    private fun onItemsLoadComplete() {
        if(swipeRefreshLayout != null) {
            swipeRefreshLayout.isRefreshing = false
        }
    }

    override fun onBackPressed() {
        if (drawer_layout.isDrawerOpen(GravityCompat.START)) {
            drawer_layout.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        CustomNavigation(this, item.itemId)
        // In this class the simple name is GalleryActivity, so the activity always finishes after
        // handing the item to CustomNavigation.
        if(javaClass.simpleName != "MainActivity") {
            finish()
        }
        drawer_layout.closeDrawer(GravityCompat.START)
        return true
    }

    private fun dpToPx(dp: Int): Int {
        val r = resources
        // Example: 5 dp on a screen with density 2.0 gives 10 px after rounding.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), r.displayMetrics))
    }

    fun customClickBottom(view: View) {
        CustomNavigationBottom(this, view.id)
    }
}
