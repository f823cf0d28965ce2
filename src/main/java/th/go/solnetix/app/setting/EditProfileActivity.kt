/*
 * onCreate fills the three fields from the stored user, and the submit button runs attemptSave.
 * Name and phone must not be empty, while the e-mail is sent as typed without a check. After a
 * connection check, the values go with the user id to the server on a background thread. The
 * reply's msg is shown, and on success updateUser writes the new values into User before the
 * screen closes.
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
 * Edits the logged-in user's name, phone and e-mail. editProfile replies with status and msg; on
 * success the stored user gets the new values.
 */
class EditProfileActivity : AppCompatActivity() {
    private val functionName = "editProfile"
    private val iService = ConnectionServices()
    private lateinit var user: User

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_profile)
        user = User(this)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        findViewById<EditText>(R.id.edit_name).setText(user.userFullname)
        findViewById<EditText>(R.id.edit_tel).setText(user.userPhone)
        findViewById<EditText>(R.id.edit_email).setText(user.userEmail)

        findViewById<Button>(R.id.btn_submit).setOnClickListener { attemptSave() }
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    private fun attemptSave() {
        val name = findViewById<EditText>(R.id.edit_name)
        val tel = findViewById<EditText>(R.id.edit_tel)
        val email = findViewById<EditText>(R.id.edit_email)
        name.error = null
        // The e-mail field has no error to clear, since it is never validated.
        tel.error = null

        // The checks stop at the first empty field, so only one error shows at a time.
        if (TextUtils.isEmpty(name.text.toString())) {
            name.error = getString(R.string.error_field_required)
            name.requestFocus()
            return
        }
        if (TextUtils.isEmpty(tel.text.toString())) {
            tel.error = getString(R.string.error_field_required)
            tel.requestFocus()
            return
        }
        // Being offline is reported only after the field checks pass.
        if (!iService.isInternetConnected(this)) {
            Toast.makeText(this, R.string.no_internet, Toast.LENGTH_LONG).show()
            return
        }

        val gsobj = GsonObject()
        gsobj.uid = user.userId
        gsobj.edit_name = name.text.toString()
        gsobj.edit_tel = tel.text.toString()
        // The e-mail may be empty; it is sent as it is.
        gsobj.email = email.text.toString()
        val service = HttpServiceCompetition(functionName, Gson().toJson(gsobj))
        doAsync {
            val result = service.execute()
            uiThread {
                if (result.length > 0) {
                    val jo = JsonParser().parse(result) as JsonObject
                    Toast.makeText(this@EditProfileActivity, jo.get("msg").asString, Toast.LENGTH_LONG).show()
                    if (jo.get("status").asString == "success") {
                        // Runs before finish, so User already holds the new values when the screen
                        // closes.
                        updateUser(gsobj)
                        finish()
                    }
                }
            }
        }
    }

    /**
     * Stores the new name, phone and e-mail; the other values the app reads stay as they were.
     */
    private fun updateUser(gsobj: GsonObject) {
        // Each value not edited is passed back from user's own getters in its place in the login
        // call. The nine empty strings fill the positions between the phone and userClass.
        user.login(user.logInType, user.userId, gsobj.edit_name, user.userAvatar, gsobj.email, gsobj.edit_tel,
            "", "", "", "", "", "", "", "", "", user.userClass, user.userAuthenToken, user.userCitizenID)
    }
}
