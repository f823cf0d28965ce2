/*
 * Sets up the grid and adapter once in onCreate. Each connection check, whether at start, from
 * retry or from pull-to-refresh, then sends one request for the first icons on a background
 * thread. A non-empty reply replaces the adapter's whole content on the UI thread, so no paging
 * state is kept. Without a connection, a status panel covers the grid and offers retry.
 */
package th.go.solnetix.app.service

import android.os.Bundle
import android.util.TypedValue
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager

import com.google.gson.Gson

import kotlinx.android.synthetic.main.activity_service_icon.*

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import th.go.solnetix.app.R
import th.go.solnetix.app.library.Object.GsonObject
import th.go.solnetix.app.library.adapter.IconServiceAdapter
import th.go.solnetix.app.library.module.CustomNavigationBottom
import th.go.solnetix.app.library.module.GridSpacingItemDecoration
import th.go.solnetix.app.library.service.ConnectionServices
import th.go.solnetix.app.library.service.HttpService
import th.go.solnetix.app.library.service.JSArrayObject

/**
 * The menu's "service icons" tile: a 3-column grid of service icons from "iconList". Each icon's
 * controller picks the screen it opens (IconServiceAdapter in its "serviceIconActivity" look).
 */
class ServiceIconActivity : AppCompatActivity() {

    private val fn_name = "iconList"
    /**
     * Only this many icons are asked for, and no further page is ever requested.
     */
    private val maxRows = 30
    /**
     * Number of columns, used both by GridLayoutManager and by the spacing decoration, so the gaps
     * line up with the columns.
     */
    private val spanCount = 3
    private val gson = Gson()
    private val iService = ConnectionServices()
    private lateinit var wa: IconServiceAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_service_icon)

        wa = IconServiceAdapter(this)
        // Must be set before the first holder is created; it selects list_icon_service2.
        wa.changeMenu("serviceIconActivity")
        recyclerview.layoutManager = GridLayoutManager(this, spanCount)
        // The 8 dp spacing is converted to pixels for this screen, for example 16 px at density
        // 2.0.
        recyclerview.addItemDecoration(GridSpacingItemDecoration(spanCount, dpToPx(8), true))
        recyclerview.adapter = wa

        retry.setOnClickListener { checkInternet() }
        swipeRefreshLayout.setOnRefreshListener {
            checkInternet()
            // The swipe spinner is stopped at once; progressBar shows the request.
            swipeRefreshLayout.isRefreshing = false
        }
        checkInternet()
    }

    fun customClickBottom(v: View) {
        CustomNavigationBottom(this, v.id)
    }

    private fun checkInternet() {
        if (!iService.isInternetConnected(this)) {
            showStatus(true, resources.getString(R.string.no_internet))
        } else {
            // Hides a status panel left from an earlier failure before the new request goes out.
            showStatus(false)
            callGetSync()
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

    /**
     * One request for all icons; the list is replaced by each reply.
     */
    private fun callGetSync() {
        progressBar.visibility = View.VISIBLE
        // A fresh body on each call with start always 0, since every reply replaces the whole
        // grid.
        val gsobj = GsonObject()
        gsobj.start = 0
        gsobj.rows = maxRows
        val service = HttpService(fn_name, gson.toJson(gsobj))
        doAsync {
            val result = service.execute()
            uiThread {
                progressBar.visibility = View.GONE
                if (result.isNotEmpty() && result != "[]") {
                    // Cleared only when new data has arrived, so an empty refresh keeps the icons
                    // already shown.
                    wa.clearDataArray()
                    wa.addDataArray(JSArrayObject(result).jsObject)
                } else if (wa.itemCount == 0) {
                    showStatus(true, resources.getString(R.string.nodata))
                }
            }
        }
    }

    private fun dpToPx(dp: Int): Int {
        // applyDimension scales dp by the displayMetrics density, and Math.round gives whole
        // pixels. For example, 8 dp at density 2.75 is 22 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), resources.displayMetrics))
    }
}
