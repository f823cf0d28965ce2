/*
 * Shows an admin list page for one payment category inside a WebView, chosen by the "menu" intent
 * extra. onCreate reads that extra, sets the title and checks connectivity; when online, init
 * builds an authentication URL that carries the user's token and redirects to the category's admin
 * list, installs a WebViewClient that routes every link, and loads the page. When offline, a
 * status panel with a retry button is shown instead. Links stay in the WebView only when their
 * host matches one of the app's base URLs, while documents, images and other hosts go to external
 * apps.
 */
package th.go.solnetix.app.tax

import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.drawerlayout.widget.DrawerLayout

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.facebook.login.LoginManager
import com.google.android.material.navigation.NavigationView
import com.google.gson.Gson

import de.hdodenhof.circleimageview.CircleImageView

import java.util.ArrayList

import th.go.solnetix.app.R
import th.go.solnetix.app.library.Object.GsonObject
import th.go.solnetix.app.library.helper.WebAppInterface
import th.go.solnetix.app.library.module.CustomNavigationBottom
import th.go.solnetix.app.library.service.BaseURL
import th.go.solnetix.app.library.service.ConnectionServices
import th.go.solnetix.app.library.utils.User

/**
 * Hosts the WebView, the offline status panel and a navigation drawer header whose login panels
 * follow the stored User state.
 */
class TaxAdminActivity : AppCompatActivity() {

    //-- setting layout
    private lateinit var header: View

    //-- service
    private val iService = ConnectionServices()

    private lateinit var alist: ArrayList<String>
    private var isLoadMore = false
    private var pastVisiblesItems = 0
    private var start = 0
    private var totalItemCount = 0
    private var visibleItemCount = 0

    private var maxRows = 10
    private var json = ""
    private var gsobj = GsonObject()
    private var gson = Gson()

    private lateinit var user: User
    private var menu = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tax_admin)
        // The first header view of the navigation drawer; checkLogin and setLogInNav look up their
        // login views inside it.
        header = findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)

        //-- Drawer
        findViewById<DrawerLayout>(R.id.drawer_layout).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)

        user = User(this)

        //-- get menu
        if(intent.extras != null){
            menu = intent.extras!!.getString("menu")!!
        }
        // Only "garbage" and "water" change the title; any other value, including the empty
        // default, leaves the layout's own title.
        if(menu == "garbage"){
            (findViewById<TextView>(R.id.title_list)).text = "ข้อมูลชำระค่าขยะ"
        }else if(menu == "water"){
            (findViewById<TextView>(R.id.title_list)).text = "ข้อมูลชำระค่าน้ำประปา"
        }

        (findViewById<Button>(R.id.retry)).setOnClickListener {
            // Retry runs the same check as startup, so a failed retry shows the status panel again
            // with the no-internet text.
            checkInternet()
        }

        checkInternetAlert()
    }

    /*===================================================================== Login =====================================================================*/
    private fun checkLogin(){
        user = User(this)
        // Exactly one of the two header panels is visible after this branch, so the drawer never
        // shows both the logged-in and logged-out views.
        if(user.logInState){
            //login
            header.findViewById<LinearLayout>(R.id.not_login).visibility = View.GONE
            header.findViewById<LinearLayout>(R.id.loged_in).visibility = View.VISIBLE
            setLogInNav()

        } else {
            //not login
            header.findViewById<LinearLayout>(R.id.not_login).visibility = View.VISIBLE
            header.findViewById<LinearLayout>(R.id.loged_in).visibility = View.GONE
        }
    }

    private fun setLogInNav(){
        // Fills the logged-in header with the stored avatar, cropped and cached on disk by Glide,
        // next to the user's full name.
        Glide.with(this).load(user.userAvatar).centerCrop().diskCacheStrategy( DiskCacheStrategy.ALL).into(header.findViewById<CircleImageView>(R.id.avatar))
        header.findViewById<TextView>(R.id.fullname).text = user.userFullname
    }

    fun logout(){
        // The Facebook SDK session is ended only for accounts whose logInType is "fb"; the locally
        // stored user data is cleared for every login type.
        if(user.logInType == "fb") {
            LoginManager.getInstance().logOut()
        }
        user.clearUserData()
        // Re-reading the login state right after clearing switches the header back to the
        // not-logged-in panel.
        checkLogin()
    }

    fun customClickBottom(v : View){
        // Passes only the clicked view's id to CustomNavigationBottom.
        CustomNavigationBottom(this, v.id)
    }
    /*===================================================================== Login =====================================================================*/

    /*===================================================================== WebView Init =====================================================================*/
    private fun checkInternetAlert() {
        if (iService.isInternetConnected(this)) {
            init()
        } else {
            val no_internet = resources.getString(R.string.no_internet)
            show_status(true, no_internet)
        }
    }

    private fun checkInternet() {
        if (iService.isInternetConnected(this)) {
            init()
        } else {
            // When the connection is still down, this shows the status panel with the no-internet
            // text.
            checkInternetAlert()
        }
    }

    /**
     * With isShow false the text argument is ignored and the panel is only hidden; the previous
     * text stays in the TextView.
     */
    private fun show_status(isShow:Boolean, txt:String = ""){
        if(isShow){
            findViewById<LinearLayout>(R.id.show_status).visibility = View.VISIBLE
            findViewById<TextView>(R.id.text_status).text = txt
        }else {
            findViewById<LinearLayout>(R.id.show_status).visibility = View.GONE
        }
    }

    @SuppressLint("JavascriptInterface")
    private fun init(){
        show_status(false)

        var astxURL = ""
        // Only the redirect path differs by menu: garbage/listAdmin, water/listAdmin, or
        // tax_request/listAdmin for any other value, including an empty menu.
        if(menu == "garbage"){
            astxURL = "${BaseURL().appURL}authentication?authen_token=${user.userAuthenToken}&redirect=${BaseURL().baseurl}garbage/listAdmin"
        }else if(menu == "water"){
            astxURL = "${BaseURL().appURL}authentication?authen_token=${user.userAuthenToken}&redirect=${BaseURL().baseurl}water/listAdmin"
        }else {
            astxURL = "${BaseURL().appURL}authentication?authen_token=${user.userAuthenToken}&redirect=${BaseURL().baseurl}tax_request/listAdmin"
        }

        // The token is masked so it never reaches the log
        Log.e("wit url", astxURL.replace(Regex("authen_token=[^&]*"), "authen_token=***"))

        findViewById<WebView>(R.id.webView).webViewClient = object : WebViewClient() {

            override fun shouldOverrideUrlLoading(
                view: WebView,
                url: String
            ): Boolean {
                Log.e("url tax admin", url)

                // The check runs on the whole URL string, so a link ending in ".pdf" is handed to
                // an external viewer through ACTION_VIEW, and a missing handler is only logged.
                if (url.endsWith(".pdf") || url.endsWith(".png") || url.endsWith(".jpg") || url.endsWith(".docx") || url.endsWith(".doc")) {
                    // Documents and images are opened outside the WebView
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                        try { startActivity(this) } catch (e: ActivityNotFoundException) { Log.e("url tax admin", "no activity for $url") }
                    }
                } else if (isAppUrl(url)) {
                    // App URLs are loaded explicitly here because returning true below stops the
                    // WebView from loading any URL by itself.
                    findViewById<WebView>(R.id.webView).loadUrl(url)
                } else {
                    // Pages outside the app's own hosts are opened outside the WebView
                    try {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    } catch (e: ActivityNotFoundException) {
                        Log.e("url tax admin", "no activity for $url")
                    }
                }

                // Always true, so every link the page tries to follow takes one of the three
                // branches above.
                return true
            }

            override fun onPageFinished(view: WebView, url: String) {
                view.evaluateJavascript("loggedInData",
                    ValueCallback<String> { })
            }
        }

        findViewById<WebView>(R.id.webView).loadUrl(astxURL)
        findViewById<WebView>(R.id.webView).settings.javaScriptEnabled = true
        // The page's scripts can reach WebAppInterface through the JavaScript name "android".
        findViewById<WebView>(R.id.webView).addJavascriptInterface(
            WebAppInterface(this),
            "android"
        )
    }

    /**
     * Returns true only for http or https URLs whose host matches, ignoring case, the host of
     * appURL or baseurl. For example, a "mailto:" link fails the scheme check, while an "HTTPS"
     * link is lowercased and passes it.
     */
    private fun isAppUrl(url: String): Boolean {
        val uri = Uri.parse(url)
        val scheme = uri.scheme?.lowercase() ?: return false
        if (scheme != "http" && scheme != "https") return false
        val host = uri.host ?: return false
        return listOf("${BaseURL().appURL}", "${BaseURL().baseurl}").any {
            Uri.parse(it).host.equals(host, ignoreCase = true)
        }
    }

    override fun onBackPressed() {
        // Back is handed to the page's gotoBack script; super is not called, so the activity does
        // not finish here.
        findViewById<WebView>(R.id.webView).loadUrl("javascript:gotoBack();")
    }

    private lateinit var loadingDialog: ProgressDialog
    private fun toggleProcessing(state: String) {
    }

    private fun showProgress(boo:Boolean) {
        // loadingDialog is lateinit, so setupProgress must run first, or this throws
        // UninitializedPropertyAccessException.
        if(boo){loadingDialog.show()} else{loadingDialog.dismiss()}
    }

    private fun setupProgress() {
        loadingDialog = ProgressDialog(this)
        // The dialog is indeterminate and cannot be dismissed by the user, so only
        // showProgress(false) closes it.
        loadingDialog.setCancelable(false)
        loadingDialog.setMessage("กรุณารอสักครู่... ")
        loadingDialog.isIndeterminate=true
    }
    /*===================================================================== WebView Init =====================================================================*/
}
