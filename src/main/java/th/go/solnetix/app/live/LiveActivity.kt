/*
 * Shows a paged list of live videos in a single-column RecyclerView, filled from the
 * "liveVideoList" service one page of maxRows items at a time. onCreate checks connectivity and
 * either shows the status panel with a retry button or calls init, which wires the list, the
 * scroll listener and pull-to-refresh, then asks for the first page. Each request runs through
 * callGetSync: runLongTask builds the JSON body and blocks on a background thread, and the answer
 * comes back to updateList on the UI thread. The fields start, isLoadMore and calls are shared by
 * these steps and keep pages from being asked for twice or out of order.
 */
package th.go.solnetix.app.live

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.facebook.login.LoginManager
import com.google.android.material.navigation.NavigationView
import com.google.gson.Gson

import de.hdodenhof.circleimageview.CircleImageView

import jp.wasabeef.recyclerview.animators.FadeInAnimator

import kotlinx.android.synthetic.main.activity_document.*

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import th.go.solnetix.app.R
import th.go.solnetix.app.library.Object.GsonObject
import th.go.solnetix.app.library.adapter.TaxListAdapter
import th.go.solnetix.app.library.module.CustomNavigation
import th.go.solnetix.app.library.module.CustomNavigationBottom
import th.go.solnetix.app.library.module.GridSpacingItemDecoration
import th.go.solnetix.app.library.service.ConnectionServices
import th.go.solnetix.app.library.service.HttpServiceCompetition
import th.go.solnetix.app.library.service.JSArrayObject
import th.go.solnetix.app.library.utils.User
import th.go.solnetix.app.main.LoginActivity

class LiveActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {

    /**
     * Page size, sent as "rows" in each request and also the item count that marks a page as full.
     */
    private var maxRows = 15
    /**
     * Page index, not an item offset: it goes up by one for each full page received and is reset
     * to 0 by refresh.
     */
    private var start: Int = 0
    /**
     * Snapshot of the layout manager, taken on each downward scroll to decide whether the end of
     * the list is in view.
     */
    private var visibleItemCount: Int = 0
    private var totalItemCount: Int = 0
    private var pastVisiblesItems: Int = 0
    /**
     * True while a request is in flight or after a short page, which blocks further
     * scroll-triggered loads.
     */
    private var isLoadMore: Boolean = false
    // Counts the list requests; an answer to one that a newer request replaced is dropped.
    private var calls = 0
    private val functionName = "liveVideoList"
    private var alist: ArrayList<String>? = null
    private lateinit var user: User
    private lateinit var lm: LinearLayoutManager
    private var gsobj = GsonObject()
    private var gson = Gson()
    /**
     * Holds the body of the last request, kept so it can be logged.
     */
    private var json = ""
    private lateinit var wa: TaxListAdapter
    private val iService = ConnectionServices()
    private lateinit var header: View

    /**
     * The drawer is locked closed, so the navigation menu can't be opened by a swipe;
     * checkInternetAlert then chooses between the status panel and init.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_document)
        header = nav_view.getHeaderView(0)
        user = User(this)
        val mDrawerLayout = findViewById(R.id.drawer_layout) as DrawerLayout
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        val title = findViewById(R.id.title_document) as TextView
        title.text = resources.getString(R.string.title_live)
        // Set here because init, which sets it again, is never reached while offline.
        retry.setOnClickListener { checkInternet() }
        checkInternetAlert()
    }

    /**
     * Wires both header buttons first, then checkLogin picks which header group is visible.
     */
    private fun setupNavigationUser() {
        setLoginButton()
        setLogOut()
        checkLogin()
    }

    private fun setLoginButton() {
        header.findViewById<Button>(R.id.login).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val intent = Intent(this@LiveActivity, LoginActivity::class.java)
                startActivity(intent)
            }
        })
    }

    /**
     * Asks for confirmation before logging out; the negative button only dismisses the dialog.
     */
    private fun setLogOut() {
        header.findViewById<TextView>(R.id.logout).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val builder = AlertDialog.Builder(this@LiveActivity)
                builder.setMessage("ยืนยันการออกจากระบบ?")
                builder.setPositiveButton(
                    "ยืนยัน",
                    DialogInterface.OnClickListener { dialog, which ->
                        logout()
                        Toast.makeText(applicationContext, "ออกจากระบบแล้ว", Toast.LENGTH_SHORT).show()
                    })
                builder.setNegativeButton(
                    "ยกเลิก",
                    DialogInterface.OnClickListener { dialog, which ->
                        dialog.dismiss()
                    })
                builder.show()
            }
        })
    }

    /**
     * Builds a fresh User so that state cleared by logout is read again, then shows either the
     * logged-in or the logged-out header group.
     */
    private fun checkLogin() {
        user = User(this)
        if (user.logInState) {
            header.findViewById<LinearLayout>(R.id.not_login).visibility = View.GONE
            header.findViewById<LinearLayout>(R.id.loged_in).visibility = View.VISIBLE
            setLogInNav()
        } else {
            header.findViewById<LinearLayout>(R.id.not_login).visibility = View.VISIBLE
            header.findViewById<LinearLayout>(R.id.loged_in).visibility = View.GONE
        }
    }

    /**
     * Loads the avatar into the header with Glide and fills in the full name.
     */
    private fun setLogInNav() {
        Log.e("userAvatar", user.userAvatar)
        Glide.with(this).load(user.userAvatar).centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(header.findViewById(R.id.avatar) as CircleImageView)
        (header.findViewById(R.id.fullname) as TextView).text = user.userFullname
    }

    /**
     * The Facebook session is closed only when logInType is "fb"; stored user data is cleared in
     * every case and the header is then refreshed.
     */
    fun logout() {
        if (user.logInType == "fb") {
            val loginManager = LoginManager.getInstance()
            loginManager.logOut()
        }
        user.clearUserData()
        checkLogin()
    }

    /**
     * When offline, shows the no_internet text, which also brings up the retry button; when
     * online, builds the list.
     */
    private fun checkInternetAlert() {
        if (iService != null) {
            if (!iService.isInternetConnected(this)) {
                val text = resources.getString(R.string.no_internet)
                show_status(true, text)
            } else {
                init()
            }
        }
    }

    /**
     * Offline, it hands over to checkInternetAlert, which shows the status panel again.
     */
    private fun checkInternet() {
        if (iService != null) {
            if (!iService.isInternetConnected(this)) {
                checkInternetAlert()
            } else {
                init()
            }
        }
    }

    /**
     * Swaps the list for the status panel or back.
     */
    private fun show_status(is_show: Boolean, text: String = "") {
        if (is_show) {
            recyclerview.visibility = View.GONE
            show_status.visibility = View.VISIBLE
            text_status.text = text
        } else {
            recyclerview.visibility = View.VISIBLE
            show_status.visibility = View.GONE
        }
        // Retry is shown only for the exact no_internet text, so the empty-list message leaves it
        // hidden.
        if (text == resources.getString(R.string.no_internet)) {
            retry.visibility = View.VISIBLE
        } else {
            retry.visibility = View.GONE
        }
    }

    /**
     * Runs on first success and again on each retry that finds a connection.
     */
    private fun init() {
        show_status(false)
        retry.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                checkInternet()
            }
        })
        // A one-column grid, used as a LinearLayoutManager by the scroll listener.
        lm = GridLayoutManager(this, 1)
        wa = TaxListAdapter(this)
        recyclerview.addItemDecoration(GridSpacingItemDecoration(1, dpToPx(5), false))
        recyclerview.itemAnimator = FadeInAnimator()
        (recyclerview.itemAnimator as FadeInAnimator).addDuration = 200
        (recyclerview.itemAnimator as FadeInAnimator).removeDuration = 200
        (recyclerview.itemAnimator as FadeInAnimator).moveDuration = 200
        (recyclerview.itemAnimator as FadeInAnimator).changeDuration = 200
        recyclerview.layoutManager = lm
        recyclerview.adapter = wa
        recyclerview.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Only downward scrolls can trigger a load.
                if (dy > 0) {
                    visibleItemCount = lm.childCount
                    totalItemCount = lm.getItemCount()
                    pastVisiblesItems = lm.findFirstVisibleItemPosition()
                    // Load the next page once the end of a full page is reached
                    if (!isLoadMore) {
                        // Example: 6 visible rows starting at position 9 with 15 loaded gives 6 +
                        // 9 >= 15, and 15 >= maxRows, so the next page is requested.
                        if (visibleItemCount + pastVisiblesItems >= totalItemCount && totalItemCount >= maxRows) {
                            callGetSync()
                        }
                    }

                }
            }
        })
        // Pull-to-refresh starts again from page 0.
        swipeRefreshLayout.setOnRefreshListener { refreshItems() }
        callGetSync()
    }

    /**
     * Any value other than "show" hides the bar; the null checks cover a missing view.
     */
    private fun toggleProcessing(state: String) {
        if (state == "show") {
            if (progressBar != null) progressBar.visibility = View.VISIBLE
        } else {
            if (progressBar != null) progressBar.visibility = View.GONE
        }
    }

    /**
     * Sets the paging guard before the request starts. It is cleared again in updateList when a
     * full page arrives, or here when no answer comes, which also hides the progress bar.
     */
    private fun callGetSync() {
        isLoadMore = true
        toggleProcessing("show")
        val call = ++calls
        doAsync {
            val result = runLongTask()
            uiThread {
                if (call != calls) return@uiThread
                // An empty answer counts as a failed request: the guard is cleared so scrolling
                // can retry, and with nothing shown yet the no_internet panel with retry appears.
                if (result.isNotEmpty()) updateList(result) else {
                    toggleProcessing("hide")
                    isLoadMore = false
                    if (start == 0 && wa.itemCount == 0) show_status(true, resources.getString(R.string.no_internet))
                }
            }
        }
    }

    /**
     * Runs on the doAsync background thread and returns the raw response text from
     * HttpServiceCompetition.
     */
    internal fun runLongTask(): String {
        json = initSync()
        Log.e("json", json)
        return HttpServiceCompetition(functionName, json).execute()
    }

    /**
     * Copies the current page index and page size into the shared GsonObject and serialises it.
     */
    private fun initSync(): String {
        gsobj.start = start
        gsobj.rows = maxRows
        return gson.toJson(gsobj)
    }

    /**
     * Appends the parsed rows to the adapter and advances paging only on a full page.
     */
    internal fun updateList(result: String) {
        Log.e("updateList", result)
        toggleProcessing("hide")
        alist = JSArrayObject(result).getJSObject()
        wa.addDataArray(alist!!)
        // Example: 15 rows received with maxRows 15 moves start from 0 to 1 and allows the next
        // scroll load; 10 rows leave start unchanged and the guard set, so paging stops.
        if (alist != null && alist!!.size == maxRows) {
            start = start + 1
            isLoadMore = false
        }
        // An empty first page shows the waiting message instead of the list, without a retry
        // button.
        if (start == 0 && wa.getItemCount() == 0) show_status(true, "--- รอการถ่ายทอดสด ---")
        else show_status(false)
    }

    /**
     * Clears the adapter before the request, so the new first page isn't appended to the old rows.
     */
    private fun refreshItems() {
        start = 0
        wa.clearDataArray()
        callGetSync()
        // The swipe spinner is stopped right after the request is sent; the progress bar is what
        // stays visible until the answer arrives.
        onItemsLoadComplete()
    }

    private fun onItemsLoadComplete() {
        if (swipeRefreshLayout != null) swipeRefreshLayout.isRefreshing = false
    }

    /**
     * A press on back closes an open drawer first and leaves the activity only when the drawer is
     * already shut.
     */
    override fun onBackPressed() {
        val mDrawerLayout = findViewById(R.id.drawer_layout) as DrawerLayout

        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    /**
     * CustomNavigation is given this activity and the chosen item id, and the drawer is closed
     * afterwards.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        CustomNavigation(this, item.itemId)
        // When the runtime class is LiveActivity itself the name differs from "MainActivity", so
        // the activity finishes.
        if (this.javaClass.simpleName != "MainActivity") finish()
        val mDrawerLayout = findViewById(R.id.drawer_layout) as DrawerLayout
        mDrawerLayout.closeDrawer(GravityCompat.START)
        return true
    }

    /**
     * Example: 5 dp on a screen with density 2.0 gives 10 px after rounding.
     */
    private fun dpToPx(dp: Int): Int {
        val r = resources
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), r.displayMetrics))
    }

    /**
     * Same reset as refreshItems, but without touching the swipe spinner.
     */
    private fun resend() {
        start = 0
        wa.clearDataArray()
        callGetSync()
    }

    /**
     * Hands the tapped view's id, with this activity, to CustomNavigationBottom.
     */
    fun customClickBottom(v: View) {
        CustomNavigationBottom(this, v.id)
    }
}
