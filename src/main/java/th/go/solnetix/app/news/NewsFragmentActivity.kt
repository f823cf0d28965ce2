/*
 * Loads a news list in pages and appends each page to GalleryFragmentAdapter as the user scrolls
 * down. callGetSync sends start and rows to the function held in fn_name. updateView adds the
 * parsed items, advances startPage and reopens paging only after a full page. isLoadMore is the
 * shared guard: callGetSync sets it before the request so scroll events cannot start a second one,
 * and only a full page clears it. Pull-to-refresh and the retry button both go through
 * refreshItems, which empties the list and starts again from page 0.
 */
package th.go.solnetix.app.news

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.pixplicity.easyprefs.library.Prefs

import kotlinx.android.synthetic.main.activity_news_fragment.*

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import th.go.solnetix.app.R
import th.go.solnetix.app.library.Object.GsonObject
import th.go.solnetix.app.library.adapter.GalleryFragmentAdapter
import th.go.solnetix.app.library.module.CustomNavigationBottom
import th.go.solnetix.app.library.service.ConnectionServices
import th.go.solnetix.app.library.service.HttpService
import th.go.solnetix.app.library.service.JSArrayObject

/**
 * News list loaded page by page from the function named by the "fn_name" extra (for example
 * "newsImportantList"), with the "title" extra as its header. A row opens its detail through
 * "newsDetail".
 */
class NewsFragmentActivity : AppCompatActivity() {

    /**
     * Replaced from the "fn_name" extra in onCreate and kept when that extra is missing.
     */
    private var fn_name = "newsList"
    private val fn_detail_name = "newsDetail"
    /**
     * Page size sent as rows; updateView compares each page's length with it to decide whether
     * more pages exist.
     */
    private var maxRows = 10
    /**
     * A page index rather than an item offset: updateView adds 1 after each non-empty page, so the
     * second request sends start 1.
     */
    private var startPage = 0
    private var isLoadMore = false
    private var visibleItemCount = 0
    private var totalItemCount = 0
    private var pastVisiblesItems = 0
    /**
     * One object reused for every request; only start and rows are set on it.
     */
    private val gsobj = GsonObject()
    private val gson = Gson()
    private val iService = ConnectionServices()
    private lateinit var tfa: GalleryFragmentAdapter
    private lateinit var lm: LinearLayoutManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_news_fragment)
        drawer_layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)

        if (intent.extras != null) {
            // getString gives null for a missing key, which falls back to the current value.
            fn_name = intent.extras!!.getString("fn_name") ?: fn_name
            title_news.text = intent.extras!!.getString("title") ?: ""
        }

        // The adapter keeps bookmarks in Prefs, which must be built before any row binds.
        Prefs.Builder()
                .setContext(this)
                .setMode(Context.MODE_PRIVATE)
                .setPrefsName(packageName)
                .setUseDefaultSharedPreference(true)
                .build()

        tfa = GalleryFragmentAdapter(this, fn_detail_name)
        lm = LinearLayoutManager(this)
        recyclerview.layoutManager = lm
        recyclerview.adapter = tfa
        recyclerview.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Only downward scrolls are checked, so scrolling up or a layout pass with dy 0
                // never triggers a load.
                if (dy > 0) {
                    // For example, 4 rows visible from position 6 in a list of 10 gives 4 + 6 >=
                    // 10, so the next page is fetched.
                    visibleItemCount = lm.childCount
                    totalItemCount = lm.itemCount
                    pastVisiblesItems = lm.findFirstVisibleItemPosition()
                    // The next page is asked for at the end of the list, once a full page is shown.
                    if (!isLoadMore && visibleItemCount + pastVisiblesItems >= totalItemCount && totalItemCount >= maxRows) {
                        callGetSync()
                    }
                }
            }
        })
        swipeRefreshLayout.setOnRefreshListener { refreshItems() }
        retry.setOnClickListener { refreshItems() }

        checkInternet()
    }

    /**
     * Passes the clicked view's id to CustomNavigationBottom.
     */
    fun customClickBottom(v: View) {
        CustomNavigationBottom(this, v.id)
    }

    private fun checkInternet() {
        if (!iService.isInternetConnected(this)) {
            showStatus(resources.getString(R.string.no_internet))
        } else {
            callGetSync()
        }
    }

    // Replaces the list with a message; retry is offered only when offline.
    private fun showStatus(text: String) {
        swipeRefreshLayout.visibility = View.GONE
        show_status.visibility = View.VISIBLE
        text_status.text = text
        retry.visibility = if (text == resources.getString(R.string.no_internet)) View.VISIBLE else View.GONE
    }

    /**
     * Must run on the UI thread: it sets isLoadMore and shows the progress bar before the
     * background request starts.
     */
    private fun callGetSync() {
        isLoadMore = true
        progressBar.visibility = View.VISIBLE
        gsobj.start = startPage
        gsobj.rows = maxRows
        val service = HttpService(fn_name, gson.toJson(gsobj))
        doAsync {
            val result = service.execute()
            uiThread {
                Log.e("result", result)
                progressBar.visibility = View.GONE
                // An empty or "[]" reply leaves isLoadMore set, so no further page is asked for;
                // the nodata status appears only when nothing has been loaded at all.
                if (result.isNotEmpty() && result != "[]") {
                    updateView(result)
                } else if (tfa.itemCount == 0) {
                    showStatus(resources.getString(R.string.nodata))
                }
            }
        }
    }

    private fun updateView(result: String) {
        swipeRefreshLayout.visibility = View.VISIBLE
        show_status.visibility = View.GONE
        val items = JSArrayObject(result).getJSObject()
        tfa.addDataArray(items)
        // A short page is the last one, so paging stays off after it.
        startPage++
        if (items.size == maxRows) {
            isLoadMore = false
        }
    }

    /**
     * Restarts from page 0 with an empty list, whether triggered by the swipe gesture or by retry.
     */
    private fun refreshItems() {
        startPage = 0
        tfa.clearDataArray()
        if (!iService.isInternetConnected(this)) {
            showStatus(resources.getString(R.string.no_internet))
        } else {
            callGetSync()
        }
        // The swipe indicator is hidden as soon as the request starts; the progress bar shows the
        // load instead.
        swipeRefreshLayout.isRefreshing = false
    }

    override fun onBackPressed() {
        if (drawer_layout.isDrawerOpen(GravityCompat.START)) {
            drawer_layout.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }
}
