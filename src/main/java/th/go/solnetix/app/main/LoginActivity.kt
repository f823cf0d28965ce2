/*
 * Signs a user in to the app's backend with a username and password, and starts a Facebook sign-in
 * that hands the profile on to registration. On a password login, attemptLogin checks the fields
 * and shows a blocking dialog. checkUser and callGetSync then run runLongTask on a background
 * thread, where initSync builds the JSON and HttpServiceCompetition posts it. Back on the UI
 * thread, authen_login reads the status; on success, update_user stores the profile in User,
 * subscribes to push topics and registers the push token before gotoMain runs. The request object
 * and the json and userId fields are shared across calls and overwritten on each one. Both
 * onCreate and onResume call checkIsLogedIn, so a user who is already logged in is sent on at
 * once.
 */
package th.go.solnetix.app.main

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.facebook.AccessToken
import com.facebook.AccessTokenTracker
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.Profile
import com.facebook.ProfileTracker
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson

import java.util.Arrays

import kotlinx.android.synthetic.main.activity_login.*

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.json.JSONException
import org.json.JSONObject

import th.go.solnetix.app.MainActivity
import th.go.solnetix.app.R
import th.go.solnetix.app.complain.ComplainActivity
import th.go.solnetix.app.contactus.FollowContactusActivity
import th.go.solnetix.app.follow.FollowActivity
import th.go.solnetix.app.library.Object.GsonObject
import th.go.solnetix.app.library.service.HttpService
import th.go.solnetix.app.library.service.HttpServiceCompetition
import th.go.solnetix.app.library.utils.User
import th.go.solnetix.app.notice.NoticeActivity
import th.go.solnetix.app.pet.PetActivity
import th.go.solnetix.app.safety.SafetyListActivity
import th.go.solnetix.app.setting.SettingActivity
import th.go.solnetix.app.tax.TaxLoginActivity

class LoginActivity : AppCompatActivity() {

    // FB
    private var accessToken: AccessToken? = null
    private var accessTokenTracker: AccessTokenTracker? = null
    private var profileTracker: ProfileTracker? = null
    private var fb_profile: Profile? = null
    /**
     * Stays null until the Facebook button is first pressed, which is why onActivityResult reaches
     * it with a safe call.
     */
    private var callbackManager: CallbackManager? = null


    private val LOG = LoginActivity::class.java.simpleName
    /**
     * The backend function name sent with every login request through HttpServiceCompetition.
     */
    private val fn_name = "userLogin"
    /**
     * The screen key gotoMain matches against; an empty string leads to MainActivity.
     */
    private var redirect = ""
    private var position = 0
    /**
     * One request object reused for every login attempt. initSync assigns only the fields for the
     * current type, so values set by an earlier call stay in it.
     */
    private val gsobj = GsonObject()
    private val gson = Gson()
    /**
     * Holds the last JSON body built; runLongTask and setToken both overwrite it.
     */
    private var json = ""
    /**
     * Assigned in update_user and read later by setToken on a background thread.
     */
    private var userId = ""
    private lateinit var user: User
    private lateinit var progress: ProgressDialog



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        if(intent.extras != null){
            redirect = intent.extras!!.getString("redirect")!!
        }

        user = User(this)
        // user must be assigned before this check, because checkIsLogedIn reads it and may call
        // finish before the rest of onCreate matters.
        checkIsLogedIn()

        // Builds the dialog that the lateinit progress field needs before showProgress is first
        // called.
        setup_progress()

        login.setOnClickListener {
            attemptLogin()
        }

        btnLoginFacebook.setOnClickListener {
            iniFacebook()
        }

        forgot_pass_login.setOnClickListener {
            val i = Intent(this@LoginActivity, ForgotPasswordOtpActivity::class.java)
            startActivity(i)
        }

        regist_new.setOnClickListener {
            val i = Intent(this@LoginActivity, RegistActivity::class.java)
            startActivity(i)
        }


    }

    /**
     * Each press creates a new CallbackManager, registers the callback on it and starts the login.
     * The result comes back through onActivityResult, which hands it to this manager.
     */
    private fun iniFacebook() {

        callbackManager = CallbackManager.Factory.create()

        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email"))
        LoginManager.getInstance().registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
            override fun onSuccess(loginResult: LoginResult) {
                // On success, asks the Graph API for the user's own profile and passes it to
                // RegistActivity with type "fb", rather than signing in to the backend here.
                val request = GraphRequest.newMeRequest(
                        loginResult.accessToken
                ) { `object`, response ->
                    if (!response.toString().isNullOrEmpty()) {
                        Log.e("responsetoString", response.toString())
                        val facebookId = `object`.getString("id")
                        val fullname = `object`.getString("name")
                        // Email is read only when the response has it, so fb_email falls back to
                        // "" otherwise.
                        val fb_email = if (`object`.has("email")) {
                            `object`.getString("email")
                        } else {
                            ""
                        }
                        val avatar = `object`.getJSONObject("picture").getJSONObject("data").getString("url")

                        val i = Intent(this@LoginActivity, RegistActivity::class.java)
                        i.putExtra("type", "fb")
                        i.putExtra("id", facebookId)
                        i.putExtra("name", fullname)
                        i.putExtra("email", fb_email)
                        i.putExtra("avatar", avatar)
                        startActivity(i)
                    } // end if

                }

                val parameters = Bundle()
                // picture.type(large) makes the response hold a nested picture.data.url, which is
                // read above for the avatar.
                parameters.putString("fields", "id,name,email,picture.type(large)")
                request.parameters = parameters
                request.executeAsync()
            }

            override fun onCancel() {
                Toast.makeText(this@LoginActivity, "Login Cancel", Toast.LENGTH_LONG).show()
            }

            override fun onError(error: FacebookException) {
                Toast.makeText(this@LoginActivity, error.message, Toast.LENGTH_LONG).show()
            }
        })
    }

    /**
     * The Facebook result arrives here; without this hand-off to callbackManager, none of the
     * FacebookCallback methods would run.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        callbackManager?.onActivityResult(requestCode, resultCode, data)
    }

    private fun gotoForgotPassword() {
        startActivity(Intent(this, ForgotPasswordActivity::class.java))
    }

    /**
     * Runs the check again whenever this screen returns to the front, so a login state set
     * elsewhere forwards the user at once.
     */
    override fun onResume() {
        super.onResume()
        checkIsLogedIn()
    }

    private fun checkIsLogedIn() {
        if (user.logInState) {
            gotoMain()
        }
    }

    /**
     * The dialog can't be cancelled by the user and shows no progress value; only
     * showProgress(false) closes it.
     */
    private fun setup_progress() {
        progress = ProgressDialog(this)
        progress.setCancelable(false)
        progress.setTitle("\u0e01\u0e33\u0e25\u0e31\u0e07\u0e40\u0e02\u0e49\u0e32\u0e2a\u0e39\u0e48\u0e23\u0e30\u0e1a\u0e1a")
        progress.setMessage("\u0e01\u0e23\u0e38\u0e13\u0e32\u0e23\u0e2d\u0e2a\u0e31\u0e01\u0e04\u0e23\u0e39\u0e48... ")
        progress.isIndeterminate = true
    }

    private fun showProgress(boo: Boolean) {
        if (boo) {
            progress.show()
        } else {
            progress.dismiss()
        }
    }

    /**
     * An empty or unknown redirect opens MainActivity.
     */
    private fun gotoMain() {
        // Matches redirect exactly. Four keys all open TaxLoginActivity and differ only in the
        // "menu" extra: for example, "WaterLoginActivity" opens TaxLoginActivity with menu
        // "water".
        val i: Intent

        if(redirect.equals("FollowActivity"))   i = Intent(this, FollowActivity::class.java)
        else if(redirect.equals("FollowContactusActivity"))   i = Intent(this, FollowContactusActivity::class.java)
        else if(redirect.equals("SettingActivity"))   i = Intent(this, SettingActivity::class.java)
        else if(redirect.equals("NoticeActivity"))   i = Intent(this, NoticeActivity::class.java)
        else if(redirect.equals("SafetyListActivity"))   i = Intent(this, SafetyListActivity::class.java)
        else if(redirect.equals("TaxLoginActivity"))   {
            i = Intent(this, TaxLoginActivity::class.java)
            i.putExtra("menu", "tax")
        }
        else if(redirect.equals("GarbageLoginActivity"))  {
            i = Intent(this, TaxLoginActivity::class.java)
            i.putExtra("menu", "garbage")
        }
        else if(redirect.equals("WaterLoginActivity"))  {
            i = Intent(this, TaxLoginActivity::class.java)
            i.putExtra("menu", "water")
        }
        else if(redirect.equals("PetLoginActivity"))  {
            i = Intent(this, TaxLoginActivity::class.java)
            i.putExtra("menu", "pet")
        }
        else if(redirect.equals("PetActivity"))  {
            i = Intent(this, PetActivity::class.java)
            // Passes this screen's own sort_by extra on, or "" when there is none.
            i.putExtra("sort_by", intent.getStringExtra("sort_by") ?: "")
        }
        else if(redirect.equals("ComplainActivity"))   i = Intent(this, ComplainActivity::class.java)
        else i = Intent(this, MainActivity::class.java)


        startActivity(i)
        // Closes the login screen, so Back from the target screen doesn't return here.
        finish()
    }

    /**
     * Old field errors are cleared first. Password is checked before username, so when both are
     * empty both fields show an error but focus lands on username, the last assignment. Only
     * emptiness is checked here.
     */
    private fun attemptLogin() {
        username.error = null
        password.error = null

        val username_str = username.text.toString()
        val password_str = password.text.toString()

        var cancel = false
        var focusView: View? = null


        if (TextUtils.isEmpty(password_str)) {
            password.error = getString(R.string.error_field_required)
            focusView = password
            cancel = true
        }
        if (TextUtils.isEmpty(username_str)) {
            username.error = getString(R.string.error_field_required)
            focusView = username
            cancel = true
        }


        if (cancel) {
            focusView?.requestFocus()
        } else {
            // The dialog opened here is closed in callGetSync on an empty response, or else in
            // authen_login.
            showProgress(true)
            checkUser()
        }
    }

    /**
     * Returns true for any string that contains both '@' and '.', in any order; for example
     * "a.b@c" passes.
     */
    private fun isEmailValid(email: String): Boolean {
        return email.contains("@") && email.contains(".")
    }

    private fun isPasswordValid(password: String): Boolean {
        // Needs at least six characters, so "abcde" fails and "abcdef" passes.
        return password.length > 5
    }

    /**
     * attemptLogin calls this with no arguments, so its requests always go out with type "normal".
     */
    private fun checkUser(
            type: String = "normal",
            facebook_id: String = "",
            facebook_user: String = "",
            facebook_fullname: String = "",
            facebook_avatar: String = "") {
        callGetSync(type, facebook_id, facebook_user, facebook_fullname, facebook_avatar)
    }

    private fun callGetSync(
            type: String,
            facebook_id: String = "",
            facebook_user: String = "",
            facebook_fullname: String = "",
            facebook_avatar: String = ""
    ) {

        // The network call runs off the main thread, and uiThread brings the result back for the
        // UI work. An empty response only closes the dialog.
        doAsync {
            val result = runLongTask(type, facebook_id, facebook_user, facebook_fullname, facebook_avatar)

            uiThread {
                if (result.isNotEmpty()) {
                    authen_login(type, result)
                } else {
                    showProgress(false)
                }
            }
        }
    }


    /**
     * Builds the request JSON and returns the server's raw response string unchanged.
     */
    fun runLongTask(
            type: String,
            facebook_id: String = "",
            facebook_user: String = "",
            facebook_fullname: String = "",
            facebook_avatar: String = ""
    ): String {
        json = initSync(type, facebook_id, facebook_user, facebook_fullname, facebook_avatar) // json to send
        return HttpServiceCompetition(fn_name, json).execute() // send json
    }

    private fun initSync(
            type: String,
            facebook_id: String = "",
            facebook_user: String = "",
            facebook_fullname: String = "",
            facebook_avatar: String = ""
    ): String {
        // For "normal" the credentials come from the text fields. For "fb" the username is
        // facebook_user, falling back to facebook_id when that is "": with facebook_user "" and id
        // "123", username becomes "123". Any other type sets only login_type.
        gsobj.login_type = type
        if (type == "normal") {
            gsobj.username = username.text.toString()
            gsobj.password = password.text.toString()
        } else if (type == "fb") {
            if (facebook_user == "") {
                gsobj.username = facebook_id
            } else {
                gsobj.username = facebook_user
            }

            gsobj.facebook_id = facebook_id

            gsobj.fullname = facebook_fullname
            gsobj.avatar = facebook_avatar
        }
        return gson.toJson(gsobj) // convert to json
    }

    /**
     * Shows the message as a short Toast; used for the server's msg after a failed login.
     */
    private fun showSnackBar(s: String) {
        Toast.makeText(this, s, Toast.LENGTH_SHORT).show()
    }

    /**
     * A response that is not JSON, or any status other than "success" or "failed", only dismisses
     * the dialog.
     */
    fun authen_login(type: String, message: String) {
        showProgress(false)

        val j = try { JSONObject(message) } catch (e: JSONException) { return }
        val status = j.optString("status")
        val msg = j.optString("msg")

        // update_user runs before gotoMain, so User already holds the login state when the next
        // screen opens.
        if (status == "success") {
            update_user(type, message)
            gotoMain()
        } else if (status == "failed") {
            showSnackBar(msg)
        }
    }

    private fun update_user(type: String, message: String) {
        // The response must hold every key read below, because JSONObject.get throws JSONException
        // when a key is missing.
        val j = JSONObject(message)

        userId = j.get("uid").toString()
        val prefix = j.get("prefix").toString()
        val local_id = j.get("local_id").toString()
        val fname = j.get("fname").toString()
        val lname = j.get("lname").toString()
        val fullname = j.get("fullname").toString()
        val avatar = j.get("avatar").toString()

        val email = j.get("email").toString()
        val phone = j.get("phone").toString()
        val address = j.get("address").toString()
        val tambon = j.get("tambon").toString()
        val amphur = j.get("amphur").toString()
        val province = j.get("province").toString()
        val postcode = j.get("postcode").toString()
        val userclass = j.get("userclass").toString()
        val authen_token = j.get("authen_token").toString()
        val citizen_id = j.get("citizen_id").toString()
        val count_noti = j.get("countNoti").toString()

        Log.i("wit local_id",count_noti.toString())


        // Subscribes to one topic for the local id and one for the user class; local_id "42", for
        // example, gives topic "local.id.42".
        FirebaseMessaging.getInstance().subscribeToTopic("local.id."+local_id)
        FirebaseMessaging.getInstance().subscribeToTopic(userclass)

        // Token registration runs in the background, and its result is not awaited. userId is
        // already assigned above when setToken reads it.
        doAsync {
            var resultS = setToken()
            uiThread {
                if (resultS.isNotEmpty()) {

                }
            }
        }


        // Stores the session in User. From then on checkIsLogedIn sees the user as logged in and
        // forwards them.
        user.login(type, userId, fullname, avatar, email, phone, fname, lname, prefix, address, tambon, amphur, province, postcode, local_id, userclass,authen_token, citizen_id, count_noti)


    }

    /**
     * Depends on userId being set by update_user first.
     */
    private fun setToken():String{
        // Sends the current push token, the user id, the platform "android" and the key to
        // "setNotiToken" through HttpService, not the login service. It also overwrites the shared
        // json field.
        val tokens = FirebaseInstanceId.getInstance().token
        val gsobj = GsonObject()
        gsobj.token = tokens
        gsobj.uid = userId
        gsobj.platform = "android"
        gsobj.key = "YOUR_SERVICE_KEY"
        json = gson.toJson(gsobj) // convert to json
        return HttpService("setNotiToken", json).execute()
    }

    /**
     * Same request as setToken, but it takes the user id as a parameter instead of reading userId.
     */
    fun setTokenTmp(id:String):String{
        val tokens = FirebaseInstanceId.getInstance().token
        val gsobj = GsonObject()
        gsobj.token = tokens
        gsobj.uid = id
        gsobj.platform = "android"
        gsobj.key = "YOUR_SERVICE_KEY"
        json = gson.toJson(gsobj) // convert to json
        return HttpService("setNotiToken", json).execute()
    }
}
