/*
 * Shows a web page inside a WebView, framed by a navigation drawer whose header switches between a
 * signed-out panel and a signed-in panel with avatar and name. onCreate inflates the layout, grabs
 * the drawer header, locks the drawer closed and builds the User, then calls checkInternetAlert,
 * which runs init only when a connection is reported. init sets up the WebView and loads urlTab1.
 * logout clears the stored user and calls checkLogin to redraw the header from the fresh User
 * state. header is lateinit and set in onCreate, so checkLogin, setLogInNav and logout must not
 * run before onCreate.
 */
package th.go.solnetix.app.ceo

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.LinearLayoutManager

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.facebook.login.LoginManager
import com.google.gson.Gson

import de.hdodenhof.circleimageview.CircleImageView

import java.util.ArrayList

import kotlinx.android.synthetic.main.activity_graph_detail.*

import th.go.solnetix.app.R
import th.go.solnetix.app.library.Object.GsonObject
import th.go.solnetix.app.library.adapter.InformAdapter
import th.go.solnetix.app.library.module.CustomNavigationBottom
import th.go.solnetix.app.library.service.BaseURL
import th.go.solnetix.app.library.service.ConnectionServices
import th.go.solnetix.app.library.utils.User

class GraphDetailActivity : AppCompatActivity() {
    private lateinit var user: User
    private lateinit var header: View

    private val iService = ConnectionServices()

    private var functionName = "general"
    var tab = ""

    private var json = ""
    private var gsobj = GsonObject()
    private var gson = Gson()
    /**
     * Built once at construction from BaseURL().baseurl; init loads this as the first page.
     */
    private var urlTab1 = BaseURL().baseurl + "inform/searchList?secret_key=YOUR_SECRET_KEY"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_graph_detail)
        header = nav_view.getHeaderView(0)
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)

        user = User(this)

        checkInternetAlert()
    }

    /**
     * The public method with a single View parameter fits the shape that layout onClick attributes
     * call; the clicked view's id is what CustomNavigationBottom receives.
     */
    fun customClickBottom(v: View) {
        CustomNavigationBottom(this@GraphDetailActivity, v.id)
    }

    private fun checkLogin() {
        // User is rebuilt here so that logInState reflects data cleared or saved since onCreate,
        // not the copy made then.
        user = User(this)
        when (user.logInState) {
            true -> {
                header.findViewById<LinearLayout>(R.id.not_login).visibility = View.GONE
                header.findViewById<LinearLayout>(R.id.loged_in).visibility = View.VISIBLE
                setLogInNav()
            }
            false -> {
                header.findViewById<LinearLayout>(R.id.not_login).visibility = View.VISIBLE
                header.findViewById<LinearLayout>(R.id.loged_in).visibility = View.GONE
            }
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
        // Only the "fb" login type also signs out of the Facebook SDK; every type then has its
        // stored user data cleared.
        when (user.logInType) {
            "fb" -> {
                LoginManager.getInstance().logOut()
            }
        }
        user.clearUserData()
        // Redraws the header, which now shows the not_login panel because the cleared user reports
        // logged out.
        checkLogin()
    }

    /**
     * When offline this does nothing, so the WebView stays empty until init is reached some other
     * way.
     */
    private fun checkInternetAlert() {
        if (iService.isInternetConnected(this)) {
            init()
        }
    }

    private fun checkInternet() {
        when (iService.isInternetConnected(this)) {
            true -> {
                init()
            }
            false -> {
                // Re-checks the connection once and loads only if it is now up; there is no retry
                // beyond that.
                checkInternetAlert()
            }
        }
    }

    private fun show_status(is_show: Boolean, status: String = "") {
    }

    private fun init() {
        val settings = webView.settings
        settings.javaScriptEnabled = true

        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                Log.e("urlurlurl", url)
                // Documents and images are handed to an external viewer, everything else stays in the WebView
                if (url.endsWith(".pdf") || url.endsWith(".png") || url.endsWith(".jpg") || url.endsWith(".docx") || url.endsWith(".doc")) {
                    // If no installed app handles ACTION_VIEW for this URL, the link is only logged.
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    try { startActivity(intent) } catch (e: ActivityNotFoundException) { Log.e("urlurlurl", "no activity for $url") }
                } else {
                    webView.loadUrl(url)
                }
                // Returning true for every URL stops the WebView's own navigation. Pages reach the
                // view only through the loadUrl call above. Suffix matching is exact and
                // case-sensitive, so "a/report.pdf" opens externally while "a/report.PDF" or
                // "a/report.pdf?x=1" loads in the WebView.
                return true
            }
        }

        webView.loadUrl(urlTab1)
    }

    override fun onBackPressed() {
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        // The drawer is closed first, so Back only leaves the activity when the drawer is already
        // shut.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    /**
     * The adapter and layout manager stay null until assigned, so any use must null-check them.
     */
    private var wa: InformAdapter? = null
    private var lm: LinearLayoutManager? = null

    private var alist: ArrayList<String>? = null

    private var visibleItemCount: Int = 0
    private var totalItemCount: Int = 0
    private var pastVisiblesItems: Int = 0

    private var isLoadMore = false
    private var start = 0
    private var maxRows = 10

}
