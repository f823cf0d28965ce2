/*
 * Registers a new user by phone number, optionally prefilled from a Facebook sign-in whose profile
 * arrives as intent extras. onCreate reads the extras, checks connectivity and calls init. init
 * either logs an already-linked Facebook account straight in and redirects, or prepares the form.
 * A valid form goes through setOtp, dialogOTP, updateOTP and sendInform, and updateList stores the
 * new session and opens MainActivity. One GsonObject, gsobj, is reused for every JSON request, so
 * fields set by an earlier request stay set and are serialized again in later ones, while ifo
 * gathers the data that sendInform finally posts.
 */
package th.go.solnetix.app.main

import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.webkit.MimeTypeMap
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.LinearLayoutManager

import com.facebook.login.LoginManager
import com.google.android.material.navigation.NavigationView
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import okhttp3.MultipartBody

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.json.JSONObject

import th.go.solnetix.app.MainActivity
import th.go.solnetix.app.R
import th.go.solnetix.app.aboutus.InfoActivity
import th.go.solnetix.app.follow.FollowActivity
import th.go.solnetix.app.library.Object.GsonObject
import th.go.solnetix.app.library.Object.InformObject
import th.go.solnetix.app.library.adapter.AttachImageAdapter
import th.go.solnetix.app.library.adapter.NewsAdapter
import th.go.solnetix.app.library.module.CustomNavigation
import th.go.solnetix.app.library.module.CustomNavigationBottom
import th.go.solnetix.app.library.service.ConnectionServices
import th.go.solnetix.app.library.service.HttpService
import th.go.solnetix.app.library.service.HttpServiceCompetition
import th.go.solnetix.app.library.utils.User
import th.go.solnetix.app.notice.NoticeActivity
import th.go.solnetix.app.safety.SafetyListActivity
import th.go.solnetix.app.setting.SettingActivity
import th.go.solnetix.app.tax.TaxLoginActivity

/**
 * Implements the navigation-drawer listener, although onCreate locks the drawer closed.
 */
class RegistActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {

    private var cid = ""
    private var cid_choose = ""

    /**
     * Created only by ProgressDialog.show in sendInform, so updateList and the failure branch can
     * dismiss it only after sendInform has run.
     */
    private lateinit var pd: ProgressDialog
    /**
     * Built by setupProgress in onCreate; showProgress must not be called before that.
     */
    private lateinit var loadingDialog: ProgressDialog

    private var header : View? = null
    /**
     * Shared request body: init sets facebook_id, callSyncCheckUser sets username, setOtp and
     * dialogOTP set telephone and otp, and initSync sets paging, all on this same instance.
     */
    var gsobj = GsonObject()
    var gson  = Gson()
    /**
     * Holds the last serialized body and is overwritten by every request builder, including
     * setToken on a background thread.
     */
    var json="";


    /**
     * Paging values that initSync copies into gsobj, for example start 0 and rows 10.
     */
    private var start = 0
    private var maxRows = 10

    private var isLoadMore = false
    /**
     * Mirrors the policy checkbox; submit clicks are ignored while it is false.
     */
    private var isCheck = false

    private var visibleItemCount: Int = 0
    private var totalItemCount: Int = 0
    private var pastVisiblesItems: Int = 0

    private var lm: LinearLayoutManager? = null
    private val iService = ConnectionServices()

    private lateinit var user :User
    private var alist = ArrayList<String>()
    private var catelist = ArrayList<String>()
    private var cateid = ArrayList<String>()

    private var wa : NewsAdapter? = null
    private var sl : AttachImageAdapter? = null

    private val REQUEST_GELERRY = 901
    private val REQUEST_TAKE_PHOTO = 902
    private val REQUEST_MAP  = 903
    /**
     * Collects the form values plus Facebook email, avatar and id, and sendInform posts them as
     * the registration form.
     */
    val ifo  = InformObject()
    private var mCurrentPhotoPath = ""
    private var userId = ""

    /**
     * Screen name that decides where a successful Facebook login goes; any unmatched value,
     * including the empty default, leads to MainActivity.
     */
    var redirect = ""
    /**
     * The Facebook fields stay empty when no extras arrive, and an empty fb_id makes init skip the
     * Facebook lookup.
     */
    private var fb_type = ""
    var fb_id = ""
    var fb_name = ""
    var fb_email = ""
    var fb_avatar = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_regist)
        var drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        // Must run before checkInternetAlert, because init immediately calls showProgress(true).
        setupProgress()
        user = User(this)

        if(getIntent().getExtras() != null) {
            // getString with a default returns that default for a missing key, so each field is a
            // non-null String.
            fb_type = getIntent().getExtras()!!.getString("type","")
            fb_id = getIntent().getExtras()!!.getString("id","")
            fb_name = getIntent().getExtras()!!.getString("name","")
            fb_email = getIntent().getExtras()!!.getString("email","")
            fb_avatar = getIntent().getExtras()!!.getString("avatar","")
            redirect = getIntent().getExtras()!!.getString("redirect","")
            Log.e("wit fb id", fb_id)
            Log.e("wit fb type down",fb_type)
        }

        checkInternetAlert()

    }

    private fun setTintMenuBottom(){
        var imgSafety = findViewById<ImageView>(R.id.img_btm_nav_safety)
        var textSafety = findViewById<TextView>(R.id.text_btm_nav_safety)
        // MULTIPLY blends the tint colour with the icon's own pixels instead of replacing them.
        imgSafety.setColorFilter(ContextCompat.getColor(this, R.color.btm_tint), PorterDuff.Mode.MULTIPLY);
        textSafety.setTextColor(this.getResources().getColor(R.color.btm_tint) );
    }

    fun customClickBottom(v: View){
        // Delegates the bottom-bar click to CustomNavigationBottom, keyed by the clicked view's
        // id.
        CustomNavigationBottom(this,v.id)
    }

    /**
     * Calls init only when connected; when offline nothing else is done here, so no listeners are
     * attached.
     */
    private fun checkInternetAlert() {
        if(iService.isInternetConnected(this))
        {
            init()
        }
    }
    private fun checkInternet() {
        if(!iService.isInternetConnected(this))
        {
            checkInternetAlert()
        }
        else {
            init()
        }
    }
    /**
     * Shows the loading dialog first; every branch below, both async and sync, dismisses it.
     */
    private fun init()
    {

        showProgress(true)

        Log.e("fb_id",fb_id)

        // Asks the server whether this Facebook id is already linked to an account.
        if(fb_id!="") {
            gsobj.facebook_id  = fb_id
            json =   gson.toJson(gsobj);
            var http = HttpServiceCompetition("checkFacebookID" ,json );
            doAsync{
                val result = http.execute();
                Log.e("result",result)
                uiThread {
                    // An empty response just dismisses the loading dialog and leaves the blank
                    // form.
                    if(result.length>0)
                    {

                        var j = JsonParser()
                        var jo = j.parse(result) as JsonObject
                        var asString = jo.get("status").getAsString()

                        // On success, the same response carries the user record that update_user
                        // reads, so it must contain every key update_user asks for.
                        if(asString == "success")
                        {
                            var cn  = applicationContext
                            Toast.makeText(cn, "เข้าสู่ระบบเรียบร้อยแล้ว", Toast.LENGTH_LONG).show()

                            update_user("fb",result)

                            // Four redirect names open TaxLoginActivity and differ only in the
                            // menu extra; for example, "WaterLoginActivity" opens it with menu
                            // "water".
                            if(redirect == "FollowActivity"){
                                var intent = Intent(this@RegistActivity, FollowActivity::class.java)
                                startActivity(intent)
                                finish()
                            }else if(redirect == "SettingActivity"){
                                var intent = Intent(this@RegistActivity, SettingActivity::class.java)
                                startActivity(intent)
                                finish()
                            }else if(redirect == "NoticeActivity"){
                                var intent = Intent(this@RegistActivity, NoticeActivity::class.java)
                                startActivity(intent)
                                finish()
                            }else if(redirect == "SafetyListActivity"){
                                var intent = Intent(this@RegistActivity, SafetyListActivity::class.java)
                                startActivity(intent)
                                finish()
                            }else if(redirect == "TaxLoginActivity"){
                                var intent = Intent(this@RegistActivity, TaxLoginActivity::class.java)
                                intent.putExtra("menu","tax")
                                startActivity(intent)
                                finish()
                            }else if(redirect == "GarbageLoginActivity"){
                                var intent = Intent(this@RegistActivity, TaxLoginActivity::class.java)
                                intent.putExtra("menu","garbage")
                                startActivity(intent)
                                finish()
                            }else if(redirect == "WaterLoginActivity"){
                                var intent = Intent(this@RegistActivity, TaxLoginActivity::class.java)
                                intent.putExtra("menu","water")
                                startActivity(intent)
                                finish()
                            }else if(redirect == "PetLoginActivity"){
                                var intent = Intent(this@RegistActivity, TaxLoginActivity::class.java)
                                intent.putExtra("menu","pet")
                                startActivity(intent)
                                finish()
                            }else{
                                var intent = Intent(this@RegistActivity, MainActivity::class.java)
                                startActivity(intent)
                                finish()
                            }

                        }else{
                            // Not yet linked: the form is prefilled and both password fields are
                            // hidden, so checkInput2 skips its password checks, which all require
                            // the field to be VISIBLE.
                            findViewById<EditText>(R.id.text_user).setText(fb_name)
                            findViewById<EditText>(R.id.text_password).visibility = View.GONE
                            findViewById<EditText>(R.id.text_password_again).visibility = View.GONE
                            ifo.email = fb_email
                            ifo.avatar = fb_avatar
                            ifo.fb_id = fb_id
                            showProgress(false)
                        }
                    } else {
                        showProgress(false)
                    }
                }
            }
        }else{
            showProgress(false)
        }

        // Clicks do nothing until the policy checkbox has set isCheck.
        findViewById<Button>(R.id.btn_submit).setOnClickListener {
            if (isCheck) {
                checkInput2()

            }
        }
        // Checks the phone number as soon as the field loses focus, before the user reaches
        // submit.
        findViewById<EditText>(R.id.text_phone).setOnFocusChangeListener { v, hasFocus ->
            if (!hasFocus) {
                callSyncCheckUser()
            }
        }

        findViewById<CheckBox>(R.id.policyCheckBox).setOnClickListener {
            var cChk = findViewById<CheckBox>(R.id.policyCheckBox)
            if (cChk.isChecked()) {
                isCheck = true
                // The button colour signals whether submit is active; the button itself is never
                // disabled.
                findViewById<Button>(R.id.btn_submit)!!.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark))
            } else {
                isCheck = false
                findViewById<Button>(R.id.btn_submit)!!.setBackgroundColor(getResources().getColor(R.color.text_vly_grey))
            }
        }

        findViewById<TextView>(R.id.policyText).setOnClickListener {
            var intent = Intent(this@RegistActivity, InfoActivity::class.java)
            intent.putExtra("menu","contentPrivacyPolicy")
            startActivity(intent)
        }

    }

    /**
     * Sends the typed phone number as username; the response is handled by updateUserLogin.
     */
    private fun callSyncCheckUser()
    {
        isLoadMore = true
        gsobj.username = findViewById<EditText>(R.id.text_phone).getText().toString()
        json =   gson.toJson(gsobj);
        var http = HttpServiceCompetition("checkUserPhone" ,json );
        doAsync{
            val result = http.execute();
            Log.e("result",result.toString())
            uiThread {
                if(result.length>0)
                {
                    updateUserLogin(result)
                }

            }
        }
    }

    /**
     * Reads status and msg from the response; only "existing" reacts, with a dialog whose OK
     * closes this screen, and any other status leaves the form as is.
     */
    fun updateUserLogin(result:String ) {
        var j = JsonParser()
        var jo = j.parse(result) as JsonObject
        var asString = jo.get("status").getAsString()
        var msg = jo.get("msg").getAsString()

        if(asString=="existing")
        {
            var builder = AlertDialog.Builder(this)
            builder.setTitle("")
            builder.setMessage(msg)
            builder.setPositiveButton("ตกลง") { dialog, which ->
                finish()
            }
            val dialog: AlertDialog = builder.create()
            dialog.show()
        }

    }

    /**
     * Parses a user record with org.json, where get throws for a missing key, so every key listed
     * below must be present in the response.
     */
    fun update_user(type:String, message:String ){

                val jo = JSONObject(message)
                userId = jo.get("uid").toString()
                val local_id =jo.get("local_id").toString()
                val fname =jo.get("fname").toString()
                val lname =jo.get("lname").toString()
                val fullname =jo.get("fullname").toString()
                val avatar =jo.get("avatar").toString()
                val email =jo.get("email").toString()
                val phone =jo.get("phone").toString()
                val address =jo.get("address").toString()
                val userclass =jo.get("userclass").toString()
                val countNoti =jo.get("countNoti").toString()
                val authen_token =jo.get("authen_token").toString()
                val citizen_id =jo.get("citizen_id").toString()

                Log.i("wit local_id","local.id."+local_id)

                // Subscribes to a per-local topic, for example local_id 12 gives "local.id.12",
                // and to a topic named by the user class.
                FirebaseMessaging.getInstance().subscribeToTopic("local.id."+local_id)
                FirebaseMessaging.getInstance().subscribeToTopic(userclass)
                // setToken makes a blocking network call, so it runs off the main thread; its
                // result is only logged.
                doAsync{
                    // userId is assigned above before this block starts, so setToken sends the new
                    // user's id.
                    var result = setToken()
                    Log.i("result",result)
                    uiThread {
                        if (result.length > 0) { }
                    }
                }

                // Passes the parsed fields by position, with empty strings in the positions this
                // screen has no data for.
                user.login(
                    type,
                    userId,
                    fullname,
                    avatar,
                    email,
                    phone,
                    fname,
                    lname,
                    "",
                    address,
                    "",
                    "",
                    "",
                    "",
                    local_id,
                    userclass,
                    authen_token,
                    citizen_id,
                    countNoti
                )

    }

    /**
     * Posts the current Firebase instance token together with userId and the platform name, and
     * returns the raw response.
     */
    private fun setToken():String
    {
        val instanceId = FirebaseInstanceId.getInstance()
        val token = instanceId.token

        val gsb = GsonObject()
        gsb.token = token
        gsb.uid = userId
        gsb.platform = "android"
        gsb.key = "YOUR_NOTI_TOKEN_KEY"
        json = gson.toJson(gsb)

        return HttpService("setNotiToken", json).execute()
    }

    /**
     * Each failed check overwrites focusView, so the check that runs last wins; for example, an
     * empty name with a visible password "abc" focuses text_password, because the length check
     * comes last.
     */
    private fun checkInput2(){

        ifo.password = findViewById<EditText>(R.id.text_password).getText().toString()
        ifo.name = findViewById<EditText>(R.id.text_user).getText().toString()
        ifo.tel = findViewById<EditText>(R.id.text_phone).getText().toString()

        var cancel = false
        var focusView: View? = null

        // Password checks are skipped on the Facebook path, where init hides the password fields.
        if(TextUtils.isEmpty(ifo.password) && findViewById<EditText>(R.id.text_password).visibility == View.VISIBLE) {
            findViewById<EditText>(R.id.text_password).setError(getString(R.string.error_field_required))
            focusView = findViewById<EditText>(R.id.text_password)
            cancel = true
        }
        if(TextUtils.isEmpty(ifo.name)){
            findViewById<EditText>(R.id.text_user).setError(getString(R.string.error_field_required))
            focusView = findViewById<EditText>(R.id.text_user)
            cancel = true
        }
        if(TextUtils.isEmpty(ifo.tel)){
            findViewById<EditText>(R.id.text_phone).setError(getString(R.string.error_field_required))
            focusView = findViewById<EditText>(R.id.text_phone)
            cancel = true
        }

        val password = findViewById<EditText>(R.id.text_password).getText().toString()
        val passwordAgain = findViewById<EditText>(R.id.text_password_again).getText().toString()
        if (!password.equals(passwordAgain) && findViewById<EditText>(R.id.text_password).visibility == View.VISIBLE) {
            findViewById<EditText>(R.id.text_password).setError(getString(R.string.error_password_not_match))
            findViewById<EditText>(R.id.text_password_again).setError(getString(R.string.error_password_not_match))
            focusView = findViewById<EditText>(R.id.text_password_again)
            cancel = true
        }
        // Needs at least six characters, so "12345" fails and "123456" passes; an empty visible
        // password also reaches here and its error text is replaced.
        if(findViewById<EditText>(R.id.text_password).getText().toString().length < 6 && findViewById<EditText>(R.id.text_password).visibility == View.VISIBLE){
            findViewById<EditText>(R.id.text_password).setError(getString(R.string.error_invalid_password))
            findViewById<EditText>(R.id.text_password_again).setError(getString(R.string.error_invalid_password))
            focusView = findViewById<EditText>(R.id.text_password)
            cancel = true
        }

        Log.e("wit wit wit",cancel.toString())
        if (cancel) {
            // Focus the last field flagged with an error.
            focusView!!.requestFocus()
        } else {
            // Only a form with no flagged fields asks for an OTP.
            setOtp()
        }
    }

    /**
     * Requests an SMS code for the phone number; any non-empty response opens the OTP dialog,
     * whatever its content.
     */
    private fun setOtp()
    {
        gsobj.telephone = findViewById<EditText>(R.id.text_phone).getText().toString()
        json =   gson.toJson(gsobj);
        var http = HttpServiceCompetition("setOtp" ,json );
        doAsync{
            val result = http.execute();
            uiThread {
                if(result.length>0)
                {
                    dialogOTP()
                }

            }
        }
    }

    fun dialogOTP(){
        val builder = AlertDialog.Builder(this)
        val inflater = this.getLayoutInflater()
        var dialogView = inflater.inflate(R.layout.dialog_otp, null)
        var otpEditText = dialogView.findViewById(R.id.otpEditText) as EditText

        builder.setView(dialogView)
        builder.setTitle("ระบุรหัส OTP ที่ได้รับจาก SMS เพื่อสมัครสมาชิก")
        builder.setNegativeButton(android.R.string.cancel, DialogInterface.OnClickListener { dialog, which -> })
        builder.setPositiveButton(android.R.string.ok, DialogInterface.OnClickListener { dialog, which -> })

        val dialog = builder.create()
        // Clearing these flags lets the EditText inside the AlertDialog take focus and bring up
        // the soft keyboard.
        dialog.getWindow()!!.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
        dialog.getWindow()!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        // The dialog must be shown first, because AlertDialog creates its buttons only during show
        // and getButton would return null before that.
        dialog.show()

        // Replaces the default positive handler so the dialog stays open while the OTP is checked
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
            val code = otpEditText.text.toString()

            // An empty code shows a toast and leaves the dialog open for another try.
            if (!TextUtils.isEmpty(code)) {
                    gsobj.otp = code
                    gsobj.telephone = findViewById<EditText>(R.id.text_phone).getText().toString()
                    json = gson.toJson(gsobj);
                    var http = HttpServiceCompetition("checkOtp", json);
                    doAsync {
                        val result = http.execute();
                        uiThread {
                            if (result.length > 0) {
                                updateOTP(result)
                            }

                        }
                    }
            } else {
                Toast.makeText(this@RegistActivity, "กรุณายืนยัน OTP", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Replaces user with a new User(this), then either posts the registration or shows the
     * server's msg.
     */
    fun updateOTP(result: String){
        user = User(this)
        var j = JsonParser()
        var jo = j.parse(result) as JsonObject
        var asString = jo.get("status").getAsString()
        var msg = jo.get("msg").getAsString()

        if (asString == "success") {
            sendInform()
        } else {
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
        }


    }

    /**
     * Sends the registration as a multipart form to functionName through executeMultiType; the
     * JSON argument is empty because the body carries the data.
     */
    private fun sendInform()
    {
        val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
        // ifo.password is never null here, because checkInput2 always reads it from the field,
        // even when the field is hidden.
        builder.addFormDataPart("password", ifo.password!!);
        builder.addFormDataPart("name", ifo.name!!);
        builder.addFormDataPart("username", ifo.tel!!);
        builder.addFormDataPart("email", ifo.email);
        builder.addFormDataPart("avatar", ifo.avatar);
        builder.addFormDataPart("facebook_id", ifo.fb_id);

        val body = builder.build()

        Log.e("ifo.name",ifo.name)
        Log.e("ifo.username",ifo.tel)

        val service = HttpService(functionName, "");
        // Shown before the async call and dismissed either in updateList or in the failure branch
        // below.
        pd = ProgressDialog.show(this, "", "กำลังส่งข้อมูล, กรุณารอสักครู่...", true)

        doAsync{
            val result = service.executeMultiType(body);
            uiThread {
                // A response of "[]" counts as failure just like an empty one.
                if(result.length>0&&result!="[]")
                {
                    updateList(result)
                } else {
                    pd.dismiss()
                    Toast.makeText(this@RegistActivity, "ส่งข้อมูลไม่สำเร็จ กรุณาลองใหม่อีกครั้ง", Toast.LENGTH_SHORT).show()
                }

            }
        }
    }

    /**
     * Treats the registration response as a user record and stores it through update_user unless a
     * session already exists, so it needs the same keys as the login response.
     */
    fun updateList(result: String) {
        if(!user.logInState) {
            update_user("normal", result)
        }
        pd.dismiss()
        var builder = AlertDialog.Builder(this)
        builder.setTitle("")
        // Not cancelable, so the user can leave only through OK, which opens MainActivity and
        // finishes this screen.
        builder.setCancelable(false)
        builder.setMessage("สมัครสมาชิกเรียบร้อยแล้ว")
        builder.setPositiveButton("ตกลง") { dialog, which ->

            var intent = Intent(this, MainActivity::class.java)
            startActivity(intent)
            finish()

        }
        val dialog: AlertDialog = builder.create()
        dialog.show()
    }

    /**
     * Looks up a MIME type from the URL's extension, for example "photo.jpg" gives "image/jpeg",
     * and returns null when no type is known.
     */
    private fun getMimeType(url: String):String? {
        var type: String? = null
        val extension = MimeTypeMap.getFileExtensionFromUrl(url)
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
        }
        return type
    }

    /**
     * Initialized at construction, so sendInform can use it even though it is declared further
     * down.
     */
    private val functionName="userRegistAdd";
    /**
     * Posts the paging JSON from initSync to the same endpoint through HttpServiceCompetition and
     * returns the raw response.
     */
    private fun runLongTask() : String
    {
        json =   initSync();
        return HttpServiceCompetition(functionName,json)
            .execute();
    }

    /**
     * Writes start and maxRows into the shared gsobj, so they also appear in any request built
     * after this.
     */
    private fun initSync():String
    {
        gsobj.start = start
        gsobj.rows = maxRows
        return   gson.toJson(gsobj);
    }
    /**
     * Logs out of the Facebook SDK session before closing, so the back button also ends a sign-in
     * that led here; super is not called.
     */
    override fun onBackPressed() {
        LoginManager.getInstance().logOut()
        finish()
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {

        CustomNavigation(this, item.itemId)

        // simpleName here is always "RegistActivity", so this screen always finishes after
        // navigating.
        if (javaClass.simpleName != "MainActivity") {
            finish()
        }
        var drawer = findViewById<DrawerLayout>(R.id.drawer_layout)

        drawer.closeDrawer(Gravity.START)
        return true
    }
    fun showProgress(boo:Boolean){
        if(boo){
            loadingDialog.show()
        }else{
            loadingDialog.dismiss()
        }
    }
    /**
     * Non-cancelable and indeterminate, so the user cannot dismiss it while a request runs.
     */
    private fun setupProgress(){
        loadingDialog = ProgressDialog(this)
        loadingDialog.setCancelable(false)
        loadingDialog.setMessage("กรุณารอสักครู่... ")
        loadingDialog.isIndeterminate = true
    }

}
