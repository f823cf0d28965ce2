/*
 * Shows a comment form, checks it, and posts it to commentAdd as a CommentObject in JSON, along
 * with the uploadKey, tid and cmd given by the caller.
 */
package th.go.solnetix.app.library.utils

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.text.TextUtils
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.RatingBar
import android.widget.Toast
import com.google.gson.Gson
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.json.JSONObject
import th.go.solnetix.app.R
import th.go.solnetix.app.library.Object.CommentObject
import th.go.solnetix.app.library.service.HttpService

/** The form that adds a comment and a rating to the item under uploadKey (commentAdd). */
class DialogAddComment(private val activity: Activity, private val uploadKey: String, private val tid: String, private val cmd: String) : Dialog(activity) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requestWindowFeature has to come before setContentView, which would make it throw.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_add_comment)
        findViewById<Button>(R.id.btn_send).setOnClickListener { send() }
    }

    private fun send() {
        val co = CommentObject()
        co.name = findViewById<EditText>(R.id.text_name).text.toString()
        co.email = findViewById<EditText>(R.id.text_email).text.toString()
        co.subject = findViewById<EditText>(R.id.text_subject).text.toString()
        co.description = findViewById<EditText>(R.id.text_description).text.toString()
        // The rating is cut to a whole number, so 3.5 stars is sent as 3.
        co.rating = findViewById<RatingBar>(R.id.rating).rating.toInt()
        co.uploadKey = uploadKey
        co.tid = tid
        co.cmd = cmd
        // Only the name and the description are required; email and subject may be empty. This
        // check runs before any request is made.
        if (TextUtils.isEmpty(co.name) || TextUtils.isEmpty(co.description)) {
            Toast.makeText(activity, "กรุณากรอกชื่อและความคิดเห็น", Toast.LENGTH_SHORT).show()
            return
        }
        val httpService = HttpService("commentAdd", Gson().toJson(co))
        // The request blocks, so it runs in the background, and uiThread hands the result back to
        // the main thread, where the views can be touched.
        doAsync {
            val result = httpService.execute()
            uiThread {
                // Only a reply whose status is "success" closes the form. Any other reply,
                // including "" from a failed call, keeps the form open with the typed text for
                // another try.
                if (result.isNotEmpty() && JSONObject(result).optString("status") == "success") {
                    dismiss()
                } else {
                    Toast.makeText(activity, "ส่งความคิดเห็นไม่สำเร็จ", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
