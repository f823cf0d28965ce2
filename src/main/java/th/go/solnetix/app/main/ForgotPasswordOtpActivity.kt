/*
 * Walks a phone owner through three server calls in a fixed order: setOtp, then checkOtp, then
 * resetPassword. sendOtp stores the phone in telephone and opens the code dialog once setOtp
 * answers with any non-empty reply. A code that checkOtp accepts is kept in otp, and the phone
 * panel is swapped for the password panel. resetPassword then sends telephone, otp and both
 * password entries together, so it relies on the earlier steps having set those fields. Every call
 * runs on a background thread through doAsync and handles its reply on the UI thread.
 */
package th.go.solnetix.app.main

import android.content.DialogInterface
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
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
 * Resets a password by SMS: setOtp sends a code to the phone, checkOtp confirms it, and
 * resetPassword stores the new password for that phone.
 */
class ForgotPasswordOtpActivity : AppCompatActivity() {
    private val iService = ConnectionServices()
    private val gson = Gson()
    /**
     * Set by sendOtp and reused by the check and reset requests, so all three name the same phone.
     */
    private var telephone = ""
    /**
     * Empty until checkOtp succeeds; resetPassword sends whatever it holds.
     */
    private var otp = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forgot_password_otp)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        findViewById<Button>(R.id.btn_send_otp).setOnClickListener { sendOtp() }
        findViewById<Button>(R.id.btn_submit).setOnClickListener { resetPassword() }
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    /**
     * Validates the phone field, then posts it to setOtp. The reply's content is not read: any
     * non-empty reply opens the dialog, and an empty one does nothing.
     */
    private fun sendOtp() {
        val phone = findViewById<EditText>(R.id.text_phone)
        phone.error = null
        if (TextUtils.isEmpty(phone.text.toString())) {
            phone.error = getString(R.string.error_field_required)
            phone.requestFocus()
            return
        }
        if (!iService.isInternetConnected(this)) {
            Toast.makeText(this, R.string.no_internet, Toast.LENGTH_LONG).show()
            return
        }
        telephone = phone.text.toString()
        val gsobj = GsonObject()
        gsobj.telephone = telephone
        val service = HttpServiceCompetition("setOtp", gson.toJson(gsobj))
        doAsync {
            val result = service.execute()
            uiThread {
                if (result.length > 0) {
                    dialogOTP()
                }
            }
        }
    }

    private fun dialogOTP() {
        val builder = AlertDialog.Builder(this)
        // Inflated with no parent, since the dialog provides its own container.
        val dialogView = layoutInflater.inflate(R.layout.dialog_otp, null)
        val otpEditText = dialogView.findViewById<EditText>(R.id.otpEditText)
        builder.setView(dialogView)
        builder.setTitle("ระบุรหัส OTP ที่ได้รับจาก SMS")
        builder.setNegativeButton(android.R.string.cancel) { _, _ -> }
        builder.setPositiveButton(android.R.string.ok) { _, _ -> }
        val dialog = builder.create()
        // getButton returns the button only after show, so the positive listener can only be
        // replaced after this call.
        dialog.show()

        // The dialog stays open until the code is accepted.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
            val code = otpEditText.text.toString()
            // An empty code is rejected locally without a request, and the dialog stays up.
            if (TextUtils.isEmpty(code)) {
                Toast.makeText(this, "กรุณายืนยัน OTP", Toast.LENGTH_LONG).show()
            } else {
                val gsobj = GsonObject()
                gsobj.otp = code
                gsobj.telephone = telephone
                val service = HttpServiceCompetition("checkOtp", gson.toJson(gsobj))
                doAsync {
                    val result = service.execute()
                    uiThread {
                        if (result.length > 0) {
                            val jo = JsonParser().parse(result) as JsonObject
                            // Only a success stores the code and switches the panels; any other
                            // status shows msg and keeps the dialog open for another try.
                            if (jo.get("status").asString == "success") {
                                otp = code
                                dialog.dismiss()
                                findViewById<LinearLayout>(R.id.show_phone).visibility = View.GONE
                                findViewById<LinearLayout>(R.id.show_password).visibility = View.VISIBLE
                            } else {
                                Toast.makeText(this@ForgotPasswordOtpActivity, jo.get("msg").asString, Toast.LENGTH_LONG).show()
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Requires at least 6 characters and an exact match with the second field. For example "abc12"
     * fails the length check before the two fields are compared.
     */
    private fun resetPassword() {
        val password = findViewById<EditText>(R.id.text_password)
        val passwordAgain = findViewById<EditText>(R.id.text_password_again)
        password.error = null
        passwordAgain.error = null
        val pass = password.text.toString()
        if (pass.length < 6) {
            password.error = getString(R.string.error_invalid_password)
            password.requestFocus()
            return
        }
        if (pass != passwordAgain.text.toString()) {
            passwordAgain.error = getString(R.string.error_password_not_match)
            passwordAgain.requestFocus()
            return
        }

        // The phone and verified code from the earlier steps go with both password entries in one
        // body.
        val gsobj = GsonObject()
        gsobj.telephone = telephone
        gsobj.otp = otp
        gsobj.new_password = pass
        gsobj.confirm_password = passwordAgain.text.toString()
        val service = HttpServiceCompetition("resetPassword", gson.toJson(gsobj))
        doAsync {
            val result = service.execute()
            uiThread {
                // An empty reply changes nothing; otherwise msg is shown, and the screen closes
                // only on status "success".
                if (result.length > 0) {
                    val jo = JsonParser().parse(result) as JsonObject
                    Toast.makeText(this@ForgotPasswordOtpActivity, jo.get("msg").asString, Toast.LENGTH_LONG).show()
                    if (jo.get("status").asString == "success") {
                        finish()
                    }
                }
            }
        }
    }
}
