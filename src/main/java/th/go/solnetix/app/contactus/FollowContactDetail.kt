/*
 * Shows one reply text taken from the intent, or a fixed waiting message in its place; bottom-bar
 * taps go to CustomNavigationBottom.
 */
package th.go.solnetix.app.contactus

import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import kotlinx.android.synthetic.main.activity_follow_contact_detail.*

import th.go.solnetix.app.R
import th.go.solnetix.app.library.module.CustomNavigationBottom

/**
 * Shows the staff's reply to one of the user's contact-us messages. FollowComplainList starts it
 * from FollowContactusActivity with the reply text in the "reply" extra; an empty reply means the
 * message has not been answered yet.
 */
class FollowContactDetail : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_follow_contact_detail)

        // A missing extra is treated as an empty reply and so also shows the waiting message.
        val replyText = intent.getStringExtra("reply") ?: ""
        reply.text = if (replyText != "") replyText else "ยังไม่มีการตอบกลับจากเจ้าหน้าที่"
    }

    fun customClickBottom(v: View) {
        CustomNavigationBottom(this, v.id)
    }
}
