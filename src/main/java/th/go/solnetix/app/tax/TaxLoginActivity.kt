/*
 * Collects a resident's name, telephone and citizen ID, checks them with a remote service,
 * confirms the user with an SMS one-time code, then stores the login and opens TaxWebViewActivity
 * for the section named by the "menu" extra. onCreate sets the title from that extra. If User
 * already reports a login, it skips straight to goNext; otherwise it shows the form when the
 * device is online. Submitting runs checkInputed, then sendDataToNext posts the form as JSON on a
 * background thread, and updateList reads the reply on the UI thread and opens the OTP dialog. The
 * OTP reply reaches updateOTP, which saves the user, registers the push token in the background
 * and leaves through goNext, with gsobj carrying its fields from one request to the next.
 */
package th.go.solnetix.app.tax

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.facebook.login.LoginManager
import com.google.android.material.navigation.NavigationView
import com.google.firebase.iid.FirebaseInstanceId
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import de.hdodenhof.circleimageview.CircleImageView

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import th.go.solnetix.app.R
import th.go.solnetix.app.library.Object.GsonObject
import th.go.solnetix.app.library.module.CustomNavigationBottom
import th.go.solnetix.app.library.service.ConnectionServices
import th.go.solnetix.app.library.service.HttpService
import th.go.solnetix.app.library.service.HttpServiceCompetition
import th.go.solnetix.app.library.utils.User
import th.go.solnetix.app.main.LoginActivity

class TaxLoginActivity : AppCompatActivity() {

    /**
     * Service function name sent with the first request in runLongTask; the OTP step passes its
     * own fixed name "checkOtp" instead.
     */
    var functionName: String = "checkHaveUsers"
    /**
     * One payload object is reused for the form check and the OTP check, so the OTP request still
     * carries the name and citizen ID set earlier.
     */
    private var gsobj = GsonObject()
    private var gson = Gson()
    private var json = ""
    private val maxRows = 10
    private val iService = ConnectionServices()
    /**
     * These fields stay empty until a successful form-check reply fills them in updateList;
     * updateOTP and setToken read them afterwards.
     */
    private var uid = ""
    private var fullname = ""
    private var local_id = ""
    private var userclass = ""
    private var telephoneText = ""
    private var citizenIdText = ""
    private var authenToken = ""
    private var cid: String = ""
    private var menu: String = ""
    /**
     * Set only for the petEdit menu; goNext always forwards it, so every other menu passes an
     * empty string.
     */
    private var editId: String = ""

    private var isLoadMore: Boolean = false
    private var visibleItemCount: Int = 0
    private var totalItemCount: Int = 0
    private var pastVisiblesItems: Int = 0
    private var start: Int = 0
    private var alist: ArrayList<String>? = null
    private lateinit var user: User
    private lateinit var header: View

    var list_of_items = arrayOf(
            "ทั้งหมด",
            "ข่าวประชาสัมพันธ์",
            "ข่าวประกาศ/จัดซื้อจัดจ้าง",
            "ข่าวสมัครงาน",
            "ข่าวจาก Facebook",
            "การฝึกอบรม",
            "ข่าวแจ้งเตือนภัย")


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tax_login)
        // Fetched first because every navigation helper below finds its views through this header
        // rather than the activity layout.
        header = findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)

        // Lock drawer closed
        findViewById<DrawerLayout>(R.id.drawer_layout).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        if (intent.getExtras() != null) {
            menu = intent.getExtras()!!.getString("menu")
        }
        // A missing or unrecognised menu value leaves the title that the layout defines.
        if ( menu == "garbage"){
            findViewById<TextView>(R.id.title_tax).text = "ข้อมูลชำระค่าขยะ"
        }else if( menu == "water"){
            findViewById<TextView>(R.id.title_tax).text = "ข้อมูลชำระค่าน้ำประปา"
        }else if( menu == "pet"){
            findViewById<TextView>(R.id.title_tax).text = "ลงทะเบียนสัตว์เลี้ยง"
        }else if( menu == "login"){
            findViewById<TextView>(R.id.title_tax).text = "แก้ไขข้อมูล"
        }else if( menu == "petEdit"){
            editId =  intent.extras!!.getString("editId")
            findViewById<TextView>(R.id.title_tax).text = "ข้อมูลสัตว์เลี้ยง"
        }
        // Retry goes through checkInternet, so the form only reappears once a connection is found.
        findViewById<Button>(R.id.retry).setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(v: View?) {
                    checkInternet()
                }
            }
        )

        // Send
        findViewById<Button>(R.id.submit_opt).setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(v: View?) {
                   checkInputed()
                }
            }
        )
        // user must exist before checkIsLogedIn reads its state; a stored login finishes this
        // screen before the form is used.
        user = User(this)
        checkIsLogedIn()
    }

    /**
     * Public with a single View parameter, the shape Android needs for an XML onClick handler; the
     * clicked view's id selects the destination in CustomNavigationBottom.
     */
    fun customClickBottom(v: View) {
        CustomNavigationBottom(this, v.id)
    }

    /**
     * Validate Navigation user
    */
    private fun setupNavigationUser() {
        // Listeners are attached before checkLogin picks which header section is visible, so
        // whichever section shows already responds to taps.
        setLoginButton()
        setLogOut()
        checkLogin()
    }

    /**
     * Set login button
     */
    private fun setLoginButton() {
        header.findViewById<Button>(R.id.login).setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(v: View?) {
                    val intent = Intent(this@TaxLoginActivity, LoginActivity::class.java)
                    startActivity(intent)
                }
            }
        )
    }

    /**
     * Set logout
     */
    private fun setLogOut() {
        header.findViewById<TextView>(R.id.logout).setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Only the positive button logs out; the negative one just dismisses the
                    // dialog and leaves the stored user untouched.
                    val builder = AlertDialog.Builder(this@TaxLoginActivity)
                    builder.setMessage("ยืนยันการออกจากระบบ?")
                    builder.setPositiveButton("ยืนยัน") { dialog, which ->
                        run {
                            logout()
                            Toast.makeText(
                                    applicationContext,
                                    "ออกจากระบบแล้ว",
                                    Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                    builder.setNegativeButton("ยกเลิก") { dialog, which ->
                        run {
                            dialog.dismiss()
                        }
                    }
                    builder.show()
                }
            }
        )
    }

    /**
     * Check login
     */
    private fun checkLogin() {
        // A new User is built on each call so the header reflects stored data as it is now, for
        // example right after logout cleared it.
        this.user = User(this)
        if (user.logInState) {
            header.findViewById<LinearLayout>(R.id.not_login).setVisibility(View.GONE)
            header.findViewById<LinearLayout>(R.id.loged_in).setVisibility(View.VISIBLE)
            setLogInNav()
        } else {
            header.findViewById<LinearLayout>(R.id.not_login).setVisibility(View.VISIBLE)
            header.findViewById<LinearLayout>(R.id.loged_in).setVisibility(View.GONE)
        }
    }

    /**
     * set login nav.
     */
    private fun setLogInNav() {
        Log.e("userAvatar", user.userAvatar)
        // DiskCacheStrategy.ALL keeps both the downloaded avatar and its cropped version on disk,
        // so reopening the drawer does not download it again.
        Glide.with(this)
                .load(user.userAvatar)
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(header.findViewById(R.id.avatar) as CircleImageView)
        header.findViewById<TextView>(R.id.fullname).text = user.userFullname
    }

    /**
     * Log out
     */
    fun logout() {
        // The Facebook session is closed only for "fb" logins; clearing the data and calling
        // checkLogin then switches the header to its logged-out section.
        if (user.logInType == "fb") {

            LoginManager.getInstance().logOut()
        }
        user.clearUserData()
        checkLogin()
    }

    /**
     * Check internet alert
     */
    private fun checkInternetAlert() {
        // Offline shows the no_internet text in the status panel in place of the form; online goes
        // to init, which shows the form.
        if (iService != null && !iService.isInternetConnected(this)) {
            var str = resources.getString(R.string.no_internet)
            show_status(true, str)
        } else {
            init()
        }
    }

    /**
     * Check internet
     */
    private fun checkInternet() {

        // When offline, checkInternetAlert tests connectivity again, so a connection that returns
        // between the two checks still falls through to init.
        if (iService != null && !iService.isInternetConnected(this)) {
            checkInternetAlert()
        } else {
            init()
        }
    }

    /**
     * Exactly one of the form and the status panel is visible after each call; str is used only
     * when the status panel is shown.
     */
    private fun show_status(is_show: Boolean, str: String = "") {
        if (is_show) {
            findViewById<ScrollView>(R.id.block_form).visibility = View.GONE
            findViewById<LinearLayout>(R.id.show_status).visibility = View.VISIBLE
            findViewById<TextView>(R.id.text_status).text = str
        } else {
            findViewById<ScrollView>(R.id.block_form).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.show_status).visibility = View.GONE
        }
    }

    private fun init() {
        show_status(false)
    }

    private fun sendDataToNext() {
        // The request runs off the UI thread; an empty reply is dropped silently, so the form just
        // stays as it was.
        doAsync {
            var result = runLongTask()

            uiThread {
                if (result.isNotEmpty()) {
                    updateList(result)
                }
            }
        }
    }

    private fun runLongTask(): String {
        // json is a shared field, so each later request (OTP, token) overwrites what this one
        // stored.
        json = initSync()
        Log.e("json:", json)
        Log.e("functionName:", functionName)
        return HttpServiceCompetition(functionName, json).execute()
    }

    /**
     * The four fields are read again at send time, so the JSON reflects the form as it is when the
     * request is built.
     */
    private fun initSync(): String {
        gsobj.first_name = findViewById<EditText>(R.id.first_name).text.toString()
        gsobj.last_name = findViewById<EditText>(R.id.last_name).text.toString()
        gsobj.telephone = findViewById<EditText>(R.id.telephone).text.toString()
        gsobj.citizen_id = findViewById<EditText>(R.id.citizen_id).text.toString()

        return gson.toJson(gsobj)
    }

    private fun checkInputed() {
        // Old errors are cleared first so a field fixed since the last attempt no longer shows a
        // message.
        findViewById<EditText>(R.id.first_name).error = null
        findViewById<EditText>(R.id.last_name).error = null
        findViewById<EditText>(R.id.telephone).error = null
        findViewById<EditText>(R.id.citizen_id).error = null

        gsobj.first_name = findViewById<EditText>(R.id.first_name).text.toString()
        gsobj.last_name = findViewById<EditText>(R.id.last_name).text.toString()
        gsobj.telephone = findViewById<EditText>(R.id.telephone).text.toString()
        gsobj.citizen_id = findViewById<EditText>(R.id.citizen_id).text.toString()

        var cancel = false
        var focusView: View? = null

        // Checks run from telephone to first name and each failure overwrites focusView, so focus
        // lands on the last failing check; with telephone and last name empty, focus goes to last
        // name.
        if (TextUtils.isEmpty(gsobj.telephone)) {
            findViewById<EditText>(R.id.telephone).error = getString(R.string.error_field_required)
            focusView = findViewById(R.id.telephone)
            cancel = true
        }

        if (TextUtils.isEmpty(gsobj.citizen_id)) {
            findViewById<EditText>(R.id.citizen_id).error = getString(R.string.error_field_required)
            focusView = findViewById(R.id.citizen_id)
            cancel = true
        } else if (gsobj.citizen_id!!.length < 13) {
            Log.e("wit abc", getString(R.string.error_field_citizen_id))
            findViewById<EditText>(R.id.citizen_id).error = getString(R.string.error_field_citizen_id)
            focusView = findViewById(R.id.citizen_id)
            cancel = true
        }

        if (TextUtils.isEmpty(gsobj.last_name)) {
            findViewById<EditText>(R.id.last_name).error = getString(R.string.error_field_required)
            focusView = findViewById(R.id.last_name)
            cancel = true
        }

        if (TextUtils.isEmpty(gsobj.first_name)) {
            findViewById<EditText>(R.id.first_name).error = getString(R.string.error_field_required)
            focusView = findViewById(R.id.first_name)
            cancel = true
        }
        // Every branch that sets cancel also sets focusView, so the non-null assertion holds
        // whenever cancel is true.
        if (cancel) {
            focusView!!.requestFocus()
        } else {
            sendDataToNext()
        }
    }

    /**
     * Reads the form-check reply; "status" and "msg" are read on every reply, and the user fields
     * only when status is "success".
     */
    private fun updateList(result: String) {
        val parser = JsonParser()
        val jo = parser.parse(result) as JsonObject
        val rs = jo.get("rs")
        // "rs" is optional in the reply and is logged as an empty string when absent.
        Log.e("rsrsrs", rs?.asString ?: "")

        val status = jo.get("status").asString
        val msg = jo.get("msg").asString
        if (status == "success") {
            uid = jo.get("uid").asString
            fullname = jo.get("fullname").asString
            local_id = jo.get("local_id").asString
            userclass = jo.get("userclass").asString
            // The telephone number stored here comes from the server reply, and this is the number
            // the OTP request sends.
            telephoneText = jo.get("telephone").asString
            authenToken = jo.get("authen_token").asString
            citizenIdText = jo.get("citizen_id").asString


            val  dialogBuilder = AlertDialog.Builder(this)
            val inflater = this.layoutInflater
            val dialogView = inflater.inflate(R.layout.dialog_otp, null)
            val editText = dialogView.findViewById(R.id.otpEditText) as EditText
            dialogBuilder.setView(dialogView)
            dialogBuilder.setTitle("ระบุรหัส OTP ที่ได้รับจาก SMS เพื่อเข้าสู่ระบบ")

            // Empty handlers still make the dialog create both buttons; the positive one is given
            // a real listener after show.
            dialogBuilder.setNegativeButton(android.R.string.cancel) { dialog, which ->
            }

            dialogBuilder.setPositiveButton(android.R.string.ok) { dialog, which ->
            }

            val alertDialog = dialogBuilder.create()

            // Clearing these flags lets the dialog's EditText take keyboard focus, and
            // SOFT_INPUT_STATE_VISIBLE asks for the keyboard to open with the dialog.
            alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
            alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            // show dialog
            alertDialog.show()

            // Override button listener here
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(object : View.OnClickListener {
                // This listener is attached after show, so it replaces the default and tapping OK
                // no longer dismisses the dialog; an empty code only shows a toast and the user
                // can type again.
                override fun onClick(v: View) {
                    val otpNumber = editText.text.toString()
                    if (TextUtils.isEmpty(otpNumber)) {
                        Toast.makeText(this@TaxLoginActivity, "กรุณายืนยัน OTP", Toast.LENGTH_LONG).show()
                    } else {
                        // check now
                        gsobj.otp = otpNumber
                        // Replaces the typed telephone with the server's value so the OTP check
                        // uses the number the code was sent to.
                        gsobj.telephone = telephoneText
                        json = gson.toJson(gsobj)
                        // run
                        val service = HttpServiceCompetition("checkOtp", json)
                        // The OTP check runs in the background; a non-empty reply goes to
                        // updateOTP, and an empty one is ignored with the dialog left open.
                        doAsync {
                            val result2 = service.execute()
                            uiThread {
                                if (result2.isNotEmpty()) {
                                     updateOTP(result2)
                                }
                            }
                        }
                    }
                }
            })

        } else {
            // On failure the server's msg is shown and the form stays as it was for another
            // attempt.
            Toast.makeText(this@TaxLoginActivity, msg, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * An open drawer is closed first; Back only leaves the screen when the drawer is already shut.
     */
    override fun onBackPressed() {
        if (findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(GravityCompat.START)) {
            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Handles the OTP reply; on success it stores the login from the values saved in updateList,
     * so it depends on that earlier reply.
     */
    fun updateOTP(result: String) {
        user = User(this)
        val parser = JsonParser()
        val jo = parser.parse(result) as JsonObject
        val status = jo.get("status").asString
        val msg = jo.get("msg").asString
        if (status == "success") {
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
            // Logs in as type "normal" with arguments in the order User.login expects; the empty
            // strings fill fields this flow has no value for.
            user?.login(
                    "normal",
                    uid,
                    fullname,
                    "",
                    "",
                    telephoneText,
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    local_id,
                    userclass,
                    authenToken,
                    citizenIdText
            )
            // Token registration runs in the background and its result is not acted on; goNext
            // runs at once without waiting for it.
            doAsync {
                val result = setToken()
                uiThread {
                    if (result.isNotEmpty()) {
                    }
                }
            }
            goNext()
        } else {
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Called once from onCreate: a stored login jumps straight to the web view, otherwise the
     * connectivity check decides between the form and the offline message.
     */
    private fun checkIsLogedIn() {
        if (user.logInState) {
            goNext()
        } else {
            checkInternetAlert()
        }
    }

    /**
     * finish() removes this screen from the back stack, so Back from the web view does not return
     * to the login form.
     */
    private fun goNext() {
        val i = Intent(this, TaxWebViewActivity::class.java)
        i.putExtra("menu", menu)
        i.putExtra("editId", editId)
        startActivity(i)
        finish()
    }

    /**
     * Runs on a background thread after login, pairing the Firebase token with the uid from
     * updateList and posting it through HttpService rather than HttpServiceCompetition.
     */
    private fun setToken(): String {
        val refreshedToken = FirebaseInstanceId.getInstance().getToken()
        // Register the push token with the server.
        val gsb = GsonObject()
        gsb.token = refreshedToken
        gsb.uid = uid
        gsb.platform = "android"
        gsb.key = "YOUR_NOTI_KEY"
        json = gson.toJson(gsb)
        return HttpService("setNotiToken", json).execute()
    }
}
