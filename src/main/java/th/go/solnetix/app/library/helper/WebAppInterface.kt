/*
 * Exposes navigation methods to a WebView's JavaScript, and each one builds an Intent from
 * mContext and starts an activity. Only methods marked @JavascriptInterface are callable from page
 * script, and they run on a WebView background thread rather than the main thread.
 */
package th.go.solnetix.app.library.helper

import android.content.Context
import android.content.Intent
import android.util.Log
import android.webkit.JavascriptInterface

import th.go.solnetix.app.MainActivity
import th.go.solnetix.app.pet.PetActivity

/** Instantiate the interface and set the context  */
class WebAppInterface(internal var mContext: Context) {

    @JavascriptInterface
    fun gotoMain() {
        Log.e("helloworld", "fasfasfasf")
        val intent = Intent(mContext, MainActivity::class.java)
        mContext.startActivity(intent)
    }

    @JavascriptInterface
    fun gotoList() {
        val intent = Intent(mContext, PetActivity::class.java)
        intent.putExtra("sort_by", "")
        mContext.startActivity(intent)
    }

    @JavascriptInterface
    fun gotoMainAndUpdateUser() {
        Log.e("helloworld", "fasfasfasf")
        val intent = Intent(mContext, MainActivity::class.java)
        // The updateUser extra set to "1" is all that separates this from gotoMain.
        intent.putExtra("updateUser", "1")
        mContext.startActivity(intent)
    }
}
