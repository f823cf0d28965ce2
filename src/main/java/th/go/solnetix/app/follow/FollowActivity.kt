/*
 * Shows a paged list of items fetched from a remote service, with pull-to-refresh and loading on
 * scroll. onCreate reads the "front" and "title" extras, then checks connectivity, and init builds
 * the RecyclerView and starts the first fetch. callGetSync runs runLongTask off the UI thread;
 * runLongTask sends the request that initSync builds from start, front, rows and sometimes the
 * user id. updateList then appends the results on the UI thread. The fields start and isLoadMore
 * are shared by all these steps: isLoadMore blocks new scroll-triggered fetches while one is
 * running, and start moves forward by one for each full page.
 */
package th.go.solnetix.app.follow

import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.GridLayoutManager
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
import th.go.solnetix.app.library.adapter.InformAdapter
import th.go.solnetix.app.library.module.CustomNavigationBottom
import th.go.solnetix.app.library.module.GridSpacingItemDecoration
import th.go.solnetix.app.library.service.ConnectionServices
import th.go.solnetix.app.library.service.HttpServiceCompetition
import th.go.solnetix.app.library.service.JSArrayObject
import th.go.solnetix.app.library.utils.User

class FollowActivity: AppCompatActivity() {
    private lateinit var header: View
    private val iService = ConnectionServices()
    /**
     * Page counter sent as gsobj.start; it is reset to 0 on refresh and goes up only when a page
     * returns exactly maxRows items.
     */
    private var start: Int = 0
    /**
     * Page size sent as rows. It is also the size that counts as a full page, and the list must
     * hold at least this many items before scrolling can trigger a fetch.
     */
    private var maxRows = 10
    private var functionName = "informList"
    private var json = ""
    private var gsobj = GsonObject()
    private var gson = Gson()
    /**
     * Taken from the "front" extra, default "0". When it is "0" and the user is logged in outside
     * the admin menu, the request carries the user id.
     */
    private var front = "0"

    /**
     * Set true when a fetch starts and cleared after an empty result or a full page. After a short
     * page it stays true, so scrolling stops fetching until a refresh.
     */
    private var isLoadMore: Boolean = false
    private var alist: ArrayList<String>? = null
    private var visibleItemCount: Int = 0        //number of visible items
    private var totalItemCount: Int = 0           //total number of  items
    private var pastVisiblesItems: Int = 0       //total number of past visible items
    private lateinit var wa: InformAdapter
    private lateinit var lm: LinearLayoutManager
    private lateinit var user: User

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_follow)
        // The header is looked up once here; checkLogin and setLogInNav find their views inside
        // it.
        header = findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)
        // The drawer is locked closed, but onBackPressed still closes it if it is open.
        findViewById<DrawerLayout>(R.id.drawer_layout).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)

        user = User(this)
        if(intent.extras != null){
            // getString falls back to "0" when the key is absent, so requests default to front
            // "0".
            front = intent.extras!!.getString("front", "0");
            val title = intent.extras!!.getString("title", "");
            if(title != ""){
                findViewById<TextView>(R.id.title_follow).setText(title)
            }
        }
        // Either shows the offline status or goes on to init, which starts the first load.
        checkInternetAlert()
        setTintMenuBottom()
    }

    fun customClickBottom(v: View){
        CustomNavigationBottom(this, v.id)
    }

    /**
     * Re-reads User so that the header shows the current stored login state after logout.
     */
    private fun checkLogin(){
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

    private fun setLogInNav(){
        Log.e("userAvatar", user.userAvatar)
        Glide.with(this)
            .load(user.userAvatar)
            .centerCrop()
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(header.findViewById<CircleImageView>(R.id.avatar))
        header.findViewById<TextView>(R.id.fullname).text = user.userFullname
    }

    /**
     * The Facebook session is ended only for "fb" logins. Stored data is then cleared and the
     * header is switched back to the logged-out views.
     */
    fun logout(){
        if(user.logInType == "fb"){
            LoginManager.getInstance().logOut()
        }
        user.clearUserData()
        checkLogin()
    }

    private fun checkInternetAlert() {
        // When offline, shows the message and wires the retry button to checkInternet, which
        // returns here until a connection exists and then calls init.
        if (iService != null && !iService!!.isInternetConnected(this)) {
            show_status(true, resources.getString(R.string.no_internet))
            findViewById<Button>(R.id.retry).setOnClickListener { checkInternet() }
        } else {
            init()
        }
    }

    private fun checkInternet() {
        if (iService != null && !iService!!.isInternetConnected(this)) {
            checkInternetAlert()
        } else {
            init()
        }
    }

    /**
     * Swaps the list container and the status panel; text is used only when showing the panel.
     */
    private fun show_status(is_show: Boolean, text: String = "") {
        if (is_show) {
            findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).visibility = View.GONE
            findViewById<LinearLayout>(R.id.show_status).visibility = View.VISIBLE
            findViewById<TextView>(R.id.text_status).text = text
        } else {
            findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.show_status).visibility = View.GONE
        }
    }

    private fun init() {
        show_status(false)
        // The retry listener is replaced, so a status shown later (an empty first page) retries
        // through checkInternet and init.
        findViewById<Button>(R.id.retry).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                checkInternet()
            }
        })

        // A GridLayoutManager with one span acts as a single-column list. It is kept in lm so the
        // scroll listener can read item positions from it.
        lm = GridLayoutManager(this, 1)

        wa = InformAdapter(this)

        findViewById<RecyclerView>(R.id.recyclerview).addItemDecoration(GridSpacingItemDecoration(1, dpToPx(5), false))
        findViewById<RecyclerView>(R.id.recyclerview).itemAnimator = FadeInAnimator()
        (findViewById<RecyclerView>(R.id.recyclerview).getItemAnimator() as FadeInAnimator).setAddDuration(200)
        (findViewById<RecyclerView>(R.id.recyclerview).getItemAnimator() as FadeInAnimator).setRemoveDuration(200)
        (findViewById<RecyclerView>(R.id.recyclerview).getItemAnimator() as FadeInAnimator).setMoveDuration(200)
        (findViewById<RecyclerView>(R.id.recyclerview).getItemAnimator() as FadeInAnimator).setChangeDuration(200)
        findViewById<RecyclerView>(R.id.recyclerview).setLayoutManager(lm)
        findViewById<RecyclerView>(R.id.recyclerview).setAdapter(wa);
        findViewById<RecyclerView>(R.id.recyclerview).addOnScrollListener(object : RecyclerView.OnScrollListener() {

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                //check for scroll down
                if (dy > 0) {
                    visibleItemCount = lm.childCount
                    totalItemCount = lm.itemCount
                    pastVisiblesItems = lm.findFirstVisibleItemPosition()
                    if (!isLoadMore) {
                        // Example: 4 visible, first visible at 6, 10 total gives 4+6 >= 10, and 10
                        // >= maxRows, so the next page is fetched. A list shorter than maxRows
                        // never triggers this.
                        if (visibleItemCount + pastVisiblesItems >= totalItemCount && totalItemCount >= maxRows) {
                            callGetSync()
                        }
                    }

                }// end of check of scroll down
            }//end of onScrolled()
        })//end of init listener

        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                refreshItems()
            }
        })

        callGetSync()
    }

    private fun refreshItems() {
        // Load items
        start = 0
        // Clearing before the fetch makes page 0 replace the list rather than append to it.
        wa?.clearDataArray()
        callGetSync()

        // Load complete
        onItemsLoadComplete()

    }

    private fun onItemsLoadComplete() {
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)?.setRefreshing(false)
    }

    private fun toggleProcessing(state: String) {
        if (state == "show") {
            findViewById<ProgressBar>(R.id.progressBar)?.setVisibility(View.VISIBLE)
        } else {
            findViewById<ProgressBar>(R.id.progressBar)?.setVisibility(View.GONE)
        }
    }

    private fun callGetSync() {
        // Set before the background work so scroll events during the request cannot start a second
        // fetch.
        isLoadMore = true
        toggleProcessing("show")
        doAsync {
            //Call method to fetch online data
            val strResult = runLongTask()
            Log.e("result", strResult)
            uiThread {
                // An empty response is treated as a failure. The progress bar is hidden, scrolling
                // may retry, and the offline status appears only when the first page left the list
                // empty.
                if (strResult.length > 0) {
                    updateList(strResult)

                } else {
                    toggleProcessing("hide")
                    isLoadMore = false
                    if (start == 0 && wa.itemCount == 0) show_status(true, resources.getString(R.string.no_internet))
                }
            }
        }
    }

    internal fun updateList(result: String) {
        toggleProcessing("hide")

        // Each response is parsed into a list of strings and added to the end of the adapter's
        // data.
        alist = JSArrayObject(result).getJSObject()
        wa.addDataArray(alist!!)

        // Example with maxRows 10: 10 items move start from 0 to 1 and reopen paging, while 7
        // items leave start alone and isLoadMore true, which ends paging.
        if (alist != null && alist!!.size == maxRows) {
            start = start + 1
            isLoadMore = false
        }
        // The inline empty-result message appears only while start is still 0 and the adapter
        // holds nothing.
        if (start == 0) {
            if (wa.itemCount == 0) {
                show_status(true, "ไม่พบข้อมูล")
            }
        }

    }

    /**
     * Runs on the doAsync background thread, so the blocking HTTP call does not stall the UI. It
     * also stores the request body in json.
     */
    internal fun runLongTask(): String {
        json = initSync()
        Log.e("json", json)
        Log.e("functionName", functionName)
        //Get data from server with your params
        val strResult = HttpServiceCompetition(functionName, json).execute()
        return strResult
    }

    private fun initSync(): String {
        gsobj.start = start
        gsobj.front = front
        gsobj.rows = maxRows

        //check login
        val admin_menu = intent!!.getStringExtra("admin_menu")
        if(user.logInState){
            if(admin_menu == "admin_menu" && admin_menu != null){
                Log.e("You Can Pass", "okokok")
            }else{
                // The user id is added only for logged-in users when front is "0", which limits
                // the list to that user.
                if(front == "0"){
                    gsobj.uid = user.userId
                }
            }
        }
        val json = gson.toJson(gsobj)
        return json
    }

    /**
     * Back first closes an open drawer and leaves the screen only when the drawer is already
     * closed.
     */
    override fun onBackPressed() {
        if (findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(Gravity.START)) {
            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(Gravity.START)
        } else {
            super.onBackPressed()
        }
    }

    private fun dpToPx(dp: Int): Int {
        val r = getResources()
        // Converts with the display density and rounds, for example 5 dp at density 2.0 gives 10
        // px.
        val px = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), r.getDisplayMetrics()))
        return px
    }

    private fun setTintMenuBottom(){
    }
}
