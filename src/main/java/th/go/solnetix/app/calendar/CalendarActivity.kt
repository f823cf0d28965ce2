/*
 * Shows a paged list of calendar entries in a RecyclerView, inside a navigation-drawer screen
 * whose header reflects the login state read from User. onCreate wires up the drawer and the
 * header buttons, then checks connectivity; init builds the list and requests the first page.
 * callGetSync builds a JSON body of start and rows with Gson, sends it through HttpService off the
 * main thread, and appends the parsed rows to CalendarAdapter back on the UI thread. The scroll
 * listener, the fetch code and the refresh all share isLoadMore and start: isLoadMore blocks
 * overlapping requests, and start advances only when a full page arrives.
 */
package th.go.solnetix.app.calendar

import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import android.content.Intent

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.facebook.login.LoginManager
import com.google.android.material.navigation.NavigationView
import com.google.gson.Gson

import de.hdodenhof.circleimageview.CircleImageView

import jp.wasabeef.recyclerview.animators.FadeInAnimator

import kotlinx.android.synthetic.main.activity_calendar.*

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import th.go.solnetix.app.R
import th.go.solnetix.app.library.Object.GsonObject
import th.go.solnetix.app.library.adapter.CalendarAdapter
import th.go.solnetix.app.library.module.CustomNavigation
import th.go.solnetix.app.library.module.CustomNavigationBottom
import th.go.solnetix.app.library.service.ConnectionServices
import th.go.solnetix.app.library.service.HttpService
import th.go.solnetix.app.library.service.JSArrayObject
import th.go.solnetix.app.library.utils.User
import th.go.solnetix.app.main.LoginActivity

class CalendarActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {

    /**
     * Set true before every request and cleared only after a full page or an empty response, so a
     * short page leaves it true and the scroll listener stops paging.
     */
    private var isLoadMore: Boolean = false
    private lateinit var user: User
    private var json: String = ""
    private val fnName = "calendarList"
    private var gsobj = GsonObject()
    private var gson = Gson()
    private lateinit var lm: LinearLayoutManager
    private lateinit var wa: CalendarAdapter
    /**
     * Holds the rows parsed from the most recent response.
     */
    private var alist: ArrayList<String>? = null
    private var visibleItemCount: Int = 0
    private var pastVisiblesItems: Int = 0
    private var totalItemCount: Int = 0
    /**
     * Sent as gsobj.start; it begins at 0, goes up by one for each full page and is reset to 0 by
     * a pull-to-refresh.
     */
    private var start: Int = 0
    /**
     * Page size: sent as rows and compared with the number of rows returned to decide whether more
     * can be loaded.
     */
    private var maxRows: Int = 10
    /**
     * First navigation header view, assigned in setupNavigationUser; every header lookup,
     * including checkLogin from onResume, depends on this having run first.
     */
    private lateinit var header: View

    // call connection
    private val iService = ConnectionServices()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_calendar)
        setSupportActionBar(findViewById(R.id.toolbar))

        // Links the drawer to the toolbar's menu icon; syncState makes the icon match the drawer's
        // current state.
        val toggle = ActionBarDrawerToggle(
                this, drawer_layout, toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close
        )
        drawer_layout.addDrawerListener(toggle)
        toggle.syncState()
        nav_view.setNavigationItemSelectedListener(this)

        setupNavigationUser()
        // Set before init runs, so retry works while the no-internet panel is shown; init sets the
        // same action again.
        retry.setOnClickListener { checkInternet() }
        checkInternetAlert()
    }

    // Returning from LoginActivity (the drawer's login) or a logout elsewhere refreshes the header.
    override fun onResume() {
        super.onResume()
        checkLogin()
    }

    private fun setupNavigationUser() {

        nav_view.setNavigationItemSelectedListener(this)
        // A null tint list draws the menu icons in their own colours.
        nav_view.itemIconTintList = null
        header = nav_view.getHeaderView(0)

        setLoginButton()
        setLogOut()
        checkLogin()
    }

    /**
     * The header is refreshed on return by onResume, not here.
     */
    private fun setLoginButton() {
        header.findViewById<Button>(R.id.login).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent(this@CalendarActivity, LoginActivity::class.java)
                startActivity(intent)
            }
        })
    }

    private fun setLogOut() {

        header.findViewById<TextView>(R.id.logout).setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {

                val builder = AlertDialog.Builder(this@CalendarActivity)
                // Confirming clears the session through logout and shows a short toast; cancelling
                // only closes the dialog.
                builder.setMessage("ยืนยันการออกจากระบบ?")
                builder.setPositiveButton("ยืนยัน") { _, _ ->
                    logout()
                    Toast.makeText(this@CalendarActivity.applicationContext, "ออกจากระบบแล้ว",Toast.LENGTH_SHORT).show()
                }
                builder.setNegativeButton("ยกเลิก") { di, _ ->
                    di.dismiss()
                }
                builder.show()
            }
        })
    }

    private fun checkLogin() {

        // A new User is created on each call so that the header reads the current stored state,
        // including changes made in LoginActivity.
        user = User(this)

        if (user.getLogInState()) {
            header.findViewById<LinearLayout>(R.id.not_login).visibility = View.GONE
            header.findViewById<LinearLayout>(R.id.loged_in).visibility = View.VISIBLE
            setLogInNav()
        } else {
            header.findViewById<LinearLayout>(R.id.not_login).visibility = View.VISIBLE
            header.findViewById<LinearLayout>(R.id.loged_in).visibility = View.GONE
        }

    }

    private fun setLogInNav() {

        Log.e("userAvatar", user.getUserAvatar())
        // DiskCacheStrategy.ALL caches both the source image and the cropped result.
        Glide.with(this).load(user.getUserAvatar())
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(header.findViewById(R.id.avatar) as CircleImageView)

        header.findViewById<TextView>(R.id.fullname).text = user.getUserFullname()
    }

    fun logout() {

        // Facebook logins are also signed out of the Facebook SDK before the local user data is
        // cleared and the header redrawn.
        if (user.getLogInType() == "fb") {
            LoginManager.getInstance().logOut()
        }

        user.clearUserData()
        checkLogin()
    }

    private fun checkInternetAlert() {

        // With no connection, the list is hidden and the no-internet message is shown; otherwise
        // the list is set up and loaded.
        if (!iService.isInternetConnected(this)) {
            show_status(true, getResources().getString(R.string.no_internet))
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

    /**
     * Switches between the list and the status panel; text is used only when the panel is shown.
     */
    private fun show_status(is_show: Boolean, text: String = "") {

        if (is_show) {
            swipeRefreshLayout.setVisibility(View.GONE)
            show_status.setVisibility(View.VISIBLE)
            text_status.setText(text)
        } else {
            swipeRefreshLayout.setVisibility(View.VISIBLE)
            show_status.setVisibility(View.GONE)
        }
    }

    private fun init() {

        show_status(false)

        retry.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                checkInternet()
            }
        })

        // Each call creates a new layout manager and adapter, so the list starts empty.
        lm = LinearLayoutManager(this)
        wa = CalendarAdapter(this)

        // FadeInAnimator with 200 ms for add, remove, move and change animations.
        recyclerview.setItemAnimator(FadeInAnimator())
        (recyclerview.getItemAnimator() as FadeInAnimator).setAddDuration(200)
        (recyclerview.getItemAnimator() as FadeInAnimator).setRemoveDuration(200)
        (recyclerview.getItemAnimator() as FadeInAnimator).setMoveDuration(200)
        (recyclerview.getItemAnimator() as FadeInAnimator).setChangeDuration(200)
        recyclerview.layoutManager = lm
        recyclerview.adapter = wa

        recyclerview.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {

                // Only downward scrolls are checked. Example: 5 children, first visible position
                // 15, 20 items gives 20 >= 20, so a page is requested, but only if at least
                // maxRows items exist; a first page shorter than 10 never pages.
                if (dy > 0) {
                    visibleItemCount = lm.childCount
                    totalItemCount = lm.itemCount
                    pastVisiblesItems = lm.findFirstVisibleItemPosition()

                    if (!isLoadMore) {
                        if (visibleItemCount + pastVisiblesItems >= totalItemCount) {
                            // Do pagination.. i.e. fetch new data
                            if(totalItemCount >= maxRows){
                                callGetSync()
                            }
                        }
                    }
                }
            }
        })

        swipeRefreshLayout.setOnRefreshListener {
            refreshItems()
        }

        callGetSync()
    }

    /**
     * "show" makes the progress bar visible; any other string hides it.
     */
    private fun toggleProcessing(state: String) {

        if (state == "show") {
            progressBar?.visibility = View.VISIBLE
        } else {
            progressBar?.visibility = View.GONE
        }
    }

    fun customClickBottom(v: View) {
        // Passes the clicked view's id to CustomNavigationBottom.
        CustomNavigationBottom(this, v.id)
    }

    private fun callGetSync() {

        // Flagged before the background work starts, so scroll events during the request do not
        // start a second one.
        isLoadMore = true
        toggleProcessing("show")

        doAsync {
            val result = runLongTask()
            uiThread {
                // An empty response hides the progress bar and lets a later scroll ask again.
                if (result.length > 0) {
                    updateList(result)
                } else {
                    toggleProcessing("hide")
                    isLoadMore = false
                    // Only an empty first load with an empty adapter swaps the list for the
                    // no-internet message.
                    if (start == 0 && wa.itemCount == 0) show_status(true, resources.getString(R.string.no_internet))
                }
            }
        }
    }

    /**
     * Runs on the doAsync worker thread; HttpService.execute returns the response body, which is
     * handed to uiThread.
     */
    private fun runLongTask(): String {

        json = initSync()
        val res = HttpService(fnName, json).execute()
        return res
    }

    private fun initSync(): String {

        // Example: start 2 and rows 10 are written into gsobj before it is serialised as the
        // request body.
        gsobj.start = start
        gsobj.rows = maxRows
        val jsonString = gson.toJson(gsobj)

        return jsonString
    }

    /**
     * Example: 10 rows appends them, raises start by one and re-enables paging; 7 rows appends
     * them and leaves isLoadMore true, which ends scrolling loads.
     */
    private fun updateList(result: String) {

        Log.e("updateList", result)
        toggleProcessing("hide")

        alist = JSArrayObject(result).getJSObject()
        wa.addDataArray(alist!!)

        if (alist != null) {
            val rowSubmit = alist!!.size
            if (rowSubmit == maxRows) {
                //can load more
                start = start + 1
                isLoadMore = false
            }
        }

        // start is still 0 only if the first page was short or empty, so an empty adapter here
        // means the server returned no rows.
        if(start == 0){
            if (wa.itemCount == 0) {
                show_status(true, "ไม่พบข้อมูล")
            }
        }
    }

    private fun refreshItems() {
        // The page counter and the adapter are reset before the first page is requested again.
        start = 0
        wa.clearDataArray()
        callGetSync()
        // Runs right after the request is launched, so the refresh spinner stops before the new
        // data arrives.
        onItemsLoadComplete()
    }

    private fun onItemsLoadComplete() {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.isRefreshing = false
        }
    }

    override fun onBackPressed() {

        // Back closes an open drawer first and leaves the activity only when the drawer is closed.
        if (drawer_layout.isDrawerOpen(GravityCompat.START)) {
            drawer_layout.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        CustomNavigation(this, item.itemId)

        // The class name here is CalendarActivity, so this screen always finishes after
        // navigating.
        if (this.javaClass.simpleName != "MainActivity") {
            finish()
        }

        drawer_layout.closeDrawer(GravityCompat.START)
        // Returning true marks the item as selected.
        return true
    }

    /**
     * Example: 16 dp on a screen with density 2.0 gives 32 px, rounded to the nearest integer.
     */
    private fun dpToPx(dp: Int): Int {
        val r = resources
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), r.displayMetrics))
    }
}
