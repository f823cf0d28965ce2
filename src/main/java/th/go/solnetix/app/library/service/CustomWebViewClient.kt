/*
 * Loads every tapped URL in the same WebView. Returning true tells the WebView that the load has
 * already been handled.
 */
package th.go.solnetix.app.library.service

import android.webkit.WebView
import android.webkit.WebViewClient

/** Keeps the links of a page inside its WebView. */
class CustomWebViewClient : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        view.loadUrl(url)
        return true
    }
}
