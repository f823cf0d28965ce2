/*
 * Shows the signed-in user's service-form list as a paged, scrollable feed with pull-to-refresh
 * and a side drawer header. onCreate checks connectivity and only then lets init build the
 * adapter, layout manager and scroll listener; while offline, a status panel with a retry button
 * replaces the list. Every page request goes through callGetSync, which builds a JSON body in
 * initSync, posts it on a background thread in runLongTask, and hands the reply to updateList on
 * the UI thread. The fields start and isLoadMore are shared by the scroll listener, refresh and
 * paging code to decide when another page may be requested.
 */
package th.go.solnetix.app.follow

import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.facebook.login.LoginManager
import com.google.gson.Gson

import de.hdodenhof.circleimageview.CircleImageView

import jp.wasabeef.recyclerview.animators.FadeInAnimator

import kotlinx.android.synthetic.main.activity_follow_service_form.*

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import th.go.solnetix.app.R
import th.go.solnetix.app.library.Object.GsonObject
import th.go.solnetix.app.library.adapter.ServiceFormAdapter
import th.go.solnetix.app.library.module.CustomNavigationBottom
import th.go.solnetix.app.library.module.GridSpacingItemDecoration
import th.go.solnetix.app.library.service.ConnectionServices
import th.go.solnetix.app.library.service.HttpServiceCompetition
import th.go.solnetix.app.library.service.JSArrayObject
import th.go.solnetix.app.library.utils.User

class FollowServiceFormActivity : AppCompatActivity() {
    /**
     * Page counter sent to the server as start; refreshItems resets it to 0, and it only advances
     * after a full page arrives.
     */
    private var start: Int = 0
    private val iService = ConnectionServices()
    private lateinit var wa: ServiceFormAdapter
    private var alist: java.util.ArrayList<String>? = null
    /**
     * True while a request is in flight or once a short page ends the list; the scroll listener
     * requests nothing while it is set.
     */
    private var isLoadMore: Boolean = false
    /**
     * Page size sent as rows; it is also the minimum item count before scrolling may trigger
     * another page.
     */
    private var maxRows = 10
    private var functionName = "serviceFormList"
    private var json = ""
    private var gsobj = GsonObject()
    private var gson = Gson()
    private lateinit var lm: LinearLayoutManager
    private var visibleItemCount: Int = 0
    private var totalItemCount: Int = 0
    private var pastVisiblesItems: Int = 0
    private lateinit var user: User
    private lateinit var header: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_follow_service_form)
        header = nav_view.getHeaderView(0)
        // The drawer can't be opened by swiping; onBackPressed still closes it if it is open.
        drawer_layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        user = User(this)
        checkInternetAlert()
        setTintMenuBottom()
    }

    fun customClickBottom(v: View) {
        CustomNavigationBottom(this, v.id)
    }

    /**
     * Rebuilds User so the header reflects stored login state, swapping the logged-out and
     * logged-in panels.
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

    private fun setLogInNav() {
        Log.e("userAvatar", user.userAvatar)
        Glide.with(this)
                .load(user.userAvatar)
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(header.findViewById<CircleImageView>(R.id.avatar))
        header.findViewById<TextView>(R.id.fullname).text = user.userFullname
    }

    fun logout() {
        // Facebook sessions are also ended in the SDK before local user data is cleared and the
        // header is redrawn.
        if (user.logInType.equals("fb")) {
            LoginManager.getInstance().logOut()
        }
        user.clearUserData()
        checkLogin()
    }

    /**
     * While offline, init is not called, so wa stays uninitialized and onResume does not refresh.
     */
    private fun checkInternetAlert() {
        if (!iService.isInternetConnected(this)) {
            show_status(true, resources.getString(R.string.no_internet))
            // Retry rechecks the connection; it refreshes only if an earlier init has already
            // created the adapter.
            retry.setOnClickListener { checkInternet(); if (::wa.isInitialized) refreshItems() }
        } else {
            init()
        }
    }

    private fun checkInternet() {
        if (!iService.isInternetConnected(this)) {
            checkInternetAlert()
        } else {
            init()
        }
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

    /**
     * Hides the status panel and wires the list; no data is requested here, because onResume runs
     * afterwards and sees wa initialized.
     */
    private fun init() {
        show_status(false)
        retry.setOnClickListener { checkInternet() }
        // A grid with one span lays items out as a single column, and it still works as the
        // LinearLayoutManager stored in lm.
        lm = GridLayoutManager(this, 1)
        wa = ServiceFormAdapter(this)

        recyclerview.addItemDecoration(GridSpacingItemDecoration(1, dpToPx(5), false))
        recyclerview.itemAnimator = FadeInAnimator()
        (recyclerview.itemAnimator as FadeInAnimator).addDuration = 200
        (recyclerview.itemAnimator as FadeInAnimator).removeDuration = 200
        (recyclerview.itemAnimator as FadeInAnimator).moveDuration = 200
        (recyclerview.itemAnimator as FadeInAnimator).changeDuration = 200

        recyclerview.layoutManager = lm
        recyclerview?.adapter = wa
        recyclerview?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (dy > 0) //check for scroll down
                {
                    visibleItemCount = lm.childCount
                    totalItemCount = lm.getItemCount()
                    pastVisiblesItems = lm.findFirstVisibleItemPosition()
                    if (!isLoadMore) {
                        // Example: with 10 items loaded, 4 visible and the first visible at
                        // position 6, 4 + 6 >= 10 and 10 >= maxRows, so the next page is
                        // requested.
                        if (visibleItemCount + pastVisiblesItems >= totalItemCount) {
                            if (totalItemCount >= maxRows) {
                                callGetSync()
                            }
                        }
                    }
                }
            }
        })
        swipeRefreshLayout.setOnRefreshListener { refreshItems() }
    }

    /**
     * Restarts paging from the first page and empties the adapter before asking for fresh data.
     */
    private fun refreshItems() {
        start = 0
        wa.clearDataArray()
        callGetSync()
        // Stops the refresh spinner as soon as the request has started; the progress bar marks the
        // request until it finishes.
        onItemsLoadComplete()
    }

    private fun onItemsLoadComplete() {
        swipeRefreshLayout?.isRefreshing = false
    }

    private fun toggleProcessing(state: String) {
        if (state == "show") {
            progressBar?.visibility = View.VISIBLE
        } else {
            progressBar?.visibility = View.GONE
        }
    }

    /**
     * Sets isLoadMore before the background call, so scroll events that follow can't start a
     * second request.
     */
    private fun callGetSync() {
        isLoadMore = true
        toggleProcessing("show")
        doAsync {
            val result = runLongTask()
            Log.e("result", result)
            uiThread {
                if (result.isNotEmpty()) {
                    updateList(result)
                } else {
                    toggleProcessing("hide")
                    isLoadMore = false
                    // An empty reply on the first page with no items shows the no-internet status;
                    // on later pages the list is left as it is.
                    if (start == 0 && wa.itemCount == 0) show_status(true, resources.getString(R.string.no_internet))
                }
            }
        }
    }

    /**
     * Parses the reply into strings and appends them to the adapter.
     */
    internal fun updateList(result: String) {
        Log.e("updateList", "updateList")
        toggleProcessing("hide")
        alist = JSArrayObject(result).getJSObject()

        wa.addDataArray(alist!!)
        // Example: 10 items with maxRows 10 advance start and allow more loading; 7 items leave
        // isLoadMore true, so scrolling stops paging.
        if (alist!!.size == maxRows) {
            start++
            isLoadMore = false
        }
        // start is still 0 only when the first page came back short, so an empty adapter there
        // means nothing was found and a status message is shown.
        if (start == 0) {
            if (wa.itemCount == 0) {
                show_status(true, "ไม่พบข้อมูล")
            }
        }
    }

    internal fun runLongTask(): String {
        json = initSync()
        Log.e("json", json)
        Log.e("functionName", functionName)
        return HttpServiceCompetition(functionName, json).execute()
    }

    /**
     * Writes the current page and size into the shared gsobj and serializes it as the request
     * body.
     */
    private fun initSync(): String {
        gsobj.start = start
        gsobj.rows = maxRows
        val stringExtra = intent.getStringExtra("admin_menu")
        if (user.logInState){
            // When opened with the admin_menu extra, uid is not set, so the request carries no
            // user id from this call.
            if (stringExtra =="admin_menu" && stringExtra !=null){
                Log.e("You Can Pass","okokok")
            }else{
                gsobj.uid = user.userId
            }
        }


        return gson.toJson(gsobj)
    }

    override fun onBackPressed() {
        if (drawer_layout.isDrawerOpen(GravityCompat.START)) {
            drawer_layout.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    // The list is (re)loaded on each return once init has built it; offline, retry loads it.
    override fun onResume() {
        super.onResume()
        if (::wa.isInitialized) refreshItems()
    }

    /**
     * Converts dp to whole pixels at the screen density; for example, 5 dp at density 2.0 gives 10
     * px.
     */
    private fun dpToPx(dp: Int): Int {
        val r = resources
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), r.getDisplayMetrics()))
    }

    private fun setTintMenuBottom() {
    }
}
