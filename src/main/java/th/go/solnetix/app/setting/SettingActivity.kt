/*
 * Runs the settings screen: it locks the navigation drawer, checks connectivity and then either
 * shows a status panel or wires up the profile, password, logout and notification-switch controls.
 * The notification switch stores its state in private shared preferences and subscribes to or
 * unsubscribes from two Firebase Messaging topics to match. A paged list path builds a JSON
 * request from the paging counters and the signed-in user, runs it on a background thread and
 * appends the parsed rows to the adapter on the UI thread. The drawer header shows either a
 * signed-out panel or the user's avatar and name, and is rebuilt after logout.
 */
package th.go.solnetix.app.setting

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.facebook.login.LoginManager
import com.google.android.material.navigation.NavigationView
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson

import de.hdodenhof.circleimageview.CircleImageView

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import th.go.solnetix.app.R
import th.go.solnetix.app.library.Object.GsonObject
import th.go.solnetix.app.library.adapter.InformAdapter
import th.go.solnetix.app.library.module.CustomNavigationBottom
import th.go.solnetix.app.library.service.ConnectionServices
import th.go.solnetix.app.library.service.HttpServiceCompetition
import th.go.solnetix.app.library.service.JSArrayObject
import th.go.solnetix.app.library.utils.CustomDialog
import th.go.solnetix.app.library.utils.User

/**
 * The fields start and maxRows form the paging cursor that initSync sends and updateList advances,
 * and isLoadMore marks whether further loading is held back.
 */
class SettingActivity : AppCompatActivity() {
    private val iService = ConnectionServices()
    private var lm: LinearLayoutManager? = null
    /**
     * Receives the parsed rows; refreshItems and updateList both use it, so it must be assigned
     * before either of them runs.
     */
    private lateinit var wa: InformAdapter

    /**
     * Page size sent as rows; a reply with exactly this many rows is taken to mean another page
     * may follow.
     */
    private var maxRows: Int = 10
    /**
     * Page index, not a row offset: updateList adds one per full page and refreshItems resets it
     * to 0.
     */
    private var start: Int = 0
    /**
     * Service function name passed to HttpServiceCompetition with every request.
     */
    private val functionName: String = "informList"
    /**
     * Keeps the last request body built by initSync.
     */
    private var json: String = ""
    /**
     * Reused for every request, so its fields carry over between calls unless reassigned.
     */
    private val gsobj = GsonObject()
    private val gson = Gson()
    /**
     * Rows of the most recent reply, as parsed by JSArrayObject.
     */
    private var alist: ArrayList<String>? = null

    private var visibleItemCount: Int = 0
        private  var totalItemCount: Int = 0
        private  var pastVisiblesItems: Int = 0
    /**
     * Set when a request starts; it is cleared by a full page or an empty reply, while a short
     * page leaves it set.
     */
    private  var isLoadMore:Boolean = false

    private lateinit var user : User

    /**
     * Private preferences file named by a string resource; it holds the notification switch state.
     */
    private lateinit var mSharedPref:SharedPreferences

    /**
     * Header view of the navigation drawer, looked up once in onCreate and read by checkLogin and
     * setLogInNav.
     */
    private lateinit var header: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)
        header = findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)


        // Locked closed so the drawer cannot be swiped open on this screen.
        val drawer = findViewById(R.id.drawer_layout) as DrawerLayout
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)

        user = User(this)


        mSharedPref = getSharedPreferences(getString(R.string.setting_shared_preferences_key), Context.MODE_PRIVATE)


        // Connectivity decides whether the controls are wired at all: when offline, init is
        // skipped and only the status panel shows.
        checkInternetAlert()
        setTintMenuBottom()


    }

    // The name is read again on each return, so a profile edit shows at once.
    override fun onResume() {
        super.onResume()
        val text_name = findViewById(R.id.text_name) as TextView
        text_name.text = User(this).userFullname
    }

    /**
     * Hands the tapped view's id to CustomNavigationBottom, which acts on it.
     */
    fun customClickBottom(v: View) {
        CustomNavigationBottom(this, v.id)
    }

    private fun checkLogin(){
        user = User(this)
        // logInState is compared with true, so a null state is treated as signed out and shows the
        // not_login panel.
        if (user.logInState == true){
            val notLogin = header.findViewById(R.id.not_login) as LinearLayout?
            notLogin!!.setVisibility(View.GONE)
            val logedIn = header.findViewById(R.id.loged_in) as LinearLayout?
            logedIn!!.setVisibility(View.VISIBLE)
            setLogInNav()
        }else{
            val notLogin = header.findViewById(R.id.not_login) as LinearLayout?
            notLogin!!.setVisibility(View.VISIBLE)
            val logedIn = header.findViewById(R.id.loged_in) as LinearLayout?
            logedIn!!.setVisibility(View.GONE)
        }
    }

    private fun setLogInNav(){
        Log.e("userAvatar",user.userAvatar)
        // Glide loads the avatar, center-crops it and caches both the source and the transformed
        // image on disk.
        Glide.with(this)
                .load(user.userAvatar)
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(header.findViewById(R.id.avatar) as CircleImageView)
        val fullname = header.findViewById(R.id.fullname) as TextView?
        fullname!!.text = user.userFullname
    }

    fun logout(){
        // Facebook sessions are closed through LoginManager first; any other login type only has
        // its stored data cleared.
        if(user.logInType == "fb"){
            LoginManager.getInstance().logOut()
        }
        user.clearUserData()
        // Rebuilds the header from a fresh User read after the stored data is cleared.
        checkLogin()
    }

    /**
     * When offline, the list area is swapped for the no_internet message; when online, init wires
     * the controls.
     */
    private fun checkInternetAlert() {
        if (null != iService && !iService.isInternetConnected(this)) {
            val message = resources.getString(R.string.no_internet)
            show_status(true, message)
        } else {
            init()

        }
    }

    private fun checkInternet() {
        // When offline it defers to checkInternetAlert, which checks connectivity again before
        // showing the message.
        if (null != iService && !iService.isInternetConnected(this)) {
            checkInternetAlert()
        } else {
            init()
        }

    }

    /**
     * With is_show true, the swipe-refresh area is hidden and the status panel shows the text;
     * with false, the swipe area returns, the panel hides and the text is ignored.
     */
    private  fun show_status(is_show: Boolean, text: String =""){
        if (is_show){
            val swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout) as SwipeRefreshLayout

            swipeRefreshLayout!!.setVisibility(View.GONE)
            val show_status = findViewById(R.id.show_status) as LinearLayout

            show_status!!.visibility =View.VISIBLE
            val text_status = findViewById(R.id.text_status) as TextView
            text_status!!.text =text
        }else{
            val swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout) as SwipeRefreshLayout

            swipeRefreshLayout!!.setVisibility(View.VISIBLE)
            val show_status = findViewById(R.id.show_status) as LinearLayout
            show_status!!.visibility =View.GONE
        }
    }

    private fun init() {

        user = User(this)
        (findViewById(R.id.list_logout) as LinearLayout).setOnClickListener {CustomDialog().dialogLogout(this)}

        (findViewById(R.id.edit_profile) as TextView).setOnClickListener {
            startActivity(Intent(this@SettingActivity, EditProfileActivity::class.java))
        }

        (findViewById(R.id.change_pass) as LinearLayout).setOnClickListener {
            startActivity(Intent(this@SettingActivity, ChangePasswordActivity::class.java))
        }

        // Defaults to true, so notifications count as on until the user turns them off.
        val notify_on_off = mSharedPref.getBoolean(getString(R.string.notify_on_off_key),true)

        (findViewById(R.id.notify_switch) as Switch).isChecked = notify_on_off
        (findViewById(R.id.notify_switch) as Switch).setOnCheckedChangeListener { buttonView, isChecked ->
            if(isChecked){
                val mSharedPrefEdit: SharedPreferences.Editor = mSharedPref.edit()
                mSharedPrefEdit.putBoolean(getString(R.string.notify_on_off_key), true)
                // commit writes synchronously on the UI thread and returns whether it succeeded;
                // the result is not used.
                mSharedPrefEdit.commit()

                // Both topics are subscribed together, and the off branch drops both, so the
                // switch controls them as one.
                FirebaseMessaging.getInstance().subscribeToTopic("newsList")
                FirebaseMessaging.getInstance().subscribeToTopic("notificationList")
            }else{
                val mSharedPrefEdit: SharedPreferences.Editor = mSharedPref.edit()
                mSharedPrefEdit.putBoolean(getString(R.string.notify_on_off_key), false)
                mSharedPrefEdit.commit()

                FirebaseMessaging.getInstance().unsubscribeFromTopic("newsList")
                FirebaseMessaging.getInstance().unsubscribeFromTopic("notificationList")
            }
        }


    }



    private fun refreshItems() {
        // Restarts paging at the first page and empties the adapter before fetching.
        start = 0
        wa.clearDataArray()
        callGetSync()
        // Runs right after the fetch starts, not when it ends, because callGetSync returns before
        // its background task completes.
        onItemsLoadComplete()
    }

    /*
     * START : Function Refresh
     */

    private fun onItemsLoadComplete() {
        val swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout) as SwipeRefreshLayout?

        if (swipeRefreshLayout != null)
            swipeRefreshLayout.setRefreshing(false)
    }

    private fun toggleProcessing(state: String) {
        // Any value other than "show" hides the bar, so "hide" works only by convention.
        when (state) {
            "show" -> {
                val progressBar1 = findViewById(R.id.progressBar) as ProgressBar?
                if (progressBar1 != null) {
                    progressBar1.visibility = View.VISIBLE
                }
            }
            else -> {
                val progressBar1 = findViewById(R.id.progressBar) as ProgressBar?
                if (progressBar1 != null) {
                    progressBar1.visibility = View.GONE
                }
            }
        }
    }

    private fun callGetSync() {
        // Set before the request starts; updateList or the empty-reply branch below may clear it.
        isLoadMore = true
        toggleProcessing("show")
        doAsync {
            // runLongTask blocks on the HTTP call, so it runs inside doAsync instead of on the UI
            // thread.
            val result = runLongTask()

            Log.e("result", result.toString())
            uiThread {
                // Only a non-empty reply reaches updateList; without one the progress bar is
                // hidden here.
                if(result.length > 0){
                    updateList(result)
                } else {
                    toggleProcessing("hide")
                    isLoadMore = false
                }
            }
        }
    }

    fun updateList(result: String) {
        Log.e("updateList", "updateList")

        toggleProcessing("hide")

        alist = JSArrayObject(result).getJSObject()
        wa.addDataArray(alist!!)


        // Example with maxRows 10: a 10-row reply moves start from 0 to 1 and allows another load,
        // while a 7-row reply leaves start and isLoadMore unchanged, which ends paging.
        if (alist!!.size == maxRows) {
            start++
            isLoadMore = false
        }

        // Checked only while still on the first page; if the first page was full, start is already
        // 1 and the empty message is skipped.
        if(start == 0){
            if (wa!!.itemCount == 0) {
                show_status(true,"ไม่พบข้อมูล")
            }
        }
    }

    fun runLongTask(): String {
        // Called on the background thread from callGetSync; the request body is also kept in the
        // json field.
        json = initSync()

        return HttpServiceCompetition(functionName, json).execute()
    }

    /*
     * START : Connect Function Service
     */

    private fun initSync(): String {
        // start and rows are copied from the paging fields at call time.
        gsobj.start = start
        gsobj.rows = maxRows




        var admin_menu = intent.getStringExtra("admin_menu")
        // Signed-in users get their uid in the request unless the launching intent carries
        // admin_menu with the value admin_menu; in that case uid keeps whatever gsobj already
        // held.
        if(user.logInState == true){
            if(admin_menu == "admin_menu" && admin_menu != null){
                Log.e("You Can Pass","okokok")
            }else{
                gsobj.uid = user.userId
            }

        }



        val json = gson.toJson(gsobj)
        return json
    }

    override fun onBackPressed() {
        val drawer = findViewById(R.id.drawer_layout) as DrawerLayout
        // Back closes an open drawer first and leaves the screen only when the drawer is already
        // closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }


    /*
     * convert dp to px
     */
    private fun dpToPx(dp: Int): Int {
        val r = resources
        // applyDimension multiplies by the screen density; for example, 8 dp at density 2.0 gives
        // 16.0, which rounds to 16 px.
        val px = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), r.displayMetrics))
        return px
    }

    private fun setTintMenuBottom() {

    }




}
