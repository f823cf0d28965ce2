/*
 * Shows a web page inside a WebView, built from the app base URL plus a function name that
 * defaults to "information_ios_preview" and is replaced by the launching intent's "menu" extra.
 * onCreate locks the drawer, picks the name and title, then checks connectivity. When offline the
 * status panel shows the no_internet text; when online init configures the WebView and loads the
 * page. Links tapped inside the page keep loading in the same WebView.
 */
package th.go.solnetix.app.aboutus

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout

import com.google.android.material.navigation.NavigationView

import kotlinx.android.synthetic.main.activity_info.*

import th.go.solnetix.app.R
import th.go.solnetix.app.library.module.CustomNavigation
import th.go.solnetix.app.library.module.CustomNavigationBottom
import th.go.solnetix.app.library.service.BaseURL
import th.go.solnetix.app.library.service.ConnectionServices
import th.go.solnetix.app.library.utils.User

class InfoActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {
    var functionName = "information_ios_preview"
    private val iService = ConnectionServices()
    private lateinit var header: View
    private lateinit var user: User


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_info)

        drawer_layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)

        if (intent.extras != null) {
            // If extras exist but hold no "menu" key, getString gives null and toString() turns it
            // into the text "null", which is then used as the path.
            functionName = intent.extras!!.getString("menu").toString()
        }

        // Only this name changes the header title; every other name keeps the layout's title.
        if(functionName == "contentPrivacyPolicy"){
            title_news.text = "นโยบายความเป็นส่วนตัว"
        }

        checkInternet()

    }

    fun customClickBottom(v: View){
        CustomNavigationBottom(this,v.id)
    }

    /**
     * The text is set only when showing, so hiding leaves the last message in place.
     */
    private fun show_status(is_show: Boolean, text: String = "") {
        if (is_show) {
            show_status.visibility = View.VISIBLE
            text_status.text = text
        } else {
            show_status.visibility = View.GONE
        }
    }

    /**
     * Offline shows the status text and stops; there is no retry, so the page stays unloaded until
     * the activity is recreated.
     */
    private fun checkInternetAlert() {
        if (iService != null) {
            if (!iService.isInternetConnected(this)) {
                val noInternet = resources.getString(R.string.no_internet)
                show_status(true, noInternet)
            } else {
                init()
            }
        } else {
            init()
        }
    }

    /**
     * The offline branch hands off to checkInternetAlert, which checks again, so in every path
     * init runs only on a connected check.
     */
    private fun checkInternet() {
        if (iService != null) {
            if (!iService.isInternetConnected(this)) {
                checkInternetAlert()
            } else {
                init()
            }
        } else {
            init()
        }
    }

    private fun init(){
        webView.settings.javaScriptEnabled = true
        // Loading the URL itself and returning true keeps each followed link inside this WebView.
        webView.webViewClient = object: WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                webView.loadUrl(url)
                return true
            }
        }
        webView.loadUrl(BaseURL().appURL+functionName)
    }

    override fun onBackPressed() {
        if (drawer_layout.isDrawerOpen(GravityCompat.START)) {
            drawer_layout.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {

        CustomNavigation(this,item.itemId)

        // This class's simple name is never "MainActivity", so the activity always finishes after
        // navigating.
        if (this::class.java.simpleName != "MainActivity") {
            finish()
        }

        drawer_layout.closeDrawer(GravityCompat.START)
        return true
    }
}
