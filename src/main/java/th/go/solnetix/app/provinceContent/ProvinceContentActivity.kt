/*
 * Shows province content in a WebView with two tabs that load different pages from the app's base
 * URL, and keeps a navigation drawer header that reflects the login state. onCreate inflates the
 * layout, stores the drawer's header view, locks the drawer closed and checks connectivity. Only
 * when a connection is found does init load the default "general" page and attach the tab click
 * listeners. Each tab click records tab, recolors both tab labels, switches functionName and
 * reloads the WebView. checkLogin and logout use header and user, which are set in onCreate, so
 * they must run after it.
 */
package th.go.solnetix.app.provinceContent

import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.LinearLayoutManager

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.facebook.login.LoginManager
import com.google.android.material.navigation.NavigationView
import com.google.gson.Gson

import de.hdodenhof.circleimageview.CircleImageView

import java.util.ArrayList

import th.go.solnetix.app.R
import th.go.solnetix.app.library.Object.GsonObject
import th.go.solnetix.app.library.adapter.InformAdapter
import th.go.solnetix.app.library.module.CustomNavigationBottom
import th.go.solnetix.app.library.service.BaseURL
import th.go.solnetix.app.library.service.ConnectionServices
import th.go.solnetix.app.library.utils.User

class ProvinceContentActivity : AppCompatActivity() {
    /**
     * The drawer's first header view, set in onCreate; both login layouts and the avatar are
     * looked up inside it.
     */
    private lateinit var header: View
    private lateinit var user: User
    private val iService = ConnectionServices()
    private var wa: InformAdapter? = null
    private var lm: LinearLayoutManager? = null
    private var alist: ArrayList<String>? = null
    private var visibleItemCount: Int = 0
    private var totalItemCount: Int = 0
    private var pastVisiblesItems: Int = 0
    private var isLoadMore = false
    private var start = 0
    private var maxRows = 10
    /**
     * Path segment appended to BaseURL().appURL: "general" for the first tab and "history_office"
     * for the second, so tab 2 loads appURL + "history_office".
     */
    private var functionName = "general"
    /**
     * Holds "1" or "2" after a tab click and stays empty until one happens.
     */
    var tab = ""

    private var json = ""
    private var gsobj = GsonObject()
    private var gson = Gson()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_province_content)
        header = findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)

        // Locked closed, so a swipe cannot open the drawer.
        findViewById<DrawerLayout>(R.id.drawer_layout).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)

        user = User(this)

        // The WebView content and the tab listeners are set up only through this check.
        checkInternetAlert()
    }

    fun customClickBottom(v: View) {
        CustomNavigationBottom(this,v.id)
    }


    /**
     * prepare check is login or not
     */
    private fun checkLogin() {
        // Recreated so the login state is read again, for example after logout has called
        // clearUserData.
        user = User(this)

        // Exactly one of the two header layouts is visible for either state.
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
     * case is login it will be display user data
     */
    private fun setLogInNav() {
        Log.e("userAvatar", user.userAvatar)

        // Loads the avatar into the circular view, caching it on disk with DiskCacheStrategy.ALL.
        Glide.with(this)
            .load(user.userAvatar)
            .centerCrop()
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(header.findViewById<CircleImageView>(R.id.avatar))

        header.findViewById<TextView>(R.id.fullname).text = user.userFullname
    }

    /**
     * clear user data in user class for logout
     */
    fun logout() {

        // A Facebook login is also ended in the Facebook SDK; other login types only clear the
        // local user data.
        if (user.logInType == "fb") {
            LoginManager.getInstance().logOut()
        }

        user.clearUserData()
        // Redraws the header, which now shows the not_login layout.
        checkLogin()
    }


    /**
     * check internet with services and alert it if internet is gone
     */
    private fun checkInternetAlert() {
        // When offline, the status banner shows the no_internet text and init is not called, so
        // the WebView stays empty and the tabs get no listeners.
        if (!iService.isInternetConnected(this)) {
            var txt1 = this.resources.getString(R.string.no_internet)
            show_status(true, txt1)
        } else {
            init()
        }
    }

    /**
     * check internet with services and load the content when connected
     */
    private fun checkInternet() {
        if (!iService.isInternetConnected(this)) {
            // Checks connectivity again inside checkInternetAlert, which then shows the banner.
            checkInternetAlert()
        } else {
            init()
        }

    }

    /**
     * for set status bar to true or false and also set message text for status bar
     * @param is_show
     * @param txt
     */
    private fun show_status(is_show: Boolean, txt: String = "") {
        // Hiding only changes visibility; the earlier message stays in text_status.
        if (is_show) {
            findViewById<LinearLayout>(R.id.show_status).visibility = View.VISIBLE
            findViewById<TextView>(R.id.text_status).text = txt

        } else {
            findViewById<LinearLayout>(R.id.show_status).visibility = View.GONE
        }
    }

    /**
     * load the web content and set up the tab buttons
     */
    private fun init() {

        // JavaScript is enabled before loadUrl, so the page's scripts can run on the first load.
        findViewById<WebView>(R.id.webView).settings.javaScriptEnabled = true
        findViewById<WebView>(R.id.webView).loadUrl(BaseURL().appURL + functionName)
        findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE

        // The first tab shows the "general" page.
        findViewById<TextView>(R.id.content1).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {

                findViewById<WebView>(R.id.webView).visibility = View.GONE
                findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.VISIBLE

                tab = "1"
                // The selected tab gets btm_tint and the other gets btm_border, so only the active
                // tab is highlighted.
                findViewById<TextView>(R.id.content1).setBackgroundColor(resources.getColor(R.color.btm_tint))
                findViewById<TextView>(R.id.content2).setBackgroundColor(resources.getColor(R.color.btm_border))
                Log.e("Tab",tab)

                functionName = "general"
                findViewById<WebView>(R.id.webView).settings.javaScriptEnabled = true
                findViewById<WebView>(R.id.webView).loadUrl(BaseURL().appURL + functionName)

                findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
                findViewById<WebView>(R.id.webView).visibility = View.VISIBLE
            }
        })

        // The second tab shows the "history_office" page, mirroring the first tab's steps.
        findViewById<TextView>(R.id.content2).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {

                findViewById<WebView>(R.id.webView).visibility = View.GONE
                findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.VISIBLE

                tab = "2"
                findViewById<TextView>(R.id.content2).setBackgroundColor(resources.getColor(R.color.btm_tint))
                findViewById<TextView>(R.id.content1).setBackgroundColor(resources.getColor(R.color.btm_border))
                Log.e("Tab",tab)

                functionName = "history_office"
                findViewById<WebView>(R.id.webView).settings.javaScriptEnabled = true
                findViewById<WebView>(R.id.webView).loadUrl(BaseURL().appURL + functionName)

                findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
                findViewById<WebView>(R.id.webView).visibility = View.VISIBLE
            }
        })

    }

    override fun onBackPressed() {

        // Back closes an open drawer first; only when it is closed does the default handling run.
        if (findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(GravityCompat.START)) {
            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }


}
