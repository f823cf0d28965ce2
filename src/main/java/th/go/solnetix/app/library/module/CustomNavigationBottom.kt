/*
 * Performs the bottom navigation bar's action for a tapped id, all during construction, and needs
 * an Activity context because most branches cast it. Branches that open a screen skip the launch
 * when the current activity already has the target's simple class name. They fade with fade_stay
 * and finish the current activity unless it is MainActivity, so MainActivity stays beneath the
 * other screens. Safety depends on the login state from User, near-me depends on location
 * permission, and Q&A shows a bottom sheet instead of a screen.
 */
package th.go.solnetix.app.library.module

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import th.go.solnetix.app.MainActivity
import th.go.solnetix.app.MenuAllActivity
import th.go.solnetix.app.R
import th.go.solnetix.app.citizenService.ServiceBottomView
import th.go.solnetix.app.library.utils.User
import th.go.solnetix.app.main.LoginActivity
import th.go.solnetix.app.safety.SafetyListActivity
import th.go.solnetix.app.service.ServiceCenterActivity

class CustomNavigationBottom(context: Context,id:Int) {

    /**
     * Declared above init, so it is already built when the when block reads logInState; property
     * initializers and init blocks run in declaration order.
     */
    private val user = User(context)
    private var bottomSheetDialog: ServiceBottomView? = null

    init {
        when (id) {
            R.id.btm_nav_home -> {
                val intent = Intent(context, MainActivity::class.java)
                context.startActivity(intent)
                (context as Activity).overridePendingTransition(R.anim.fade_stay, R.anim.fade_stay)
                // The cast just above smart-casts context to Activity, which is why finish
                // compiles; home finishes even MainActivity itself.
                context.finish()
            }
            R.id.btm_nav_menu -> {
                // Comparing simple names treats any same-named class in another package as the
                // same screen.
                if(context::class.java.simpleName != MenuAllActivity::class.java.simpleName) {
                    val intent = Intent(context, MenuAllActivity::class.java)
                    context.startActivity(intent)
                    (context as Activity).overridePendingTransition(R.anim.fade_stay, R.anim.fade_stay)
                    if(context::class.java.simpleName != MainActivity::class.java.simpleName){
                        context.finish()
                    }
                }
            }
            R.id.btm_nav_near -> {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                    // Request code 100 returns the result to the activity's
                    // onRequestPermissionsResult. This branch does not open ServiceCenterActivity,
                    // so a later tap with permission granted does.
                    ActivityCompat.requestPermissions(
                        (context as Activity),
                        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                        100
                    )
                } else {
                    if (context::class.java.simpleName != ServiceCenterActivity::class.java.simpleName) {
                        val intent = Intent(context, ServiceCenterActivity::class.java)
                        context.startActivity(intent)
                        (context as Activity).overridePendingTransition(R.anim.fade_stay, R.anim.fade_stay)
                        if(context::class.java.simpleName != MainActivity::class.java.simpleName){
                            context.finish()
                        }
                    }
                }
            }
            R.id.btm_nav_qa -> {
                // A new sheet is built on each tap and reset before showing; the field keeps only
                // the last one, for this short-lived instance.
                bottomSheetDialog = ServiceBottomView(context)
                bottomSheetDialog!!.resetDefault()
                bottomSheetDialog!!.show()
                bottomSheetDialog!!.show_quicklink("show")
            }
            R.id.btm_nav_safety -> {
                if(user.logInState) {
                    if(context::class.java.simpleName != SafetyListActivity::class.java.simpleName) {
                        val intent = Intent(context, SafetyListActivity::class.java)
                        context.startActivity(intent)
                        (context as Activity).overridePendingTransition(R.anim.fade_stay, R.anim.fade_stay)
                        if(context::class.java.simpleName != MainActivity::class.java.simpleName){
                            context.finish()
                        }
                    }
                } else {
                    if (context::class.java.simpleName != LoginActivity::class.java.simpleName) {
                        val intent = Intent(context, LoginActivity::class.java)
                        // Passes the wanted screen's name to LoginActivity under the redirect key.
                        intent.putExtra("redirect", "SafetyListActivity")
                        context.startActivity(intent)
                        (context as Activity).overridePendingTransition(R.anim.fade_stay, R.anim.fade_stay)
                        if (context::class.java.simpleName != MainActivity::class.java.simpleName) {
                            context.finish()
                        }
                    }
                }
            }
        }
    }
}
