/*
 * Builds the home screen from stored login data and three server lists. onCreate wires the drawer
 * toggle, fills the drawer header from the stored User, tints the home entry of the bottom bar and
 * subscribes to push topics. Only when online does it create the three adapters and the news pager
 * and start three separate background loads. Each load posts a GsonObject with start 0 and a fixed
 * row count. On the UI thread it either hands the JSON array to its adapter or hides its section
 * when the reply is empty or "[]". checkLogin re-reads User and rebuilds the options menu, so
 * onResume, logout and the header buttons always show the current login state.
 */
package th.go.solnetix.app

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.facebook.login.LoginManager
import com.google.android.material.navigation.NavigationView
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson

import de.hdodenhof.circleimageview.CircleImageView

import kotlinx.android.synthetic.main.activity_main.*

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import th.go.solnetix.app.library.Object.GsonObject
import th.go.solnetix.app.library.adapter.IconServiceAdapter
import th.go.solnetix.app.library.adapter.InformFrontAdapter
import th.go.solnetix.app.library.adapter.TravelBannerAdapter
import th.go.solnetix.app.library.module.CustomNavigation
import th.go.solnetix.app.library.module.CustomNavigationBottom
import th.go.solnetix.app.library.service.ConnectionServices
import th.go.solnetix.app.library.service.HttpService
import th.go.solnetix.app.library.service.HttpServiceCompetition
import th.go.solnetix.app.library.service.JSArrayObject
import th.go.solnetix.app.library.utils.User
import th.go.solnetix.app.main.LoginActivity
import th.go.solnetix.app.main.fragment.NewsFragment
import th.go.solnetix.app.main.fragment.NewsFragment2
import th.go.solnetix.app.notice.NoticeActivity

/**
 * Home screen: travel highlight banner, service icons, the latest public reports and the two news
 * tabs, and the notices on the toolbar. The extras "redirect", "updateUser" and "cmd" may arrive and
 * are not needed here.
 */
class MainActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {
    /**
     * Used only as the tag of the log line in loadInforms.
     */
    private val LOG = "MainActivity"
    private val iService = ConnectionServices()
    private val gson = Gson()
    /**
     * Assigned in checkLogin, which setupNavigationUser runs from onCreate, so setLogInNav and
     * logout always find it initialised.
     */
    private lateinit var user: User
    /**
     * The first drawer header view. It is set before setLoginButton, setLogOut and checkLogin read
     * it, so that order in setupNavigationUser must be kept.
     */
    private lateinit var header: View

    /**
     * Server function names and row counts for the three home sections. Each is requested once
     * from row 0, with no later paging.
     */
    private val bannerFunction = "travelHighlightList"
    private val iconFunction = "serviceList"
    private val informFunction = "informList"
    private val bannerRows = 5
    private val iconRows = 15
    private val informRows = 10

    /**
     * Created only in init, which runs only when checkInternet finds a connection. Offline, these
     * stay uninitialised and no load method is called.
     */
    private lateinit var bannerAdapter: TravelBannerAdapter
    private lateinit var iconAdapter: IconServiceAdapter
    private lateinit var informAdapter: InformFrontAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(toolbar)

        // The toggle links the drawer to the toolbar's navigation icon. syncState after
        // addDrawerListener makes the icon match the drawer's current open or closed state.
        val toggle = ActionBarDrawerToggle(this, drawer_layout, toolbar, R.string.navigation_drawer_open,
            R.string.navigation_drawer_close)
        drawer_layout.addDrawerListener(toggle)
        toggle.syncState()

        // Nothing in this activity calls checkInternet again. If it runs offline here, only the
        // status text shows until the activity is created anew.
        setupNavigationUser()
        setTintMenuBottom()
        subscribeTopics()
        checkInternet()
    }

    /** The settings' notification switch is on unless it was turned off, and its topics with it. */
    private fun subscribeTopics() {
        val prefs = getSharedPreferences(getString(R.string.setting_shared_preferences_key), Context.MODE_PRIVATE)
        // The default of true means that before the switch is ever saved, both topics are joined.
        if (prefs.getBoolean(getString(R.string.notify_on_off_key), true)) {
            FirebaseMessaging.getInstance().subscribeToTopic("newsList")
            FirebaseMessaging.getInstance().subscribeToTopic("notificationList")
        }
    }

    /** The notices entry shows the count stored at login when there are any. */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.notice, menu)
        // The stored count is text. An empty or non-numeric value becomes 0 and leaves the menu
        // title as inflated; "3" puts "(3)" after the title.
        val count = User(this).userCountNoti.toIntOrNull() ?: 0
        if (count > 0) {
            menu.findItem(R.id.action_notice).title = "แจ้งเตือน ($count)"
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_notice) {
            startActivity(Intent(this, NoticeActivity::class.java))
            return true
        }
        // Other items go to the framework's default handling.
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        // Returning from LoginActivity or a logout elsewhere refreshes the drawer header.
        checkLogin()
    }

    /**
     * Public, with a single View parameter: the form a layout's android:onClick attribute needs.
     * CustomNavigationBottom receives the id of the tapped view.
     */
    fun customClickBottom(v: View) {
        CustomNavigationBottom(this, v.id)
    }

    private fun setTintMenuBottom() {
        // Both the icon and the label of the home entry get btm_tint to mark the current screen.
        // MULTIPLY multiplies the icon's colours by that tint.
        findViewById<ImageView>(R.id.img_btm_nav_home).setColorFilter(ContextCompat.getColor(this, R.color.btm_tint), android.graphics.PorterDuff.Mode.MULTIPLY)
        findViewById<TextView>(R.id.text_btm_nav_home).setTextColor(resources.getColor(R.color.btm_tint))
    }

    /// navigationManage
    private fun setupNavigationUser() {
        nav_view.setNavigationItemSelectedListener(this)
        // A null tint list keeps the menu icons in their own colours instead of a shared tint.
        nav_view.itemIconTintList = null
        header = nav_view.getHeaderView(0)
        setLoginButton()
        setLogOut()
        checkLogin()
    }

    private fun setLoginButton() {
        // This only opens LoginActivity. The header changes after login because onResume runs
        // checkLogin on the way back.
        header.findViewById<Button>(R.id.login).setOnClickListener {
            val intent = Intent(this@MainActivity, LoginActivity::class.java)
            startActivity(intent)
        }
    }

    private fun setLogOut() {
        header.findViewById<TextView>(R.id.logout).setOnClickListener {
            val builder = AlertDialog.Builder(this@MainActivity)
            builder.setMessage("ยืนยันการออกจากระบบ?")
            // The logout itself happens only on the positive button; the negative button just
            // closes the dialog.
            builder.setPositiveButton("ยืนยัน") { _, _ ->
                logout()
                Toast.makeText(applicationContext, "ออกจากระบบแล้ว", Toast.LENGTH_SHORT).show()
            }
            builder.setNegativeButton("ยกเลิก") { dialog, _ ->
                dialog.dismiss()
            }
            builder.show()
        }
    }

    private fun checkLogin() {
        // A new User is built each time so that data saved or cleared elsewhere is read again.
        user = User(this)
        // This makes onCreateOptionsMenu run again, so the notice count follows the newly read
        // user.
        invalidateOptionsMenu()
        // Exactly one of the two header blocks is visible: not_login when logged out, loged_in
        // with avatar and name when logged in.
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
        // Glide loads the avatar URL, crops it to fill the circular view and keeps both the
        // original and the transformed image in its disk cache.
        Glide.with(this)
            .load(user.userAvatar)
            .centerCrop()
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(header.findViewById(R.id.avatar) as CircleImageView)
        header.findViewById<TextView>(R.id.fullname).text = user.userFullname
    }

    fun logout() {
        // Facebook logins also end the Facebook SDK session. Other login types only clear the
        // stored data.
        if (user.logInType == "fb") {
            LoginManager.getInstance().logOut()
        }
        user.clearUserData()
        // Running checkLogin after clearing swaps the header back to the login block and resets
        // the notice title.
        checkLogin()
    }

    /**
     * The status block and main_content replace each other; the text is set only when the status
     * is shown.
     */
    private fun show_status(is_show: Boolean, text: String = "") {
        if (is_show) {
            main_content.visibility = View.GONE
            show_status.visibility = View.VISIBLE
            text_status.text = text
        } else {
            main_content.visibility = View.VISIBLE
            show_status.visibility = View.GONE
        }
    }

    private fun checkInternet() {
        if (!iService.isInternetConnected(this)) {
            show_status(true, resources.getString(R.string.no_internet))
        } else {
            show_status(false)
            init()
        }
    }

    private fun init() {
        // Adapters are attached before the loads start, so every load callback finds its adapter
        // ready.
        bannerAdapter = TravelBannerAdapter(this)
        banner.adapter = bannerAdapter

        iconAdapter = IconServiceAdapter(this)
        // Four icons per grid row. The 15 requested rows fill three full grid rows and a fourth
        // with three icons.
        rv_icon.layoutManager = GridLayoutManager(this, 4)
        rv_icon.adapter = iconAdapter

        informAdapter = InformFrontAdapter(this)
        // A horizontal strip of report cards.
        rv_inform.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        rv_inform.adapter = informAdapter

        // The pager gets the activity's fragment manager; setupWithViewPager takes the tab labels
        // from getPageTitle.
        news_pager.adapter = NewsTabAdapter(supportFragmentManager)
        news_tabs.setupWithViewPager(news_pager)

        loadBanner()
        loadIcons()
        loadInforms()
    }

    private fun loadBanner() {
        val param = GsonObject()
        param.start = 0
        param.rows = bannerRows
        val service = HttpService(bannerFunction, gson.toJson(param))
        doAsync {
            val result = service.execute()
            uiThread {
                // An empty reply or the literal "[]" hides the whole banner. Any other reply is
                // read as a JSON array and handed to the adapter.
                if (result.length > 0 && result != "[]") {
                    bannerAdapter.addDataArray(JSArrayObject(result).jsObject)
                } else {
                    banner.visibility = View.GONE
                }
            }
        }
    }

    private fun loadIcons() {
        val param = GsonObject()
        param.start = 0
        param.rows = iconRows
        val service = HttpService(iconFunction, gson.toJson(param))
        doAsync {
            val result = service.execute()
            uiThread {
                // With no icons the grid is hidden entirely instead of left empty.
                if (result.length > 0 && result != "[]") {
                    iconAdapter.addDataArray(JSArrayObject(result).jsObject)
                } else {
                    rv_icon.visibility = View.GONE
                }
            }
        }
    }

    /**
     * front "1" asks for the public reports shown on the home screen rather than one user's list.
     */
    private fun loadInforms() {
        val param = GsonObject()
        param.start = 0
        param.rows = informRows
        param.front = "1"
        // Unlike the banner and icon loads, this request goes through HttpServiceCompetition.
        val service = HttpServiceCompetition(informFunction, gson.toJson(param))
        doAsync {
            val result = service.execute()
            Log.e(LOG, result)
            uiThread {
                if (result.length > 0 && result != "[]") {
                    informAdapter.addDataArray(JSArrayObject(result).jsObject)
                } else {
                    // The section title is hidden together with the list so no heading is left
                    // without content.
                    title_inform.visibility = View.GONE
                    rv_inform.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Tab 0 is the network news and tab 1 the deposited news.
     */
    inner class NewsTabAdapter(fm: FragmentManager) :
        FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        override fun getItem(position: Int): Fragment {
            // Any position other than 0 gives NewsFragment2. getCount limits positions to 0 and 1.
            return if (position == 0) NewsFragment() else NewsFragment2()
        }

        override fun getCount(): Int {
            return 2
        }

        override fun getPageTitle(position: Int): CharSequence {
            return if (position == 0) "ข่าวเครือข่าย" else "ข่าวฝากประชาสัมพันธ์"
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

    /**
     * The home screen stays on the back stack under the screen the drawer opens.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // CustomNavigation acts on the item id. Returning true marks the item as handled and
        // selected.
        CustomNavigation(this, item.itemId)
        drawer_layout.closeDrawer(GravityCompat.START)
        return true
    }
}
