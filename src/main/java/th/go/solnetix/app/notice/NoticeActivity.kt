/*
 * Shows the signed-in user's notifications and sends guests to the login screen first. onCreate
 * returns early after starting LoginActivity with redirect "NoticeActivity", so the list and
 * adapter are only set up for logged-in users. Each request sends uid, start and rows to the
 * server. updateList appends the items to NoticeAdapter and, after a full page, advances start and
 * clears isLoadMore so the next end-of-list scroll fetches more.
 */
package th.go.solnetix.app.notice

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import th.go.solnetix.app.R
import th.go.solnetix.app.library.Object.GsonObject
import th.go.solnetix.app.library.adapter.NoticeAdapter
import th.go.solnetix.app.library.module.CustomNavigationBottom
import th.go.solnetix.app.library.service.ConnectionServices
import th.go.solnetix.app.library.service.HttpService
import th.go.solnetix.app.library.service.JSArrayObject
import th.go.solnetix.app.library.utils.User
import th.go.solnetix.app.main.LoginActivity

/**
 * The logged-in user's notifications from notificationList, a page of maxRows at a time; the next
 * page loads when the list is scrolled to its end.
 */
class NoticeActivity : AppCompatActivity() {
    private val functionName = "notificationList"
    private val iService = ConnectionServices()
    private val gson = Gson()
    private val maxRows = 20
    /**
     * Raised by 1 per full page, so it counts pages rather than items.
     */
    private var start = 0
    private var isLoadMore = false
    /**
     * Built before the login check; callGetSync reads userId from it.
     */
    private lateinit var user: User
    private lateinit var wa: NoticeAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notice)

        user = User(this)
        if (!user.logInState) {
            val intent = Intent(this, LoginActivity::class.java)
            intent.putExtra("redirect", "NoticeActivity")
            startActivity(intent)
            finish()
            return
        }

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        wa = NoticeAdapter(this)
        val rv = findViewById<RecyclerView>(R.id.recyclerview)
        rv.layoutManager = LinearLayoutManager(this)
        rv.adapter = wa
        rv.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // canScrollVertically(1) is false once the list cannot move further down, that is,
                // when the last row is shown.
                if (dy > 0 && !isLoadMore && !recyclerView.canScrollVertically(1)) {
                    callGetSync()
                }
            }
        })

        if (!iService.isInternetConnected(this)) {
            show_status(resources.getString(R.string.no_internet))
        } else {
            callGetSync()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    fun customClickBottom(v: View) {
        CustomNavigationBottom(this, v.id)
    }

    /**
     * Hides the progress bar and shows the message panel; the list itself is left as it is.
     */
    private fun show_status(text: String) {
        findViewById<View>(R.id.progressBar).visibility = View.GONE
        findViewById<View>(R.id.show_status).visibility = View.VISIBLE
        findViewById<TextView>(R.id.text_status).text = text
    }

    private fun callGetSync() {
        // Stays true after a short page, so no further page is asked for.
        isLoadMore = true
        val gsobj = GsonObject()
        gsobj.uid = user.userId
        gsobj.start = start
        gsobj.rows = maxRows
        val service = HttpService(functionName, gson.toJson(gsobj))
        doAsync {
            val result = service.execute()
            uiThread {
                findViewById<View>(R.id.progressBar).visibility = View.GONE
                // An empty or "[]" reply shows nodata only for the first page; on a later page it
                // just leaves paging off.
                if (result.length > 0 && result != "[]") {
                    updateList(result)
                } else if (start == 0) {
                    show_status(resources.getString(R.string.nodata))
                }
            }
        }
    }

    private fun updateList(result: String) {
        val alist = JSArrayObject(result).jsObject
        wa.addDataArray(alist)
        // For example, 20 items moves start from 0 to 1 and allows another request; 15 items
        // leaves both unchanged.
        if (alist.size == maxRows) {
            start++
            isLoadMore = false
        }
    }
}
