/*
 * Shows a screen of citizen service icons: a three-column grid filled by one server request and a
 * horizontal row filled by a second request. onCreate locks the side drawer closed and checks the
 * connection. With no connection only a status message appears; otherwise init sets up the grid
 * and starts both loads. The grid load runs on an AsyncTask and switches between the progress bar,
 * the content and the not-found block, while the row load uses doAsync and only fills its own
 * adapter. Pulling to refresh clears both adapters and repeats both loads.
 */
package th.go.solnetix.app.citizenService

import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.facebook.login.LoginManager
import com.google.android.material.navigation.NavigationView
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson

import de.hdodenhof.circleimageview.CircleImageView

import java.util.Timer

import jp.wasabeef.recyclerview.animators.FadeInAnimator

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.json.JSONException

import th.go.solnetix.app.R
import th.go.solnetix.app.library.Object.GsonObject
import th.go.solnetix.app.library.adapter.CateList
import th.go.solnetix.app.library.adapter.CitizenHiList
import th.go.solnetix.app.library.adapter.ServiceAdapter
import th.go.solnetix.app.library.module.CustomNavigationBottom
import th.go.solnetix.app.library.module.GridSpacingItemDecoration
import th.go.solnetix.app.library.service.ConnectionServices
import th.go.solnetix.app.library.service.HttpService
import th.go.solnetix.app.library.service.JSArrayObject
import th.go.solnetix.app.library.utils.User

class CitizenServiceActivity : AppCompatActivity() {

    /**
     * Log tag passed to each Log.d and Log.e call below.
     */
    protected var LOG = "CitizenGuideActivity"
    /**
     * Function name sent, with an empty payload, by the grid request in callSyncGet.
     */
    protected var fn_name = "iconCitizenList"
    protected var fn_name_hilight = "serviceList"
    private val iService = ConnectionServices()
    /**
     * Layout ids of the grid RecyclerView and of the SwipeRefreshLayout that show_status hides or
     * shows.
     */
    protected var mView = R.id.rv_icon
    protected var mRefresh = R.id.swipe_refresh_layout

    private var progressing: ProgressBar? = null
    private var not_found: LinearLayout? = null
    private var show_content: LinearLayout? = null
    private var top_hilight: LinearLayout? = null

    private var rv: RecyclerView? = null
    private var lm: LinearLayoutManager? = null
    private var sl: CateList? = null

    private var currentPage: Int = 0
    private var mSwipeRefreshLayout: SwipeRefreshLayout? = null
    private var sl2: CitizenHiList? = null
    private var alist: ArrayList<String>? = null
    private var alist2: ArrayList<String>? = null
    private var tabDots: TabLayout? = null
    private lateinit var header: View
    private lateinit var user: User

//    service
    private var serviceFunction = "serviceList"
    /**
     * Latest parsed reply of the row request; updateService replaces it on each load.
     */
    private var serviceList = arrayListOf<String>()

    /**
     * Adapter for the horizontal row, kept for the activity's whole life; callSyncGetSlide clears
     * it before each load and updateService adds to it.
     */
    private val serviceAdapter: ServiceAdapter =
        ServiceAdapter(this)
    /**
     * Value of rows in the row request's JSON body, whose start is always 0.
     */
    private val serviceMaxRows = 15
    private var gson = Gson()
    private var timer = Timer()
    private val handler = Handler()

    /**
     * header and user are lateinit, so they are set here before checkLogin or logout can read
     * them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_citizen_service)
        header = findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        user = User(this@CitizenServiceActivity)
        checkInternetAlert()
    }

    fun customClickBottom(v: View) {
        CustomNavigationBottom(this@CitizenServiceActivity, v.getId())
    }

    /**
     * Makes a fresh User before reading the login state, then shows exactly one of the two header
     * blocks; only the logged-in branch fills in the avatar and name.
     */
    private fun checkLogin() {
        user = User(this)
        if (user.getLogInState()) {
            header.findViewById<LinearLayout>(R.id.not_login).setVisibility(View.GONE)
            header.findViewById<LinearLayout>(R.id.loged_in).setVisibility(View.VISIBLE)
            setLogInNav()
        } else {
            header.findViewById<LinearLayout>(R.id.not_login).setVisibility(View.VISIBLE)
            header.findViewById<LinearLayout>(R.id.loged_in).setVisibility(View.GONE)
        }
    }

    private fun setLogInNav() {
        // Glide crops the avatar to fill the round header image and caches both the source and the
        // resized image on disk.
        Log.e("userAvatar", user.getUserAvatar())
        Glide.with(this@CitizenServiceActivity).load(user.getUserAvatar()).centerCrop().diskCacheStrategy(
            DiskCacheStrategy.ALL).into(header.findViewById<CircleImageView>(R.id.avatar))
        val fullname = header.findViewById<TextView>(R.id.fullname)
        fullname.text=user.getUserFullname()
    }

    /**
     * A Facebook login is also closed through the Facebook SDK before the local user data is
     * cleared; checkLogin then switches the header to the logged-out block.
     */
    fun logout() {
        if (user.getLogInType() == "fb") {
            LoginManager.getInstance().logOut()
        }
        user.clearUserData()
        checkLogin()
    }

    /*init*/
    private fun checkInternetAlert() {
        // With no connection, the refresh area is replaced by the no_internet message and no load
        // starts.
        if (!iService.isInternetConnected(this@CitizenServiceActivity)) {
            val msg = resources.getString(R.string.no_internet)
            show_status(true, msg)
        } else {
            init()
        }
    }

    private fun checkInternet() {
        if (!iService.isInternetConnected(this@CitizenServiceActivity)) {
            checkInternetAlert()
        } else {
            init()
        }
    }

    /**
     * When isShow is true, the refresh area is hidden and the status block shows text; when false,
     * the status block is hidden and text is ignored.
     */
    private fun show_status(isShow: Boolean, text: String = "") {
        if (isShow) {
            findViewById<SwipeRefreshLayout>(mRefresh).setVisibility(View.GONE)
            findViewById<LinearLayout>(R.id.show_status).setVisibility(View.VISIBLE)
            findViewById<TextView>(R.id.text_status).setText(text)
        } else {
            findViewById<SwipeRefreshLayout>(mRefresh).setVisibility(View.VISIBLE)
            findViewById<LinearLayout>(R.id.show_status).setVisibility(View.GONE)
        }
    }

    /**
     * Must run before any load or refresh, because the loaders and refreshItems dereference the
     * views and adapters assigned here with !!.
     */
    private fun init() {
        progressing = findViewById<ProgressBar>(R.id.progressing)
        not_found = findViewById<LinearLayout>(R.id.not_found)
        show_content = findViewById<LinearLayout>(R.id.show_content)
        top_hilight = findViewById<LinearLayout>(R.id.top_hilight)
        // The same column count, 3, goes to both the grid manager and GridSpacingItemDecoration,
        // along with an 8 dp gap converted to pixels.
        lm = GridLayoutManager(this@CitizenServiceActivity, 3)
        rv = findViewById(mView)
        rv!!.addItemDecoration(GridSpacingItemDecoration(3, dpToPx(8), false))
        // Adds, moves and changes animate for 300 ms, removals for 100 ms.
        rv!!.itemAnimator = FadeInAnimator()
        rv!!.itemAnimator!!.addDuration = 300
        rv!!.itemAnimator!!.removeDuration = 100
        rv!!.itemAnimator!!.moveDuration = 300
        rv!!.itemAnimator!!.changeDuration = 300
        rv!!.layoutManager = lm
        rv!!.setHasFixedSize(true)
        mSwipeRefreshLayout = findViewById(mRefresh)
        mSwipeRefreshLayout!!.setOnRefreshListener { refreshItems() }
        sl = CateList(this@CitizenServiceActivity)
        rv!!.adapter = sl
        // Both loads start at once and may finish in either order, since each fills its own
        // adapter.
        this.callSyncGetSlide()
        this.callSyncGet()
    }

    /**
     * The swipe spinner is turned off as soon as the loads start, not when they finish; the
     * progress bar shown by reSendJson and callSyncGet covers the wait.
     */
    internal fun refreshItems() {
        reSendJson()
        onItemsLoadComplete()
    }

    internal fun onItemsLoadComplete() {
        mSwipeRefreshLayout!!.isRefreshing = false
    }

    /**
     * The grid adapter is cleared before its reload so only the new reply's items remain; the row
     * adapter is cleared inside callSyncGetSlide.
     */
    private fun reSendJson() {
        toggleProcessing("show")
        callSyncGetSlide()
        sl!!.clearDataArray()
        callSyncGet()
    }

    private fun callSyncGet() {
        // onPreExecute and onPostExecute run on the main thread and doInBackground on a worker, so
        // only the request happens off the UI.
        object : AsyncTask<Void, Void, String>() {
            override fun onPreExecute() {
                super.onPreExecute()
                toggleProcessing("show")
                show_content!!.visibility = View.GONE
            }

            override fun doInBackground(vararg voids: Void): String {
                val service = HttpService(fn_name, "")
                return service.execute()
            }

            override fun onPostExecute(result: String?) {
                super.onPostExecute(result)
                Log.d(LOG, result!!)
                // An empty string and an empty JSON array both count as no data: the progress bar
                // is hidden, not-found is shown and the grid adapter is left untouched.
                if (result.length == 0 || result == "[]") {
                    Log.d(LOG, result)
                    toggleProcessing("hide")
                    show_content!!.visibility = View.GONE
                    not_found!!.visibility = View.VISIBLE
                    Log.d(LOG, "no data")
                } else {
                    try {
                        toggleProcessing("hide")
                        not_found!!.visibility = View.GONE
                        show_content!!.visibility = View.VISIBLE
                        // The views are switched before parsing; if parsing throws, the catch
                        // hides the content again only when the grid has no items, such as on a
                        // first load or after a refresh cleared it.
                        alist = JSArrayObject(result).jsObject
                        updateList(alist)
                    } catch (e: JSONException) {
                        Log.e(LOG, e.toString())
                        toggleProcessing("hide")
                        if (sl!!.itemCount == 0) {
                            show_content!!.visibility = View.GONE
                            not_found!!.visibility = View.VISIBLE
                        }
                    }

                }
            }
        }.execute()
    }

    private fun updateList(array: ArrayList<String>?) {
        sl!!.addDataArray(array)
    }

    /**
     * Gson builds the body from GsonObject with start 0 and rows 15; the adapter is cleared on the
     * calling thread, so the row stays empty while the request runs.
     */
    private fun callSyncGetSlide() {
        serviceAdapter.clearDataArray()
        val jo = GsonObject()
        jo.start = 0
        jo.rows = serviceMaxRows
        val j = this.gson.toJson(jo)
        val service = HttpService(serviceFunction, j)
        doAsync {
            val result = service.execute()
            uiThread {
                // This runs on the main thread, so the adapter and views can be changed here. A
                // reply that is not JSON leaves the row empty, as in the grid loader.
                if (result.isNotEmpty() && result != "[]") {
                    try {
                        updateService(result)
                    } catch (e: JSONException) {
                        Log.e(LOG, e.toString())
                    }
                }
            }
        }
    }

    /**
     * Runs on the main thread from callSyncGetSlide, where a JSONException from parsing is caught;
     * each call sets a new horizontal layout manager and the same adapter on rv_icon_service2.
     */
    fun updateService(result: String) {
        serviceList = JSArrayObject(result).jsObject
        serviceAdapter.addDataArray(serviceList)
        val layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        findViewById<RecyclerView>(R.id.rv_icon_service2).layoutManager = layoutManager
        findViewById<RecyclerView>(R.id.rv_icon_service2).adapter = serviceAdapter
    }

    /**
     * Only the exact string show reveals the bar; any other value hides it.
     */
    private fun toggleProcessing(state: String) {
        if (state == "show") {
            progressing!!.visibility = View.VISIBLE
        } else {
            progressing!!.visibility = View.GONE
        }
    }

    /**
     * Back first closes an open start drawer, and leaves the screen through default handling only
     * when the drawer is closed.
     */
    override fun onBackPressed() {
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }

    }

    /**
     * Scales dp by the screen density and rounds the result: at density 2.0, dpToPx(8) gives 16,
     * and at 1.5 it gives 12.
     */
    private fun dpToPx(dp: Int): Int {
        val r = resources
        return Math.round(
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp.toFloat(),
                r.displayMetrics
            )
        )
    }
}
