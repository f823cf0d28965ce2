/*
 * Shows a paged list of records from a remote service in a RecyclerView, with pull-to-refresh,
 * paging on scroll and a status panel that replaces the list when offline or empty. onCreate
 * checks connectivity and then either shows the status panel or calls init, which sets up the list
 * and asks for the first page. callGetSync turns start, maxRows and cid into a JSON body, runs the
 * HTTP call on a background thread and passes the response to updateList on the UI thread. The
 * scroll listener, the refresh handler and the response handlers share start and isLoadMore, which
 * together decide when the next page may be requested.
 */
package th.go.solnetix.app.water

import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.widget.LinearLayout
import android.widget.Spinner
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
import com.google.gson.Gson

import de.hdodenhof.circleimageview.CircleImageView

import java.util.ArrayList

import jp.wasabeef.recyclerview.animators.FadeInAnimator

import kotlinx.android.synthetic.main.activity_water.*

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import th.go.solnetix.app.R
import th.go.solnetix.app.library.Object.GsonObject
import th.go.solnetix.app.library.adapter.WaterAdapter
import th.go.solnetix.app.library.module.CustomNavigationBottom
import th.go.solnetix.app.library.module.GridSpacingItemDecoration
import th.go.solnetix.app.library.service.ConnectionServices
import th.go.solnetix.app.library.service.HttpServiceCompetition
import th.go.solnetix.app.library.service.JSArrayObject
import th.go.solnetix.app.library.utils.User

public class WaterActivity : AppCompatActivity() {
    private var visibleItemCount: Int = 0
    private var totalItemCount: Int = 0
    private var pastVisiblesItems: Int = 0
    private var isLoadMore = false
    private val iService = ConnectionServices()
    private lateinit var wa: WaterAdapter
    private lateinit var lm: LinearLayoutManager
    /**
     * Page size sent as rows. A response with exactly this many items counts as a full page, and
     * the scroll listener only pages once at least this many items are loaded.
     */
    private var maxRows: Int = 10
    /**
     * Counts full pages received and is sent unchanged as start, so after two full pages of 10 the
     * next request carries start 2.
     */
    private var start: Int = 0
    /**
     * Sent as cid in every request; it stays empty until reSendJson sets it from an integer.
     */
    private var cid: String = ""
    private val functionName = "waterList"
    private var json: String = ""
    private var gsobj: GsonObject = GsonObject()
    private var gson: Gson = Gson()
    private var alist: ArrayList<String>? = null
    private lateinit var user: User
    private lateinit var header: View

    var list_of_items = arrayOf("เลือกส่วนราชการ", "คณะผู้บริหาร", "หัวหน้าส่วนราชการ", "ฝ่ายตุลาการ", "ฝ่ายสภานิติบัญญัติ", "สว./สส.")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_water)
        // The drawer header is looked up once here, and checkLogin and setLogInNav find its child
        // views by id.
        header = nav_view.getHeaderView(0)
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        // Locked closed, so a swipe cannot open the drawer; onBackPressed still closes it if it is
        // open.
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)

        user = User(this)

        // Retry checks connectivity again and runs init when the device is online.
        retry.setOnClickListener {

            checkInternet()
        }

        checkInternetAlert()
    }

    fun customClickBottom(v: View) {
        CustomNavigationBottom(this, v.id)
    }


    /**
     * Rereads the stored user and shows either the logged-in or the logged-out header block,
     * filling in avatar and name only for the logged-in one.
     */
    private fun checkLogin() {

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
        Log.e("userAvatar", user.getUserAvatar());

        Glide
            .with(this)
            .load(user.getUserAvatar())
            .centerCrop()
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(header.findViewById<CircleImageView>(R.id.avatar))
        header.findViewById<TextView>(R.id.fullname).text = user.getUserFullname()
    }


    fun logout(){

        // Sessions of type fb also need the Facebook SDK logout. The stored user data is cleared
        // for every type, and then the header is redrawn.
        if(user.getLogInType()=="fb"){

            LoginManager.getInstance().logOut()

        }
        user.clearUserData()

        checkLogin()
    }



    private fun checkInternetAlert() {

        if (iService != null) {
            if (!iService.isInternetConnected(this)) {
                val string = resources.getString(R.string.no_internet)
                show_status(true, string)
            } else {
                init()
            }
        }

    }

    /**
     * Used by the retry button; while still offline it shows the offline panel again through
     * checkInternetAlert.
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
     * Switches between the list and the status panel; text is applied only when the panel is
     * shown.
     */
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

    private fun init() {

        show_status(false)

        // A one-column grid, held as a LinearLayoutManager so the scroll listener can read
        // childCount and findFirstVisibleItemPosition.
        lm = GridLayoutManager(this, 1)
        wa = WaterAdapter(this)
        // Adds 5dp of spacing between items, converted to pixels by dpToPx.
        recyclerview.addItemDecoration(GridSpacingItemDecoration(1, dpToPx(5), false))
        recyclerview.setItemAnimator(FadeInAnimator());
        (recyclerview.getItemAnimator() as FadeInAnimator).setAddDuration(200);
        (recyclerview.getItemAnimator() as FadeInAnimator).setRemoveDuration(200);
        (recyclerview.getItemAnimator() as FadeInAnimator).setMoveDuration(200);
        (recyclerview.getItemAnimator() as FadeInAnimator).setChangeDuration(200);
        recyclerview.layoutManager = lm
        recyclerview.adapter = wa

        // Load the next page once the list is scrolled to its end
        recyclerview.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (dy > 0) {
                    visibleItemCount = lm.childCount
                    totalItemCount = lm.itemCount
                    pastVisiblesItems = lm.findFirstVisibleItemPosition()
                    // Example: 10 items loaded, first visible position 6 and 4 children on screen
                    // give 6 + 4 >= 10, so the end is reached. The inner check needs at least
                    // maxRows items, so a first page shorter than maxRows never triggers paging.
                    if (!isLoadMore && (visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                        if (totalItemCount >= maxRows) {
                            callGetSync()
                        }
                    }
                }
            }
        })


        swipeRefreshLayout.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                refreshItems()
            }
        })

        // The first page is requested with start 0 and an empty cid.
        callGetSync()


    }


    private fun reSendJson(value: Int = 0) {

        cid = value.toString()
        // start is left unchanged, so the new cid is requested from the current page index.
        wa.clearDataArray()
        callGetSync()

    }

    private fun refreshItems() {

        // Resets paging to the first page and empties the adapter before the new request.
        start = 0
        wa.clearDataArray()
        callGetSync()
        // The swipe indicator is cleared as soon as the request starts; the progress bar shown by
        // callGetSync stays until the answer arrives.
        onItemsLoadComplete()
    }

    private fun onItemsLoadComplete() {
        swipeRefreshLayout?.isRefreshing = false
    }

    private fun toggleProcessing(s: String) {
        if (s == "show") {
            progressBar?.visibility = View.VISIBLE
        } else {
            progressBar?.visibility = View.GONE
        }
    }

    /**
     * isLoadMore is set before the request starts, so the scroll listener cannot start a second
     * fetch while this one is running. It is cleared when a full page of maxRows items arrives,
     * or when no answer comes.
     */
    private fun callGetSync() {
        isLoadMore = true
        toggleProcessing("show")
        doAsync {
            val result = runLongTask()
            Log.e("result", result.toString())
            uiThread {
                // An empty response leaves the list unchanged and hides the progress bar.
                if (result.length > 0) {
                    updateList(result)
                } else {
                    toggleProcessing("hide")
                    isLoadMore = false
                    // The offline panel appears only when nothing has been loaded yet; if a later
                    // page fails, the items already loaded stay on screen.
                    if (start == 0 && wa.itemCount == 0) show_status(true, resources.getString(R.string.no_internet))
                }
            }
        }
    }

    private fun updateList(result: String) {
        Log.e("updateList", "updateList")
        toggleProcessing("hide")
        // The response is parsed as a JSON array into one string per item, which is appended to
        // the adapter.
        alist = JSArrayObject(result).getJSObject()
        wa.addDataArray(alist!!)
        // Only a full page advances start and reopens paging. A shorter page leaves isLoadMore
        // true, so scrolling fetches nothing more until refresh or reSendJson calls callGetSync
        // again.
        if (alist != null && alist!!.size == maxRows) {
            start++
            isLoadMore = false
        }
        // If the first page brings no items, the no-data panel is shown instead of the list.
        if (start == 0) {
            if (wa.getItemCount() == 0) {
                Log.e("nodata", "nodata")
                show_status(true, "ไม่พบข้อมูล")
                return
            }
        }
        show_status(false)
    }

    private fun runLongTask(): String {
        json = initSync()
        // Runs on the background thread started by doAsync; the JSON body is also kept in json.
        return HttpServiceCompetition(functionName, json).execute()
    }

    private fun initSync(): String {
        // Copies the current paging state into the shared GsonObject before serialising it.
        gsobj.start = start
        gsobj.rows = maxRows
        gsobj.cid = cid
        val j = gson.toJson(gsobj)
        return j
    }

    /**
     * Back closes an open drawer first; otherwise the activity handles it as usual.
     */
    override fun onBackPressed() {
        if (drawer_layout.isDrawerOpen(GravityCompat.START)) {
            drawer_layout.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    private fun Spinner.setOnItemSelectedListener(activity: WaterActivity) {
    }

    private fun dpToPx(dp: Int): Int {
        val displayMetrics = resources.displayMetrics
        // Example: 5dp at a display density of 2.0 gives 10 pixels, rounded to the nearest
        // integer.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), displayMetrics))
    }

}
