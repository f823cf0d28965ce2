/*
 * Shows a paged list of events fetched from a remote service, filtered by an optional start date,
 * end date and keyword taken from the launching intent, beside a navigation drawer whose header
 * reflects the stored login state. On create it checks connectivity. When online, init wires the
 * RecyclerView, the scroll and swipe listeners, then calls callGetSync. Otherwise a status panel
 * with a retry button replaces the list. callGetSync runs runLongTask off the main thread, which
 * serializes the filter plus the start and maxRows paging fields to JSON, and hands the reply to
 * updateList on the UI thread. The fields start and isLoadMore are shared by the scroll listener,
 * the fetch and refreshItems, and they decide when the next page is requested.
 */
package th.go.solnetix.app.events

import android.content.Intent
import android.content.DialogInterface
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.facebook.login.LoginManager
import com.google.android.material.navigation.NavigationView
import com.google.gson.Gson

import de.hdodenhof.circleimageview.CircleImageView

import jp.wasabeef.recyclerview.animators.FadeInAnimator

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import th.go.solnetix.app.R
import th.go.solnetix.app.library.Object.GsonObject
import th.go.solnetix.app.library.adapter.EventsAdapter
import th.go.solnetix.app.library.module.CustomNavigation
import th.go.solnetix.app.library.module.CustomNavigationBottom
import th.go.solnetix.app.library.service.ConnectionServices
import th.go.solnetix.app.library.service.HttpServiceCompetition
import th.go.solnetix.app.library.service.JSArrayObject
import th.go.solnetix.app.library.utils.User
import th.go.solnetix.app.main.LoginActivity

class EventsActivity: AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {

    /**
     * Both lm and wa are created only in init, so every path that touches the list (scroll,
     * refresh, callGetSync) must run after init has succeeded.
     */
    private lateinit var lm: LinearLayoutManager
    private lateinit var wa: EventsAdapter

    /**
     * Held true while a request is in flight, and also after a page shorter than maxRows, which
     * keeps the scroll listener from asking for more.
     */
    private var isLoadMore = false
    /**
     * Page size sent as rows; a reply with exactly this many items is taken to mean that more
     * pages may follow.
     */
    private var maxRows = 10
    /**
     * Page index sent to the service; updateList adds one per full page rather than adding
     * maxRows, and refreshItems resets it to zero.
     */
    private var start = 0

    /**
     * Scratch values that the scroll listener overwrites on every downward scroll.
     */
    private var totalItemCount: Int = 0
    private var visibleItemCount: Int = 0
    private var pastVisiblesItems: Int = 0

    private lateinit var header: View


    private lateinit var user: User

    private var alist: ArrayList<String>? = null
    private val fn_name = "eventsList2"
    /**
     * Reused for every request: initSync overwrites its fields before each serialization.
     */
    private var gsobj: GsonObject = GsonObject()
    private var gson: Gson = Gson()
    private var json = ""

    private val iService =  ConnectionServices()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_events)

        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        // Swipe gestures cannot open the drawer; it stays closed unless opened from code.
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)

        setupNavigationUser()
        // Wired here so retry works while offline, before init has ever run; init later sets an
        // equivalent listener again.
        findViewById<Button>(R.id.retry).setOnClickListener { checkInternet() }
        checkInternetAlert()
    }

    private fun setupNavigationUser(){
        val navigationView = findViewById<NavigationView>(R.id.nav_view)
        navigationView.setNavigationItemSelectedListener(this)
        navigationView.itemIconTintList = null
        // The helpers below do all their header lookups through this view, so it must be assigned
        // before setLoginButton, setLogOut and checkLogin run.
        header = findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)
        setLoginButton()
        setLogOut()
        checkLogin()
    }

    private fun setLoginButton(){
        val login = header.findViewById<Button>(R.id.login)
        login.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?){
                val intent = Intent(this@EventsActivity, LoginActivity::class.java)
                startActivity(intent)
            }
        })
    }

    private fun setLogOut(){
        val logout = header.findViewById<TextView>(R.id.logout)
        logout.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                // Confirming runs logout and shows a toast; cancelling only dismisses the dialog.
                val builder = AlertDialog.Builder(this@EventsActivity)
                builder.setMessage("ยืนยันการออกจากระบบ?")
                builder.setPositiveButton("ยืนยัน",
                        object: DialogInterface.OnClickListener{
                            override fun onClick(dialog: DialogInterface?, which: Int) {
                                this@EventsActivity.logout()
                                Toast.makeText(getApplicationContext(), "ออกจากระบบแล้ว", Toast.LENGTH_SHORT).show()
                            }
                        })
                builder.setNegativeButton("ยกเลิก",
                        object: DialogInterface.OnClickListener{
                            override fun onClick(dialog: DialogInterface?, which: Int) {
                                dialog?.dismiss()
                            }
                        })
                builder.show()
            }
        })
    }

    private fun checkLogin(){
        // A fresh User is read on each call, so after logout clears the stored data this call
        // switches the header to the not-logged-in panel.
        user = User(this)
        if(user.logInState){
            header.findViewById<LinearLayout>(R.id.not_login).visibility = View.GONE
            header.findViewById<LinearLayout>(R.id.loged_in).visibility = View.VISIBLE
            setLogInNav()
        }else{
            header.findViewById<LinearLayout>(R.id.not_login).visibility = View.VISIBLE
            header.findViewById<LinearLayout>(R.id.loged_in).visibility = View.GONE
        }
    }

    private fun setLogInNav(){

        Log.e("userAvatar", user.userAvatar)

        // DiskCacheStrategy.ALL keeps both the downloaded avatar and its cropped version in
        // Glide's disk cache.
        Glide.with(this)
                .load(user.userAvatar)
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(header.findViewById<CircleImageView>(R.id.avatar))

        val fullname = header.findViewById<TextView>(R.id.fullname)
        fullname.setText(user.userFullname)
    }

    public fun logout(){
        // Only a Facebook login also ends the Facebook SDK session; other login types just have
        // their stored data cleared.
        if (user.logInType == "fb"){
            LoginManager.getInstance().logOut()
        }
        user.clearUserData()
        checkLogin()
    }

    private fun checkInternetAlert(){
        if(iService?.isInternetConnected(this)!!) {
            init()
        }else{
            val noInternetText = resources.getString(R.string.no_internet)
            show_status(true, noInternetText)
        }
    }

    /**
     * On failure this defers to checkInternetAlert, which checks again and, if still offline,
     * shows the no-internet panel.
     */
    private fun checkInternet(){
        if(iService?.isInternetConnected(this)!!) {
            init()
        }else{
            checkInternetAlert()
        }
    }

    /**
     * Swaps the list area for the status panel; text is applied only when showing, so hiding
     * leaves the previous message in place.
     */
    private fun show_status(is_show: Boolean, text: String = ""){
        if(is_show) {
            findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).visibility = View.GONE
            findViewById<LinearLayout>(R.id.show_status).visibility = View.VISIBLE
            findViewById<TextView>(R.id.text_status).text = text
        }else{
            findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.show_status).visibility = View.GONE
        }
    }

    private fun init() {

        show_status(false)

        findViewById<Button>(R.id.retry).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                checkInternet()
            }
        })

        lm = LinearLayoutManager(this)
        wa = EventsAdapter(this)

        val animator = FadeInAnimator()

        // The same FadeInAnimator instance gets all four durations set to 200 ms.
        findViewById<RecyclerView>(R.id.recyclerview).itemAnimator = animator
        (findViewById<RecyclerView>(R.id.recyclerview).itemAnimator as FadeInAnimator).addDuration = 200
        (findViewById<RecyclerView>(R.id.recyclerview).itemAnimator as FadeInAnimator).removeDuration = 200
        (findViewById<RecyclerView>(R.id.recyclerview).itemAnimator as FadeInAnimator).moveDuration = 200
        (findViewById<RecyclerView>(R.id.recyclerview).itemAnimator as FadeInAnimator).changeDuration = 200

        findViewById<RecyclerView>(R.id.recyclerview).layoutManager = lm
        findViewById<RecyclerView>(R.id.recyclerview).adapter = wa

        findViewById<RecyclerView>(R.id.recyclerview).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Only downward scrolls are considered, so scrolling back up never triggers a
                // fetch.
                if (dy > 0) {
                    visibleItemCount = lm!!.childCount
                    totalItemCount = lm!!.itemCount
                    pastVisiblesItems = lm!!.findFirstVisibleItemPosition()

                    // Example: with maxRows 10 and 10 items loaded, 6 rows visible from position 4
                    // give 6 + 4 = 10 >= 10, so the next page is fetched unless a request is
                    // pending or paging has stopped; fewer than 10 items in total never triggers a
                    // fetch.
                    if (!isLoadMore
                            && visibleItemCount + pastVisiblesItems >= totalItemCount
                            && totalItemCount >= maxRows) {
                        callGetSync()
                    }
                }
            }
        })

        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                refreshItems()
            }
        })

        callGetSync()
    }

    private fun toggleProcessing(s: String){
        // Any value other than "show" hides the bar; the null checks skip layouts that have no
        // progressBar view.
        if(s == "show"){
            if(findViewById<android.widget.ProgressBar>(R.id.progressBar) != null) {
                findViewById<android.widget.ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
            }
        } else {
            if(findViewById<android.widget.ProgressBar>(R.id.progressBar) != null) {
                findViewById<android.widget.ProgressBar>(R.id.progressBar).visibility = View.GONE
            }
        }
    }

    private fun callGetSync(){
        // Set before the background work starts, so scroll events during the request cannot start
        // a second one.
        isLoadMore = true
        toggleProcessing("show")
        doAsync{
            var result = runLongTask()
            // An empty response skips updateList; the progress bar is hidden and a later scroll
            // asks again.
            uiThread {
                if(result.length > 0){
                    updateList(result)
                } else {
                    toggleProcessing("hide")
                    isLoadMore = false
                    // The no-internet panel appears only when nothing has been loaded yet; an
                    // empty reply for a later page leaves the existing list on screen.
                    if (start == 0 && wa.itemCount == 0) show_status(true, resources.getString(R.string.no_internet))
                }
            }
        }
    }

    /**
     * Runs on the background thread started by callGetSync and returns the service reply as text,
     * which callGetSync checks for emptiness before updateList parses it.
     */
    internal fun runLongTask(): String {
        json = initSync()
        Log.e("events_search", json)
        return HttpServiceCompetition(fn_name, json).execute()
    }

    private fun initSync(): String{
        // getStringExtra yields null for a missing extra, and Gson leaves null fields out of its
        // JSON by default, so absent filters are not sent.
        gsobj.start_date = intent.getStringExtra("search_by_start_date")
        gsobj.end_date = intent.getStringExtra("search_by_end_date")
        gsobj.keyword = intent.getStringExtra("search_by_word")
        gsobj.start = start
        gsobj.rows = maxRows
        return gson.toJson(gsobj)
    }

    internal fun updateList(result: String) {
        // Each successful load registers the calendar icon's handler again; tapping it starts
        // EventsSearchActivity.
        findViewById<ImageView>(R.id.calendar_search).setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                val intent = Intent(this@EventsActivity, EventsActivity::class.java)
                intent.putExtra("search_by_start_date", gsobj.start_date.toString())
                intent.putExtra("search_by_end_date", gsobj.end_date.toString())
                intent.putExtra("search_by_word", gsobj.keyword.toString())

                startActivity(Intent(this@EventsActivity, EventsSearchActivity::class.java))
            }
        })
        toggleProcessing("hide")
        alist = JSArrayObject(result).getJSObject()
        wa.addDataArray(alist!!)
        // Only a full page advances start and re-enables loading. Example: rows 10 with 10 items
        // back moves start from 0 to 1. A shorter page leaves isLoadMore true, which ends paging
        // until refreshItems runs.
        if(alist?.size == maxRows){
            start++
            isLoadMore = false
        }
        // If start is still 0 and the adapter is empty, the first page came back with no items, so
        // the no-data panel replaces the list.
        if(start == 0) {
            if (wa.itemCount == 0) {
                show_status(true, "ไม่พบข้อมูล")
            }
        }
    }

    /**
     * Resets paging to the first page and empties the adapter before fetching. The swipe spinner
     * is stopped right away while the fetch is still running, and the progress bar covers the
     * wait.
     */
    private fun refreshItems() {
        start = 0
        wa.clearDataArray()
        callGetSync()
        onItemsLoadComplete()
    }

    private fun onItemsLoadComplete() {
        if(findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout) != null) {
            findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
        }
    }

    override fun onBackPressed() {
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        if(drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START)
        } else {
            super.onBackPressed()
        }
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        CustomNavigation(this, item.itemId)
        // EventsActivity is not open, so its simple name is never MainActivity, and the activity
        // always finishes after CustomNavigation runs.
        if(this::class.java.simpleName != "MainActivity"){
            finish()
        }
        findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(Gravity.START)
        return true
    }

    /* Converts dp to px; currently unused */
    private fun dpToPx(dp: Int): Int {
        // Example: 8 dp at a display density of 2.0 gives 16 px, rounded to the nearest integer.
        val r = resources
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), r.displayMetrics))
    }

    fun customClickBottom(v: View) {
        // Passes the id of the tapped view to CustomNavigationBottom.
        CustomNavigationBottom(this, v.id)
    }
}
