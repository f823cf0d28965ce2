/*
 * Shows pages of trip routes from travelHighlightList in a RecyclerView, or a status panel when
 * offline or empty. checkInternet picks the panel or init, and init wires the list, the scroll
 * listener and pull-to-refresh, then requests page 0. callGetSync posts each page request off the
 * main thread and hands a non-empty reply to updateList. The shared isLoadMore flag stops the
 * scroll listener from starting a request while one is pending or after the last page.
 */
package th.go.solnetix.app.travel.program_travel

import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson

import kotlinx.android.synthetic.main.activity_program_travel.*

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import th.go.solnetix.app.R
import th.go.solnetix.app.library.Object.GsonObject
import th.go.solnetix.app.library.adapter.TravelAdapter
import th.go.solnetix.app.library.module.CustomNavigationBottom
import th.go.solnetix.app.library.service.ConnectionServices
import th.go.solnetix.app.library.service.HttpService
import th.go.solnetix.app.library.service.JSArrayObject
import th.go.solnetix.app.library.utils.User

/**
 * The drawer's "travel programme" item: suggested trip routes from "travelHighlightList", in
 * pages. A row opens the route with its places (TravelAdapter -> TravelHighlightActivity).
 */
class ProgramTravelActivity : AppCompatActivity() {

    private val fn_name = "travelHighlightList"
    private val maxRows = 10
    /**
     * Page index sent to the server, not a row offset; it only moves forward after a full page
     * arrives.
     */
    private var start = 0
    /**
     * True while a request is out, and stays true once a short page shows the list has ended.
     */
    private var isLoadMore = false
    private val gsobj = GsonObject()
    private val gson = Gson()
    private val iService = ConnectionServices()
    private lateinit var user: User
    private lateinit var lm: LinearLayoutManager
    private lateinit var wa: TravelAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_program_travel)
        user = User(this)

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
            // Retry shows only when the text equals the no_internet string, so the nodata panel
            // has no retry button.
            retry.visibility = if (text == resources.getString(R.string.no_internet)) View.VISIBLE else View.GONE
        } else {
            swipeRefreshLayout.visibility = View.VISIBLE
            show_status.visibility = View.GONE
        }
    }

    private fun init() {
        showStatus(false)
        start = 0
        lm = LinearLayoutManager(this)
        wa = TravelAdapter(this)
        recyclerview.layoutManager = lm
        recyclerview.adapter = wa
        recyclerview.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (dy > 0 && !isLoadMore) {
                    // Loads when the last row is on screen: with 10 rows and 6 visible from
                    // position 4, 6 + 4 >= 10 triggers it. A list shorter than maxRows never asks
                    // for more.
                    if (lm.childCount + lm.findFirstVisibleItemPosition() >= lm.itemCount && lm.itemCount >= maxRows) {
                        callGetSync()
                    }
                }
            }
        })
        swipeRefreshLayout.setOnRefreshListener { refreshItems() }
        callGetSync()
    }

    /**
     * Sends {start, rows, uid} like the highlight list; start is the page index.
     */
    private fun callGetSync() {
        isLoadMore = true
        progressBar.visibility = View.VISIBLE
        gsobj.start = start
        gsobj.rows = maxRows
        gsobj.uid = user.userId
        val service = HttpService(fn_name, gson.toJson(gsobj))
        doAsync {
            val result = service.execute()
            uiThread {
                progressBar.visibility = View.GONE
                // An empty body or the literal [] means no more rows. The nodata panel shows only
                // if nothing was loaded before, and isLoadMore stays true either way.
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
        // Only a full page moves on: 10 rows make start 1 and allow another load, while 4 rows
        // leave start and isLoadMore as they are, which ends paging.
        if (alist.size == maxRows) {
            start++
            isLoadMore = false
        }
    }

    private fun refreshItems() {
        start = 0
        wa.clearDataArray()
        callGetSync()
        swipeRefreshLayout.isRefreshing = false
    }
}
