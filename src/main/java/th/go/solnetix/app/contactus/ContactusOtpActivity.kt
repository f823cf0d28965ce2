/*
 * Runs a contact-us screen that loads the site details from the "siteDetail" service, shows the
 * site on a map at a fixed coordinate, and sends a contact form. If no connection is found at
 * startup, init never runs. For a guest, leaving the phone or password field sends
 * "checkUserLogin", and the returned status decides what next_btn does. "success" logs the user in
 * and lets the form send. "existing" asks for the password again. Any other status starts the
 * "setOtp" → dialog → "checkOtp" path, which ends in checkInputed and callGetSync. Every request
 * is built from the one shared gsobj and the json field, so fields set by earlier calls stay in
 * later payloads.
 */
package th.go.solnetix.app.contactus

import android.app.ProgressDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import kotlinx.android.synthetic.main.activity_new_contactus.*

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.json.JSONObject

import th.go.solnetix.app.R
import th.go.solnetix.app.MainActivity
import th.go.solnetix.app.aboutus.InfoActivity
import th.go.solnetix.app.library.Object.GsonObject
import th.go.solnetix.app.library.helper.MapWrapperLayout
import th.go.solnetix.app.library.module.CustomNavigationBottom
import th.go.solnetix.app.library.service.ConnectionServices
import th.go.solnetix.app.library.service.HttpService
import th.go.solnetix.app.library.service.HttpServiceCompetition
import th.go.solnetix.app.library.utils.User
import th.go.solnetix.app.main.ForgotPasswordOtpActivity
import th.go.solnetix.app.safety.SafetyActivity

/**
 * Each network call runs in doAsync, and its result is applied to views inside uiThread.
 */
class ContactusOtpActivity : AppCompatActivity(), OnMapReadyCallback,  GoogleMap.OnInfoWindowClickListener {

    private var ggAPIClient: GoogleApiClient? = null
    private var header: View? = null
    /**
     * Latest siteDetail response; stays null until a non-empty body arrives, and later responses
     * replace it.
     */
    var jo: JSONObject? = null

    /**
     * Registered in setupMapMarker; tapping the marker's info window opens InfoActivity.
     */
    override fun onInfoWindowClick(marker: Marker?) {
        val i = Intent(this, InfoActivity::class.java)
        startActivity(i)
    }

    // Kotlin Progress Dialog
    private var pd: ProgressDialog? = null

    // Kotlin Preference
    private lateinit var user: User
    private var mapFragment: SupportMapFragment? = null
    private var mapWrapperLayout: MapWrapperLayout? = null

    /**
     * Service name that callGetSync passes to HttpService to send the contact form.
     */
    private val functionName = "contactusAdd"
    /**
     * One request object reused by every call; each method sets only its own fields before
     * serialising the whole object, so username, password, telephone and otp from earlier steps
     * travel with the contact form too.
     */
    var gsobj: GsonObject = GsonObject()
    var gson = Gson()
    /**
     * Scratch holder for the last serialised body; each request builder overwrites it, including
     * setToken on a background thread.
     */
    var json:String = ""

    private val iService = ConnectionServices()

    private var mMap: GoogleMap? = null
    /**
     * Marker and camera position; the navMap click handler repeats the same two numbers as a
     * literal string, so a change must be made in both places.
     */
    private var googlemap = LatLng(7.888458, 98.397576)
    private  var userId:String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_new_contactus)

        // lock navigation bar
        this.drawer_layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)

        // The cast throws if the map_fragment view is not a SupportMapFragment.
        mapFragment =
            supportFragmentManager.findFragmentById(R.id.map_fragment) as SupportMapFragment
        mapWrapperLayout = findViewById<MapWrapperLayout>(R.id.map_relative_layout)

        // onMapReady is called back later, after the map finishes loading, and only there is mMap
        // set.
        mapFragment!!.getMapAsync(this)

        ggAPIClient = GoogleApiClient.Builder(this)
            .addApi(LocationServices.API)
            .build()

        // check internet connection
        checkInternetAlert()
        navMap.setOnClickListener{
            // The google.navigation URI hands the coordinates to whichever installed app handles
            // that scheme.
            val uri = "google.navigation:q=7.888458, 98.397576"
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
            startActivity(intent)
        }

        // Runs whether or not the connection check passed, so the details request is always
        // attempted.
        setDetail()
    }

    private fun setDetail() {
        // runLongTask blocks, so it runs on the background thread; only the view updates go back
        // to the UI thread.
        doAsync {
            val result = runLongTask()
            uiThread {
                // jo is only replaced when the response body is non-empty; without one the details
                // stay empty.
                if (result.length > 0 ) {
                    jo = JSONObject(result)
                }
                Log.e("wit wit wit", result)
                jo?.let { setupDetail(it) }
            }
        }
    }
    /**
     * Takes each text value with jo.get, which throws JSONException when a key is absent; a JSON
     * null prints as "null" and so is shown. For example, {"name":"A","email":"",...} makes
     * siteName visible with "A" and leaves siteMail as the layout set it.
     */
    fun setupDetail(jo : JSONObject) {
        val name = jo.get("name").toString()
        val address = jo.get("address").toString()
        val faxphone = jo.get("faxphone").toString()
        val email = jo.get("email").toString()


        if(name != ""){
            findViewById<TextView>(R.id.siteName).visibility = View.VISIBLE
            findViewById<TextView>(R.id.siteName).text = jo.get("name").toString()
        }

        if(address != ""){
            findViewById<TextView>(R.id.siteAddress).visibility = View.VISIBLE
            findViewById<TextView>(R.id.siteAddress).text = jo.get("address").toString()
        }

        if(faxphone != ""){
            findViewById<TextView>(R.id.siteFaxPhone).visibility = View.VISIBLE
            findViewById<TextView>(R.id.siteFaxPhone).text = jo.get("faxphone").toString()
        }

        if(email != ""){
            findViewById<TextView>(R.id.siteMail).visibility = View.VISIBLE
            findViewById<TextView>(R.id.siteMail).text = jo.get("email").toString()
        }

        // The icon is loaded even when empty; DiskCacheStrategy.ALL keeps both the source and the
        // cropped result on disk.
        Glide.with(this).load(jo.get("icon").toString()).centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL).into(findViewById<ImageView>(R.id.icon))

        // An empty map URL hides mapDesign entirely instead of leaving a blank image.
        if(jo.get("map").toString() != ""){
            Glide.with(this).load(jo.get("map").toString()).diskCacheStrategy(DiskCacheStrategy.ALL ).into(findViewById<ImageView>(R.id.mapDesign))
        }else{
            findViewById<ImageView>(R.id.mapDesign).visibility = View.GONE
        }

    }

    /**
     * Sends an empty body to "siteDetail" and waits for the reply on the calling thread, so it
     * must be called off the main thread, as setDetail does; it also clears the shared json field.
     */
    fun runLongTask():String{
        json =""
        val service = HttpService("siteDetail",json)
        val result = service.execute()
        return result
    }

    /**
     * Needs mMap to be set, so it is only called from onMapReady; it places one marker and zooms
     * to level 17.
     */
    private fun setupMapMarker() {
        Log.e("googlemap", googlemap.toString())
         mMap!!.addMarker(MarkerOptions().position(googlemap).title(""))
        mMap!!.moveCamera(CameraUpdateFactory.newLatLngZoom(googlemap, 17f))

        mMap!!.setOnInfoWindowClickListener(this)

    }

    /**
     * The camera is moved here and again, to the same place, inside setupMapMarker.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap

        // center the camera on the site location

        mMap!!.moveCamera(CameraUpdateFactory.newLatLngZoom(googlemap, 17f))

        setupMapMarker()

    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * Reloads the stored user and closes the screen when no login is recorded.
     */
    private fun recheckLogin() {
        user = User(this)
        if (!user.logInState) {
            finish()
        }
    }

    ///////////////////////////////////////////
    // CHECK STATUS
    ///////////////////////////////////////////

    private fun show_status(isShow:Boolean, message:String = ""){

    }

    /**
     * Without a connection, the message goes to show_status and init is skipped, so no form
     * listeners or prefilled values are set up.
     */
    private fun checkInternetAlert(){
        if (!iService.isInternetConnected(this)) {

            val msg = resources.getString(R.string.no_internet)
            show_status(true, msg)

        } else {
            // init state
            init()
        }
    }



    ///////////////////////////////////////////
    // REQUEST & SET VALUE INITIALS
    ///////////////////////////////////////////
    private fun init() {
        // Sets the lateinit user; checkInputed reads user.userId, so it needs this to have run
        // first.
        user = User(this)

        findViewById<TextView>(R.id.forgot_pass).setOnClickListener{
            val intent = Intent(this, ForgotPasswordOtpActivity::class.java)
            startActivity(intent)
        }

        // check if user is not logged in
        if(  !user.logInState ){
            // Only guests get these listeners; losing focus in either field sends the current
            // phone and password, so moving between the two fields can send two checks.
            tel.setOnFocusChangeListener { view, hasFocus -> if( !hasFocus )callSyncCheckUser() }
            password.setOnFocusChangeListener { view, hasFocus -> if( !hasFocus )callSyncCheckUser() }
        }

        // Default action sends the form directly; updateUserLogin later replaces this listener
        // according to the login status.
        next_btn.setOnClickListener{

            checkInputed()

        }

        // A stored full name containing "Guest" is left blank, so the guest placeholder is not
        // prefilled.
        name.setText(if (user.userFullname.contains("Guest")) "" else user.userFullname)
        tel.setText(user.userPhone)
        email.setText(user.userEmail)


    }

    /**
     * The phone number is sent as the username; the body is serialised on the main thread before
     * the background call, and an empty reply leaves the screen unchanged.
     */
    private fun callSyncCheckUser() {

        gsobj.username  = tel.text.toString()
        gsobj.password  = password.text.toString()

        json = gson.toJson(gsobj)
        val service = HttpServiceCompetition("checkUserLogin", json)
        doAsync {
            val result = service.execute()

            Log.e("result", result.toString())

            uiThread {
                if (result.length > 0) {
                    updateUserLogin(result)
                }
            }
        }
    }

    fun updateUserLogin(result:String){

        // The cast throws if the body is not a JSON object, and a reply without "status" fails on
        // asString.
        val jsonObject = JsonParser().parse(result) as JsonObject
        val status = jsonObject.get("status").asString

        Log.e("witwitwit",status)
        // Three outcomes: "success" is a matching login, "existing" is a known phone with a wrong
        // or missing password, and anything else is treated as a new user.
        when( status ){
            "success" -> {
                //find View
                findViewById<TextView>(R.id.pass_wrong).visibility = View.GONE
                findViewById<TextView>(R.id.user_result).visibility = View.VISIBLE
                // Fixed label text confirming that the identity check passed.
                findViewById<TextView>(R.id.user_result).text = "(ยืนยันตัวตนเรียบร้อยแล้ว)"
                findViewById<TextView>(R.id.forgot_pass).visibility = View.GONE
                findViewById<EditText>(R.id.confirm_pass).visibility = View.GONE
                findViewById<TextView>(R.id.textNotUser).visibility = View.GONE
                findViewById<EditText>(R.id.password).visibility = View.GONE

                //set user update
                next_btn.setOnClickListener{checkInputed()}

                // Logs in with type "normal" using the full check reply, which must carry the user
                // fields that update_user reads.
                update_user("normal",result)

            }

            "existing" -> {

                // The wrong-password hint only appears if something was typed; with an empty
                // password, only the password field and forgot link are shown.
                if(password.text.toString().length != 0){
                    findViewById<TextView>(R.id.pass_wrong).visibility = View.VISIBLE
                }

                findViewById<TextView>(R.id.user_result).visibility = View.VISIBLE
                findViewById<TextView>(R.id.forgot_pass).visibility = View.VISIBLE
                findViewById<EditText>(R.id.password).visibility = View.VISIBLE
                findViewById<EditText>(R.id.confirm_pass).visibility = View.GONE
                findViewById<TextView>(R.id.textNotUser).visibility = View.GONE
                // The password is checked again first; only a match ("success") lets the form send.
                next_btn.setOnClickListener{callSyncCheckUser()}


            }

            else -> {
                // New user: the password and confirm fields appear, and next_btn now requests an
                // OTP instead of sending.
                findViewById<TextView>(R.id.pass_wrong).visibility = View.GONE
                findViewById<TextView>(R.id.user_result).visibility = View.GONE
                findViewById<TextView>(R.id.forgot_pass).visibility = View.GONE
                findViewById<EditText>(R.id.password).visibility = View.VISIBLE
                findViewById<EditText>(R.id.confirm_pass).visibility = View.VISIBLE
                findViewById<TextView>(R.id.textNotUser).visibility = View.VISIBLE
                next_btn.setOnClickListener{setOtp()}
            }

        }
    }
    /**
     * Any non-empty reply opens the OTP dialog; its content is not checked.
     */
    private fun setOtp() {

        gsobj.telephone  = tel.text.toString()


        json = gson.toJson(gsobj)
        val service = HttpServiceCompetition("setOtp", json)
        doAsync {
            val result = service.execute()

            uiThread {
                if (result.length > 0 ) {
                    // OTP code was sent to the phone, ask for it
                dialogOTP()

                }
            }
        }
    }

    /**
     * The positive listener is replaced after show(), so tapping OK no longer closes the dialog by
     * default; nothing here dismisses it, so it stays open while "checkOtp" runs and after it
     * returns.
     */
    fun dialogOTP(){
        val builder = AlertDialog.Builder(this)
        val viewInflated = layoutInflater.inflate(R.layout.dialog_otp, null);
        val input = viewInflated.findViewById<EditText>(R.id.otpEditText);
        builder.setView(viewInflated)
        builder.setTitle("ระบุรหัส OTP ที่ได้รับจาก SMS เพื่อสมัครสมาชิก");
        builder.setNegativeButton(android.R.string.cancel) { dialog, which -> }
        builder.setPositiveButton(android.R.string.ok) { dialog, which -> }

        val dialog = builder.create()
        // Clearing these flags lets the EditText inside the AlertDialog take keyboard input, and
        // SOFT_INPUT_STATE_VISIBLE opens the keyboard when it shows.
        dialog.getWindow().clearFlags(
            WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM or
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show()
        val positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        positiveButton.setOnClickListener(View.OnClickListener {
            // check OTP code

            val code = input.text.toString()
            // An empty code only shows a toast; no request is sent.
            if (!TextUtils.isEmpty( code )){

                gsobj.otp  = code
                gsobj.telephone  = tel.text.toString()

                json = gson.toJson(gsobj)

                val service = HttpServiceCompetition("checkOtp", json)

                doAsync {
                    val result = service.execute()

                    uiThread {
                        if (result.length > 0 ) {
                            updateOTP(result)
                        }
                    }
                }

            }else{
                Toast.makeText(this, "กรุณายืนยัน OTP", Toast.LENGTH_LONG).show()
            }

        })
    }

    /**
     * On "success", hands off to checkInputed, which validates and sends the form; otherwise it
     * shows the server's msg and the dialog stays open for another try. Both "status" and "msg"
     * must be present in the reply.
     */
    fun updateOTP(result: String){

        user = User(this)

        val jsonObject = JsonParser().parse(result) as JsonObject
        val status = jsonObject.get("status").asString
        val msg = jsonObject.get("msg").asString

        if(status == "success"){
            /* call api data checking */
            checkInputed()
        }else{
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
        }

    }

    /**
     * Reads the login reply, where every listed key must exist or JSONException is thrown. It
     * fills the name and phone fields, subscribes to the topics, starts token registration and
     * stores the login. userId is assigned first because setToken reads it from the background
     * thread.
     */
    private fun update_user(type:String, message:String){

        val obj:JSONObject = JSONObject(message)
        // set DATA
            userId            = obj.get("uid").toString()
        val localId         = obj.get("local_id").toString()
        val fname           = obj.get("fname").toString()
        val lname           = obj.get("lname").toString()
        val fullname        = obj.get("fullname").toString()

        val avatar          = obj.get("avatar").toString()
        val email           = obj.get("email").toString()
        val phone           = obj.get("phone").toString()
        val address         = obj.get("address").toString()
        val userClass       = obj.get("userclass").toString()

        name.setText(fullname)
        tel.setText(phone)

        // setting subscribe
        Log.i("wit local_id","local.id."+ localId )
        // For a local_id of 12, the topic is "local.id.12"; the user class is subscribed to as a
        // topic of its own.
        FirebaseMessaging.getInstance().subscribeToTopic( "local.id."+ localId )
        FirebaseMessaging.getInstance().subscribeToTopic(userClass)

        // The token reply is only logged; nothing depends on it.
        doAsync {
            val result = setToken()
            Log.i("result",result )
            uiThread {
              if(result.length > 0){
              }
            }
        }


        // set login
        user.login(type,userId, fullname, avatar, email, phone, fname, lname, "", address,"","","","",localId,userClass)

    }

    /**
     * Blocks on the "setNotiToken" request, so it is only called inside doAsync; it sends the
     * current Firebase token with the userId field.
     */
    private fun setToken(): String {
        // instance firebase
        val refreshedToken = FirebaseInstanceId.getInstance().getToken()
        val tokenObject = GsonObject()
        tokenObject.token = refreshedToken
        tokenObject.uid = userId
        tokenObject.platform = "android"
        tokenObject.key = "YOUR_NOTI_TOKEN_KEY"

        json = gson.toJson(tokenObject)
        val service = HttpService("setNotiToken", json)
        val result = service.execute()
        return result
    }

    /**
     * Clears old errors, copies the form into gsobj, then checks subject, name, tel and
     * description in that order. Because each failure overwrites focusView, the last failing field
     * gets the focus; for example, an empty subject and an empty description focus description.
     * Fax is optional.
     */
    private fun checkInputed() {


        name.error = null
        subject.error = null
        tel.error = null
        description.error = null

        gsobj.subject       = subject.text.toString()
        gsobj.name          = name.text.toString()
        gsobj.tel           = tel.text.toString()
        gsobj.fax           = fax.text.toString()
        gsobj.description   = description.text.toString()

        // Taken from the stored user, so after update_user this is the id just logged in.
        gsobj.uid           = user.userId

        var cancel: Boolean = false
        var focusView: View? = null

        if (TextUtils.isEmpty(gsobj.subject)) {
            subject.error = getString(R.string.error_field_required)
            focusView = subject
            cancel = true
        }


        if (TextUtils.isEmpty(gsobj.name)) {
            name.error = getString(R.string.error_field_required)
            focusView = name
            cancel = true
        }

        if (TextUtils.isEmpty(gsobj.tel)) {
            tel.error = getString(R.string.error_field_required)
            focusView = tel
            cancel = true

        }else if ( gsobj.tel!!.length < 8) {
            tel.error = getString(R.string.error_tel)
            focusView = tel
            cancel = true
        }

        if (TextUtils.isEmpty(gsobj.description)) {
            description.error = getString(R.string.error_field_required)
            focusView = description
            cancel = true
        }
        if (cancel) {
            // There was an error; don't send and focus the last
            // form field with an error.
            focusView!!.requestFocus()
        } else {
            // Send the contact form in the background.

            callGetSync()

        }

    }

    /**
     * Any non-empty reply other than "[]" counts as sent; otherwise the progress dialog is closed
     * and a failure toast is shown.
     */
    private fun callGetSync() {

        json = gson.toJson(gsobj)
        val service = HttpService(functionName, json)

        // The dialog is indeterminate and is dismissed in updateList, or with a failure message.
        pd = ProgressDialog.show(this, "", "กำลังส่งข้อมูล, กรุณารอสักครู่...", true)
        doAsync {
            val result = service.execute()

            uiThread {
                if (result.length > 0 && result != "[]" ) {
                    updateList(result)
                } else {
                    pd!!.dismiss()
                    Toast.makeText(this@ContactusOtpActivity, "ส่งข้อมูลไม่สำเร็จ กรุณาลองใหม่อีกครั้ง", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    fun updateList(result: String) {
        // Passes the reply to SafetyActivity's update_user2 with the application context before
        // the progress dialog is closed.
        SafetyActivity().update_user2("type", result, applicationContext)
        pd!!.dismiss()

        // The dialog cannot be cancelled, so OK is the only way out; it opens MainActivity and
        // finishes this screen.
        val builder = AlertDialog.Builder(this)
        builder.setTitle("")
        builder.setCancelable(false)
        builder.setMessage("ส่งข้อมูลเรียบร้อยแล้ว กรุณารอเจ้าหน้าที่ติดต่อกลับ")
        builder.setPositiveButton("ตกลง"){dialog, which ->
            val intent = Intent(this, MainActivity::class.java)
            startActivity(intent)
            finish()
        }

        val dialog: AlertDialog = builder.create()
        dialog.show()

    }

    ///////////////////////////////////////////
    // OTHER METHOD
    ///////////////////////////////////////////

    override fun onBackPressed() {
        // Back closes an open drawer first and only leaves the screen when the drawer is shut.
        if (this.drawer_layout.isDrawerOpen(GravityCompat.START)) {
            this.drawer_layout.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Converts dp to pixels with the screen density, rounded; at density 2.0, 16dp gives 32px.
     */
    private fun dpToPx(dp: Int): Int {
        val r = resources
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), r.displayMetrics))
    }

    ///////////////////////////////////////////
    // INTENT ITEM ACTION (click)
    ///////////////////////////////////////////

    fun customClickBottom(v: View) {
        // Bottom-bar views route their clicks here, and the clicked view's id is passed to
        // CustomNavigationBottom.
        CustomNavigationBottom(this, v.id)
    }
}
