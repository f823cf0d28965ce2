/*
 * Starts an activity and, when the context is an Activity, uses fade_stay for both the entering
 * and the leaving animation in place of the default transition.
 */
package th.go.solnetix.app.library.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import th.go.solnetix.app.R

object CustomTransit {
    /** Starts the screen with the "stay" transition of the bottom bar. */
    fun startActivityStay(context: Context, intent: Intent) {
        context.startActivity(intent)
        if (context is Activity) {
            context.overridePendingTransition(R.anim.fade_stay, R.anim.fade_stay)
        }
    }
}
