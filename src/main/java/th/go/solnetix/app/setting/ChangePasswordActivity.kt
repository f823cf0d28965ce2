/*
 * The submit button runs attemptChange, which checks the three fields in order and stops at the
 * first error, marking that field and focusing it. Only when all checks pass and a connection
 * exists does it build the request from the stored user id and the field texts. The request is
 * sent on a background thread. The reply's msg is shown as a toast, and only a success status
 * closes the screen.
 */
package th.go.solnetix.app.setting

import android.os.Bundle
import android.text.TextUtils
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import th.go.solnetix.app.R
import th.go.solnetix.app.library.Object.GsonObject
import th.go.solnetix.app.library.service.ConnectionServices
import th.go.solnetix.app.library.service.HttpServiceCompetition
import th.go.solnetix.app.library.utils.User

/**
 * Changes the logged-in user's password: changePassword gets the uid, the current password and
 * the new one twice, and replies with status and msg.
 */
class ChangePasswordActivity : AppCompatActivity() {
    private val functionName = "changePassword"
    private val iService = ConnectionServices()
    /**
     * Read in onCreate; it supplies the uid sent with the request.
     */
    private lateinit var user: User

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_password)
        user = User(this)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        findViewById<Button>(R.id.btn_submit).setOnClickListener { attemptChange() }
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    private fun attemptChange() {
        val current = findViewById<EditText>(R.id.current_password)
        val newPass = findViewById<EditText>(R.id.new_password)
        val confirm = findViewById<EditText>(R.id.confirm_password)
        // Errors from an earlier attempt are cleared, so only the current failure is marked.
        current.error = null
        newPass.error = null
        confirm.error = null

        if (TextUtils.isEmpty(current.text.toString())) {
            current.error = getString(R.string.error_field_required)
            current.requestFocus()
            return
        }
        // The new password needs at least 6 characters. For example, 5 characters sets the error
        // and 6 pass.
        if (newPass.text.toString().length < 6) {
            newPass.error = getString(R.string.error_invalid_password)
            newPass.requestFocus()
            return
        }
        // This is an exact string comparison, so a difference in case or a trailing space fails.
        if (newPass.text.toString() != confirm.text.toString()) {
            confirm.error = getString(R.string.error_password_not_match)
            confirm.requestFocus()
            return
        }
        // Checked after the field rules, so input errors show even when offline.
        if (!iService.isInternetConnected(this)) {
            Toast.makeText(this, R.string.no_internet, Toast.LENGTH_LONG).show()
            return
        }

        val gsobj = GsonObject()
        gsobj.uid = user.userId
        gsobj.current_password = current.text.toString()
        gsobj.new_password = newPass.text.toString()
        gsobj.confirm_password = confirm.text.toString()
        // The JSON body holds the uid and the three password fields.
        val service = HttpServiceCompetition(functionName, Gson().toJson(gsobj))
        doAsync {
            val result = service.execute()
            uiThread {
                // An empty reply shows nothing and keeps the screen open. A non-empty reply is
                // cast to a JSON object and is read for msg and status.
                if (result.length > 0) {
                    val jo = JsonParser().parse(result) as JsonObject
                    Toast.makeText(this@ChangePasswordActivity, jo.get("msg").asString, Toast.LENGTH_LONG).show()
                    // Any other status leaves the fields as typed, so the user can try again.
                    if (jo.get("status").asString == "success") {
                        finish()
                    }
                }
            }
        }
    }
}
