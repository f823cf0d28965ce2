/*
 * Shows a screen with a three-column grid of items and a highlight pager above it, each filled by
 * its own background request. onCreate checks connectivity and either shows a status message or
 * runs init, which wires the grid, the pager and pull-to-refresh and starts both requests. Each
 * AsyncTask fetches a JSON string off the main thread, then on the main thread parses it into a
 * string list for its adapter and toggles the progress, content and not-found panels. Once
 * highlights load, a Timer posts a Runnable through a main-thread Handler to advance the pager,
 * and onDestroy cancels that Timer.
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
import androidx.viewpager.widget.ViewPager

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.facebook.login.LoginManager
import com.google.android.material.navigation.NavigationView
import com.google.android.material.tabs.TabLayout

import de.hdodenhof.circleimageview.CircleImageView

import java.util.ArrayList
import java.util.Timer
import java.util.TimerTask

import jp.wasabeef.recyclerview.animators.FadeInAnimator

import org.json.JSONException

import th.go.solnetix.app.R
import th.go.solnetix.app.library.adapter.CateList
import th.go.solnetix.app.library.adapter.CitizenHiList
import th.go.solnetix.app.library.animation.DepthPageTransformer
import th.go.solnetix.app.library.helper.ViewPagerCustomDuration2
import th.go.solnetix.app.library.module.CustomNavigationBottom
import th.go.solnetix.app.library.module.GridSpacingItemDecoration
import th.go.solnetix.app.library.service.ConnectionServices
import th.go.solnetix.app.library.service.HttpService
import th.go.solnetix.app.library.service.JSArrayObject
import th.go.solnetix.app.library.utils.User

class CitizenService2Activity : AppCompatActivity() {
    protected var LOG = "CitizenGuideActivity"
    /**
     * The grid request passes this to HttpService with an empty second argument, and the highlight
     * request does the same with fn_name_hilight.
     */
    protected var fn_name = "iconCitizenList"
    protected var fn_name_hilight = "iconCitizenHiList"
    private val iService = ConnectionServices()

    /**
     * Resource ids of the grid and the swipe layout, looked up in init and show_status.
     */
    protected var mView = R.id.rv_citizen
    protected var mRefresh = R.id.swipe_refresh

    /**
     * alist and alist2 hold the last parsed responses for the grid and the highlights, and are
     * assigned only after a parse succeeds.
     */
    private lateinit var alist: ArrayList<String>
    private lateinit var header: View
    private lateinit var alist2: ArrayList<String>

    /**
     * These views and adapters are assigned in init, so refresh and the load tasks depend on init
     * having run first.
     */
    private lateinit var progressing: ProgressBar
    private lateinit var show_content: LinearLayout
    private lateinit var not_found: LinearLayout
    private lateinit var top_hilight: LinearLayout
    private lateinit var mSwipeRefreshLayout: SwipeRefreshLayout
    private lateinit var lm: LinearLayoutManager
    private lateinit var rv: RecyclerView
    private lateinit var sl: CateList
    private lateinit var sl2: CitizenHiList
    private lateinit var tabDots: TabLayout
    private lateinit var user: User

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_citizen_service2)
        // The drawer header is kept so that checkLogin can later toggle the login views inside it.
        header = findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)

        findViewById<DrawerLayout>(R.id.drawer_layout).setDrawerLockMode(1)

        user = User(this)

        checkInternetAlert()
    }
    fun customClickBottom(v: View) {
        CustomNavigationBottom(this, v.id)
    }
    private fun checkLogin() {
        // A new User is built so the state read here is current, for example right after logout
        // clears the stored data.
        user = User(this)
        if(user.logInState) {

            header.findViewById<LinearLayout>(R.id.not_login).visibility = View.GONE
            header.findViewById<LinearLayout>(R.id.loged_in).visibility = View.VISIBLE
            setLogInNav()
        } else {

            header.findViewById<LinearLayout>(R.id.not_login).visibility = View.VISIBLE
            header.findViewById<LinearLayout>(R.id.loged_in).visibility = View.GONE
        }
    }

    private fun setLogInNav() {
        Log.e("userAvatar",user.userAvatar)

        Glide.with(this)
            .load(user.userAvatar)
            .centerCrop()
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(header.findViewById<CircleImageView>(R.id.avatar))

        header.findViewById<TextView>(R.id.fullname).text = user.userFullname
    }

    fun logout() {
        // A Facebook session is also ended through the SDK before local user data is cleared and
        // the header goes back to the logged-out views.
        if(user.logInType == "fb") {
            LoginManager.getInstance().logOut()
        }
        user.clearUserData()
        checkLogin()
    }

    private fun checkInternetAlert() {
        // Without a connection, only the status panel with the no-internet text is shown and init
        // is skipped, so no lists or requests are set up.
        if (!iService.isInternetConnected(this)) {

            val text = this.resources?.getString(R.string.no_internet)
            show_status(true, text!!)
        }else{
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
     * Swaps the swipe layout and the status panel; hiding the status leaves its text as it was.
     */
    private fun show_status(is_show: Boolean, text: String = "") {
        if (is_show) {
            findViewById<SwipeRefreshLayout>(mRefresh).visibility = View.GONE
            findViewById<LinearLayout>(R.id.show_status).visibility = View.VISIBLE
            findViewById<TextView>(R.id.text_status).text = text
        }else{
            findViewById<SwipeRefreshLayout>(mRefresh).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.show_status).visibility = View.GONE

        }
    }
    private fun init() {
        progressing = findViewById(R.id.progressing)
        not_found = findViewById(R.id.not_found)

        show_content = findViewById(R.id.show_content)
        top_hilight = findViewById(R.id.top_hilight)

        // Three columns with 1dp spacing between cells, converted to pixels by dpToPx.
        val numberOfColumns = 3
        lm = GridLayoutManager(this, numberOfColumns)
        rv = findViewById(mView)
        val itemDecoration = GridSpacingItemDecoration(numberOfColumns, dpToPx(1), false)
        rv.addItemDecoration(itemDecoration)
        rv.itemAnimator  = FadeInAnimator()
        // The animator is set on the line above, so these non-null assertions hold.
        rv.itemAnimator!!.addDuration = 300
        rv.itemAnimator!!.removeDuration = 100
        rv.itemAnimator!!.moveDuration = 300
        rv.itemAnimator!!.changeDuration = 300
        rv.layoutManager = lm
        rv.setHasFixedSize(true)

        mSwipeRefreshLayout = findViewById(mRefresh)
        mSwipeRefreshLayout.setOnRefreshListener(

            object : SwipeRefreshLayout.OnRefreshListener {
                override fun onRefresh() {
                    refreshItems()
                }
            }
        )
        sl = CateList(this)
        rv.adapter = sl
        // The pager gets a depth transformer, and the tab layout is bound to it so its tabs follow
        // the current page.
        val vpPager2 = findViewById<ViewPagerCustomDuration2>(R.id.pager_hilight)
        vpPager2.setPageTransformer(true, DepthPageTransformer())
        vpPager2.setScrollDurationFactor(3.0)
        tabDots = findViewById(R.id.tab_layout)
        tabDots.setupWithViewPager(vpPager2, true)

        sl2 = CitizenHiList(this)
        findViewById<ViewPagerCustomDuration2>(R.id.pager_hilight).setAdapter(sl2)
        findViewById<ViewPagerCustomDuration2>(R.id.pager_hilight).setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }
            override fun onPageSelected(position: Int) {
                // Keeps autoplay in step with swipes: after a user lands on page 1, the next tick
                // shows page 2.
                currentPage = position + 1
            }
            override fun onPageScrollStateChanged(state: Int) {

            }
        })

        // The two requests run independently, so either one can finish first.
        callSyncGetSlide()
        callSyncGet()
    }

    internal fun refreshItems() {
        // The swipe spinner is cleared as soon as the requests start, not when they finish; the
        // progress bar shown by reSendJson is what covers the wait.
        reSendJson()
        onItemsLoadComplete()
    }

    internal fun onItemsLoadComplete() {
        mSwipeRefreshLayout.isRefreshing = false
    }

    private fun reSendJson() {
        toggleProcessing("show")
        // Each adapter is cleared before its request so that reloaded items replace the old ones
        // instead of being added after them.
        sl2.clearDataArray()
        callSyncGetSlide()
        sl.clearDataArray()
        callSyncGet()
    }

    private fun callSyncGet() {
        object : AsyncTask<Void, Void, String>() {
            override fun onPreExecute() {
                super.onPreExecute()
                toggleProcessing("show")
                show_content.visibility = View.GONE
            }

            /**
             * Runs off the main thread; the returned string reaches onPostExecute on the main
             * thread.
             */
            override fun doInBackground(vararg voids: Void): String {
                return HttpService(fn_name, "").execute()
            }

            override fun onPostExecute(strJson: String) {
                super.onPostExecute(strJson)
                Log.d(LOG, strJson)
                // Both an empty string and an empty JSON array count as no data.
                if (strJson.isNotEmpty() && strJson != "[]") {
                    try {
                        toggleProcessing("hide")
                        not_found.visibility = View.GONE
                        show_content.visibility = View.VISIBLE

                        alist = JSArrayObject(strJson).getJSObject()

                        updateList(alist)
                    } catch (e: JSONException) {
                        Log.e(LOG, e.toString())
                        toggleProcessing("hide")
                        // On a parse error, the not-found panel replaces the content only when the
                        // adapter has no items, so items already in the grid stay visible.
                        if (sl.itemCount == 0) {
                            show_content.visibility = View.GONE
                            not_found.visibility = View.VISIBLE
                        }
                    }

                } else {
                    Log.d(LOG, strJson)
                    toggleProcessing("hide")
                    show_content.visibility = View.GONE
                    not_found.visibility = View.VISIBLE

                    Log.d(LOG, "no data")
                }
            }
        }.execute()
    }

    /**
     * Adds to the adapter's data; reSendJson clears it first when reloading.
     */
    private fun updateList(jarr: ArrayList<String>) {

        sl.addDataArray(jarr)
    }

    private fun callSyncGetSlide() {
        object : AsyncTask<Void, Void, String>() {
            override fun onPreExecute() {
                super.onPreExecute()
                // The highlight area stays hidden until a non-empty response parses.
                top_hilight.visibility = View.GONE
            }

            override fun doInBackground(vararg voids: Void): String {
                return HttpService(fn_name_hilight, "").execute()
            }

            override fun onPostExecute(strJson: String) {
                super.onPostExecute(strJson)
                Log.e("callSyncGetSlide", strJson)
                if (strJson.isNotEmpty() && strJson != "[]") {

                    try {

                        top_hilight.visibility = View.VISIBLE

                        alist2 = JSArrayObject(strJson).getJSObject()

                        slideView()

                    } catch (e: JSONException) {

                        top_hilight.visibility = View.GONE

                        Log.e(LOG, e.toString())
                    }

                } else {

                    top_hilight.visibility = View.GONE

                    Log.d(LOG, strJson)

                }
            }
        }.execute()
    }
    private fun slideView() {

        sl2.addDataArray(alist2)

        // A cancelled Timer cannot be scheduled again, so a new one replaces it; cancelling first
        // keeps a reload from leaving two timers advancing the pager.
        timer.cancel()
        timer = Timer()
        startSlide()
    }
    /**
     * Index of the next page to show; update wraps it to 0 when it reaches the page count.
     */
    private var currentPage = 0
    private var timer = Timer()
    /**
     * Created with the activity on the main thread, so runnables posted from the Timer thread run
     * where views can be touched.
     */
    private val handler = Handler()
    // Moves the highlight pager one page forward, wrapping back to the first page
    internal val update = object : Runnable {
        override fun run() {
            // With 3 pages and currentPage 2, page 2 is shown and currentPage becomes 3; on the
            // next tick it equals the count, is reset to 0, and page 0 is shown.
            if (currentPage == sl2.getCount()) {
                currentPage = 0
            }
            findViewById<ViewPagerCustomDuration2>(R.id.pager_hilight).setCurrentItem(currentPage++, true)
        }
    }

    private fun startSlide() {
        // The first advance comes 3 seconds after scheduling and then every 8 seconds; the task
        // only posts to the handler because it runs on the Timer's own thread.
        timer.schedule(object : TimerTask() {
            override fun run() {
                handler.post(update)
            }
        }, 3000, 8000)
    }

    /**
     * Any state other than "show" hides the progress bar.
     */
    private fun toggleProcessing(state: String) {
        if (state == "show") {
            progressing.visibility = View.VISIBLE
        } else {
            progressing.visibility = View.GONE
        }
    }
    // The slide timer ends with the screen, so it posts no more pages to it.
    override fun onDestroy() {
        timer.cancel()
        super.onDestroy()
    }
    override fun onBackPressed() {
        // An open drawer is closed first, and back leaves the screen only when the drawer is
        // already shut.
        if (findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(GravityCompat.START)) {
            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }
    private fun dpToPx(dp: Int): Int {
        val r = resources
        // For example, 1dp at a density of 2.0 gives 2.0, which rounds to 2 pixels.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), r.displayMetrics))
    }
}
