/*
 * Reports whether the active network is connected. With no active network, activeNetworkInfo is
 * null and the answer is false.
 */
package th.go.solnetix.app.library.service

import android.content.Context
import android.net.ConnectivityManager

class ConnectionServices {
    fun isInternetConnected(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return cm.activeNetworkInfo?.isConnected == true
    }
}
