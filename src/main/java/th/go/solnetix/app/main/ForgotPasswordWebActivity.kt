/*
 * Opens the server's password-recovery web page inside the app instead of a native form. onCreate
 * checks the connection once. Offline, the status panel shows the no-internet text and nothing
 * loads. Online, the WebView gets JavaScript turned on and CustomWebViewClient, then loads the app
 * base URL with functionName appended.
 */
package th.go.solnetix.app.main

import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import th.go.solnetix.app.R
import th.go.solnetix.app.library.service.BaseURL
import th.go.solnetix.app.library.service.ConnectionServices
import th.go.solnetix.app.library.service.CustomWebViewClient

/**
 * The site's own forgotten-password page in a WebView; links stay inside it.
 */
class ForgotPasswordWebActivity : AppCompatActivity() {
    private val functionName = "forgotPassword"
    private val iService = ConnectionServices()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forgot_password_web)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Checked only once, so reconnecting later does not load the page until the screen is
        // opened again.
        if (!iService.isInternetConnected(this)) {
            findViewById<View>(R.id.show_status).visibility = View.VISIBLE
            findViewById<TextView>(R.id.text_status).text = resources.getString(R.string.no_internet)
        } else {
            val webView = findViewById<WebView>(R.id.webView)
            webView.settings.javaScriptEnabled = true
            webView.webViewClient = CustomWebViewClient()
            // No separator is added between appURL and functionName; the URL is a plain
            // concatenation.
            webView.loadUrl(BaseURL().appURL + functionName)
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
