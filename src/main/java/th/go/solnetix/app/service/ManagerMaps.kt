package th.go.solnetix.app.service

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView

import androidx.fragment.app.Fragment

import th.go.solnetix.app.R
import th.go.solnetix.app.library.service.BaseURL
import th.go.solnetix.app.library.service.CustomWebViewClient

/**
 * The map page of the pager, which shows the server's "inform/showMap" page in a WebView with
 * JavaScript on. It repeats the graph page's steps with a different path: it inflates the view in
 * onCreateView, failing without a context, then configures and loads the web view in
 * onViewCreated.
 */
class ManagerMaps : Fragment() {
    private var mContext: Context? = null
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,savedInstanceState: Bundle?): View? {
        var views: View = inflater.inflate(R.layout.webview_layout,container ,false)
        // Fails fast with NullPointerException when the fragment is not attached to a context.
        if (getContext() == null) {
            throw  NullPointerException();
        }
        mContext = getContext();
        return views

    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val maps = BaseURL().baseurl + "inform/showMap?secret_key=YOUR_SECRET_KEY"
        // Settings and the web view client must be in place before loadUrl, or the first load
        // would run without scripts or outside CustomWebViewClient.
        val webSettings = requireView().findViewById<WebView>(R.id.web).settings
        webSettings.javaScriptEnabled = true
        requireView().findViewById<WebView>(R.id.web).webViewClient = CustomWebViewClient()
        requireView().findViewById<WebView>(R.id.web).loadUrl(maps)

    }
}
