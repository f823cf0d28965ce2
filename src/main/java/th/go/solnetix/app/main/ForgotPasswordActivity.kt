/*
 * Sends a password-recovery request for the name typed into the username field and reports the
 * server's answer. A click runs attemptSend, which checks the field and the connection on the main
 * thread. It then posts a JSON body holding only username through HttpServiceCompetition on a
 * background thread, and returns to the UI thread to read the reply.
 */
package th.go.solnetix.app.main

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

/**
 * Asks the server to send a new password for a phone number or user name. The reply carries
 * status and msg; msg is shown either way.
 */
class ForgotPasswordActivity : AppCompatActivity() {
    /**
     * Server function name handed to HttpServiceCompetition along with the JSON body.
     */
    private val functionName = "forgotPassword"
    private val iService = ConnectionServices()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forgot_password)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        findViewById<Button>(R.id.btn_submit).setOnClickListener { attemptSend() }
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    /**
     * Stops at the first failing check, so an empty field is reported before a missing connection,
     * and no request is made in either case.
     */
    private fun attemptSend() {
        val username = findViewById<EditText>(R.id.username)
        // Clears any error left from an earlier tap before validating again.
        username.error = null
        if (TextUtils.isEmpty(username.text.toString())) {
            username.error = getString(R.string.error_field_required)
            username.requestFocus()
            return
        }
        if (!iService.isInternetConnected(this)) {
            Toast.makeText(this, R.string.no_internet, Toast.LENGTH_LONG).show()
            return
        }

        val gsobj = GsonObject()
        gsobj.username = username.text.toString()
        val service = HttpServiceCompetition(functionName, Gson().toJson(gsobj))
        doAsync {
            val result = service.execute()
            uiThread {
                // An empty reply shows nothing and leaves the screen open. Otherwise the reply
                // must be a JSON object holding both msg and status, or the cast or get calls
                // throw on the UI thread.
                if (result.length > 0) {
                    val jo = JsonParser().parse(result) as JsonObject
                    Toast.makeText(this@ForgotPasswordActivity, jo.get("msg").asString, Toast.LENGTH_LONG).show()
                    if (jo.get("status").asString == "success") {
                        finish()
                    }
                }
            }
        }
    }
}
