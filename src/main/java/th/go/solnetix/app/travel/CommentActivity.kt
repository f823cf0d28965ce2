/*
 * Shows a paged list of comments for the item given by the intent's uploadKey, tid and cmd extras.
 * init resets the shared GsonObject to the first page and serializes it into json. setupList then
 * posts that json through HttpService off the main thread. The reply string is parsed by
 * JSArrayObject and appended to the CommentList adapter in updateList. Scrolling to the end calls
 * initLoadMore, which puts startPage into the same request object and reserializes it for
 * loadmoreList. Pull-to-refresh and closing the add-comment dialog both clear the adapter and go
 * back through init.
 */
package th.go.solnetix.app.travel

import android.annotation.SuppressLint
import android.content.ContextWrapper
import android.graphics.PorterDuff
import android.os.Bundle
import android.util.Log
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.pixplicity.easyprefs.library.Prefs

import kotlinx.android.synthetic.main.activity_comment.*

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import th.go.solnetix.app.R
import th.go.solnetix.app.library.Object.GsonObject
import th.go.solnetix.app.library.adapter.CommentList
import th.go.solnetix.app.library.service.HttpService
import th.go.solnetix.app.library.service.JSArrayObject
import th.go.solnetix.app.library.utils.DialogAddComment

class CommentActivity : AppCompatActivity() {
    /**
     * Number of pages appended since the last init; updateList raises it for each non-empty page,
     * and initLoadMore sends it as the request's start.
     */
    private var startPage: Int = 0
    private var maxRows: Int = 10
    private var visibleItemCount: Int = 0
    private var totalItemCount: Int = 0
    private var pastVisiblesItems: Int = 0
    /**
     * Guards the scroll listener: true while a page request is pending, and left true after a
     * short or empty page so no further requests go out.
     */
    private var isLoadMore = false
    private var list = arrayListOf<String>()
    private var adapter = CommentList(this@CommentActivity)
    private var uploadKey = ""
    private var cmd = ""
    private var tid = ""
    var json =""
    var fn_name = "commentList"
    /**
     * One request object reused for every call; init and initLoadMore change it and reserialize it
     * into json, which both request methods read.
     */
    private var gsobj = GsonObject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_comment)

        // The !! throws if the activity was started without extras; missing keys fall back to the
        // given defaults.
        uploadKey = intent.extras!!.getString("uploadKey","")
        tid = intent.extras!!.getString("tid","")
        cmd = intent.extras!!.getString("cmd","travel_full")

        Prefs.Builder()
            .setContext(this)
            .setMode(ContextWrapper.MODE_PRIVATE)
            .setPrefsName(packageName)
            .setUseDefaultSharedPreference(true)
            .build()

        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        toolbar.setTitleTextAppearance(this, R.style.TitleFont)
        toolbar.navigationIcon?.setColorFilter(
            ContextCompat.getColor(this, R.color.whiteList),
            PorterDuff.Mode.SRC_ATOP)

        val layoutManager = LinearLayoutManager(this)
        recyclerview.layoutManager = layoutManager
        recyclerview.adapter = adapter

        recyclerview.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Only downward scrolls are checked. Example with maxRows 10: 6 rows visible,
                // first visible position 4 and 10 loaded gives 6 + 4 >= 10 and 10 >= 10, so the
                // next page is requested.
                if (dy > 0) {
                    visibleItemCount = layoutManager.childCount
                    totalItemCount = layoutManager.itemCount
                    pastVisiblesItems = layoutManager.findFirstVisibleItemPosition()

                    if (!isLoadMore) {
                        if (visibleItemCount + pastVisiblesItems >= totalItemCount) {
                            // Fewer than maxRows rows in total means the first page was already
                            // short, so there is nothing more to fetch.
                            if (totalItemCount >= maxRows) {
                                initLoadMore()
                            }
                        }
                    }
                }
            }
        })

        swipeRefreshLayout.setOnRefreshListener {
            refreshItems()
        }

        val dac = DialogAddComment(this, uploadKey, tid, cmd)
        // After the dialog closes, the list is emptied and reloaded from the first page so that a
        // newly added comment appears.
        dac.setOnDismissListener {
            adapter.clearDataArray()
            init()
        }

        // The add button appears only when an uploadKey was passed in.
        if (uploadKey != "") {
            fab.visibility = View.VISIBLE
            fab.setOnClickListener {
                dac.show()
            }
        } else {
            fab.visibility = View.GONE
        }
        showProgress(false)
        showProgress2(false)
        init()
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    /**
     * Swaps the list for the full-screen spinner; showProgress2 drives the separate spinner used
     * while pages are appended.
     */
    fun showProgress(isShow: Boolean) {
        if (!isShow) {
            swipeRefreshLayout.visibility = View.VISIBLE
            progressing.visibility = View.GONE
        } else {
            swipeRefreshLayout.visibility = View.GONE
            progressing.visibility = View.VISIBLE
        }
    }

    fun showProgress2(isShow: Boolean) {
        if (!isShow) {
            progressing2.visibility = View.GONE
        } else {
            progressing2.visibility = View.VISIBLE
        }
    }

    fun showNoComment(isShow: Boolean) {
        if (!isShow) {
            swipeRefreshLayout.visibility = View.VISIBLE
            progressing.visibility = View.VISIBLE
            layout_no_comment.visibility = View.GONE
        } else {
            swipeRefreshLayout.visibility = View.GONE
            progressing.visibility = View.GONE
            layout_no_comment.visibility = View.VISIBLE
        }
    }

    private fun init(){
        // Starts again from the first page, with maxRows rows per request and the identifiers read
        // from the intent.
        startPage = 0
        gsobj.start = 0
        gsobj.rows = maxRows
        gsobj.uploadKey = uploadKey
        gsobj.tid = tid
        gsobj.cmd = cmd
        json = Gson().toJson(gsobj)
        setupList()
    }

    @SuppressLint("StaticFieldLeak")
    private fun setupList(){
        Log.e("aaa",fn_name)
        Log.e("bbb",json)
        showProgress(true)
        doAsync {
            Log.e("wit fn_name",fn_name)
            Log.e("wit json",json)
            val service = HttpService(fn_name, json)
            var result = service.execute()
            uiThread {
                showProgress(false)
                Log.e("result",result)
                // An empty string or an empty JSON array counts as no comments, and the
                // empty-state layout replaces the list.
                if (result.length > 0 && result != "[]") {
                    layout_no_comment.visibility = View.GONE
                    updateList(result)
                }else{
                    showNoComment(true)
                }
            }
        }
    }

    private fun refreshItems() {
        adapter.clearDataArray()
        init()
        // The pull indicator is stopped at once, because setupList shows its own progress view
        // while the request runs.
        onItemsLoadComplete()
    }

    private fun onItemsLoadComplete() {
        swipeRefreshLayout.isRefreshing = false
    }

    private fun initLoadMore() {
        if (!isLoadMore) {
            // Set at once, so further scroll events do not ask for the same page again.
            isLoadMore = true
            gsobj.start = startPage
            json = Gson().toJson(gsobj)
            loadmoreList()
        }
    }

    @SuppressLint("StaticFieldLeak")
    private fun loadmoreList() {
        showProgress2(true)
        doAsync {
            val service = HttpService(fn_name, json)
            var result = service.execute()
            uiThread {
                showProgress2(false)
                // On an empty reply isLoadMore stays true as set by initLoadMore, so reaching the
                // end of the list requests nothing more.
                if (result.length > 0 && result != "[]") {
                    updateList(result)
                }
            }
        }
    }

    fun updateList(result:String){
        // list holds only the latest page; the adapter keeps the accumulated rows.
        list = JSArrayObject(result).jsObject
        if(list.size > 0){
            adapter.addDataArray(list)
            startPage++
            if(list.size == maxRows)
                isLoadMore = false
        }else{
            // Once a page parses to zero items, scrolling stops requesting more until a full page
            // resets it.
            isLoadMore = true
        }
    }
}
