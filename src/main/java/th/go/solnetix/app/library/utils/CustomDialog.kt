/*
 * Builds two alert dialogs on an Activity: a logout confirmation that ends the session and
 * restarts MainActivity, and a plain not-found notice with one button that closes it.
 */
package th.go.solnetix.app.library.utils

import android.app.Activity
import android.content.Intent
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.facebook.login.LoginManager
import th.go.solnetix.app.MainActivity

class CustomDialog {

    /** Asks before logging out; then forgets the user and goes home. */
    fun dialogLogout(activity: Activity) {
        val alertDialogBuilder = AlertDialog.Builder(activity)
        alertDialogBuilder.setMessage("ยืนยันการออกจากระบบ?")
        alertDialogBuilder.setPositiveButton("ยืนยัน") { _, _ ->
            val user = User(activity)
            // The login type has to be read before clearUserData removes it. A Facebook login is
            // also closed in the Facebook SDK.
            if (user.getLogInType() == "fb") {
                LoginManager.getInstance().logOut()
            }
            user.clearUserData()
            Toast.makeText(activity.applicationContext, "ออกจากระบบแล้ว", Toast.LENGTH_SHORT).show()
            // MainActivity is started before finish, so the app has a screen to show once this one
            // closes.
            activity.startActivity(Intent(activity, MainActivity::class.java))
            activity.finish()
        }
        alertDialogBuilder.setNegativeButton("ยกเลิก") { dialog, _ ->
            dialog.dismiss()
        }
        alertDialogBuilder.show()
    }

    fun dialogNotFound(activity: Activity) {
        val alertDialogBuilder = AlertDialog.Builder(activity)
        alertDialogBuilder.setMessage("ไม่พบข้อมูล")
        alertDialogBuilder.setPositiveButton("ตกลง") { dialog, _ ->
            dialog.dismiss()
        }
        alertDialogBuilder.show()
    }
}
