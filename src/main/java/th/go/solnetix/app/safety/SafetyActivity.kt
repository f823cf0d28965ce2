/*
 * Collects a safety report and submits it, logging in or registering the reporter along the way.
 * When online, init loads the categories into the spinner and wires the map picker, gallery,
 * camera and next button. checkInput1 fills the shared InformObject ifo from step one, showOther
 * reveals step two, and checkInput2 completes ifo. sendInform then builds a multipart body from
 * ifo and the attached images. Account state lives in user: checkUserLogin replies and the submit
 * reply both go through update_user, which stores the record, subscribes to messaging topics and
 * registers the device token.
 */
package th.go.solnetix.app.safety

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.location.Address
import android.location.Geocoder
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.text.TextUtils
import android.util.Log
import android.util.TypedValue
import android.view.MenuItem
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.LinearLayoutManager

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.darsh.multipleimageselect.activities.AlbumSelectActivity
import com.darsh.multipleimageselect.models.Image
import com.facebook.login.LoginManager
import com.google.android.material.navigation.NavigationView
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import de.hdodenhof.circleimageview.CircleImageView

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.android.synthetic.main.activity_safety_mail.*

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.json.JSONException
import org.json.JSONObject

import th.go.solnetix.app.MainActivity
import th.go.solnetix.app.R
import th.go.solnetix.app.library.Object.GsonObject
import th.go.solnetix.app.library.Object.InformObject
import th.go.solnetix.app.library.adapter.AttachImageAdapter
import th.go.solnetix.app.library.adapter.NewsAdapter
import th.go.solnetix.app.library.module.CustomNavigation
import th.go.solnetix.app.library.module.CustomNavigationBottom
import th.go.solnetix.app.library.result.MapsResultActivity
import th.go.solnetix.app.library.service.ConnectionServices
import th.go.solnetix.app.library.service.HttpService
import th.go.solnetix.app.library.service.HttpServiceCompetition
import th.go.solnetix.app.library.service.JSArrayObject
import th.go.solnetix.app.library.utils.User
import th.go.solnetix.app.main.ForgotPasswordWebActivity
import th.go.solnetix.app.main.LoginActivity

/**
 * Report form in two steps: the first collects subject, nearby place, detail, map location and up
 * to 5 images; the second collects contact details, may check or log in the account, then posts
 * everything as one multipart request.
 */
class SafetyActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {

    /**
     * Created in sendInform and dismissed either in its failure branch or in updateList.
     */
    private lateinit var pd: ProgressDialog
    /**
     * Holds the attached images; sendInform reads their paths back through getDataToString.
     */
    private lateinit var sl: AttachImageAdapter
    private lateinit var wa: NewsAdapter
    /**
     * Category endpoint with its query included; callGetSyncCate sends it with an empty body.
     */
    protected var fn_name_cate: String = "categoryList/?cmd=informType"
    private val functionName = "informAdd"
    /**
     * Category id passed in by the caller; used only to preselect the spinner.
     */
    private var cid: String = ""
    /**
     * The category that is submitted; checkInput1 converts it to type_id.
     */
    private var cid_choose: String = ""
    private var gsobj = GsonObject()
    private var gson = Gson()
    private var json = ""
    private var maxRows = 10
    private val iService = ConnectionServices()
    /**
     * Raw JSON strings of the categories, one per element, as JSArrayObject returns them.
     */
    private var alist = ArrayList<String>()
    private lateinit var user: User
    private var lm: LinearLayoutManager? = null
    private var pastVisiblesItems: Int = 0
    private var visibleItemCount: Int = 0
    private var totalItemCount: Int = 0
    private var isLoadMore: Boolean = false
    private var start = 0
    private var catelist = ArrayList<String>()
    private var cateid = ArrayList<String>()
    /**
     * Request codes that onActivityResult uses to tell the gallery, camera and map replies apart.
     */
    private val REQUEST_GELERRY = 901
    private val REQUEST_TAKE_PHOTO = 902
    private val REQUEST_MAP = 903
    /**
     * Accumulates the report across both steps and the map result; sendInform reads every field
     * from it.
     */
    private val ifo = InformObject()
    /**
     * Path of the file handed to the camera; saved in onSaveInstanceState and restored in
     * onCreate.
     */
    private var mCurrentPhotoPath:String = ""
    /**
     * The drawer's first header view, in which the login, logout, avatar and name views are looked
     * up.
     */
    private lateinit var header : View
    /**
     * The uid that setToken sends; only update_user assigns it.
     */
    private var userId = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_safety_mail)
        // Restored before anything else, so a camera result that arrives after recreation still
        // finds its file.
        mCurrentPhotoPath = savedInstanceState?.getString("mCurrentPhotoPath") ?: ""
        header = nav_view.getHeaderView(0)

        // Locked closed, so the drawer cannot be swiped open; onBackPressed still closes it if
        // something opens it another way.
        findViewById<DrawerLayout>(R.id.drawer_layout).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)

        this.user = User(this)

        // When offline, init() is not called, so the category list and all form click listeners
        // stay unset.
        checkInternetAlert()

        if (intent.extras != null) {
            // The "cid" extra is required whenever extras exist; the !! throws if it is missing.
            // cid_choose starts as the same value so the chosen type matches the passed one until
            // the spinner reports a selection.
            cid = intent.extras!!.getString("cid")!!
            cid_choose = cid
        }
    }

    private fun setTintMenuBottom() {
        val imgBtm = findViewById<ImageView>(R.id.img_btm_nav_safety)
        imgBtm.setColorFilter(ContextCompat.getColor(this, R.color.btm_tint), PorterDuff.Mode.MULTIPLY)
        val textBtm = findViewById<TextView>(R.id.text_btm_nav_safety)
        textBtm.setTextColor(resources.getColor(R.color.btm_tint))
    }

    fun customClickBottom(v: View) {
        CustomNavigationBottom(this, v.id)
    }

    private fun setupNavigationUser() {
        setLoginButton()
        setLogOut()

        checkLogin()
    }

    private fun setLoginButton() {
        header.findViewById<Button>(R.id.login).setOnClickListener {
            val intent = Intent(this, LoginActivity::class.java)
            startActivity(intent)
        }
    }

    private fun setLogOut() {
        header.findViewById<TextView>(R.id.logout).setOnClickListener {
            val builder = androidx.appcompat.app.AlertDialog.Builder(this)

            val msg = "ยืนยันการออกจากระบบ?"

            builder.setMessage(msg)
            builder.setPositiveButton("ยืนยัน") { di, i ->
                logout()
                Toast.makeText(applicationContext, "ออกจากระบบแล้ว", Toast.LENGTH_SHORT).show()
            }
            builder.setNegativeButton("ยกเลิก") { di, i ->
                di.dismiss()
            }
            builder.show()
        }
    }

    /**
     * Rebuilds user so the header reflects the stored login state, and shows exactly one of the
     * two header panels.
     */
    private fun checkLogin() {
        this.user = User(this)
        if (user.getLogInState()) {
            header.findViewById<LinearLayout>(R.id.not_login).visibility = View.GONE
            header.findViewById<LinearLayout>(R.id.loged_in).visibility = View.VISIBLE
            setLogInNav()
        } else {
            header.findViewById<LinearLayout>(R.id.not_login).visibility = View.VISIBLE
            header.findViewById<LinearLayout>(R.id.loged_in).visibility = View.GONE
        }
    }

    private fun setLogInNav() {
        // Loads the stored avatar into the header with centre crop and full disk caching.
        Glide.with(this)
                .load(user.getUserAvatar())
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(header.findViewById<CircleImageView>(R.id.avatar))
        val fullname = header.findViewById(R.id.fullname) as TextView
        fullname.text = user.getUserFullname()
    }

    fun logout() {
        // A Facebook login also needs the Facebook SDK session ended; clearUserData and checkLogin
        // then reset the drawer header.
        if (user.getLogInType()== "fb") {
            LoginManager.getInstance().logOut()
        }
        user.clearUserData()
        checkLogin()
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        CustomNavigation(this, item.itemId)

        // This class is never MainActivity, so the screen always finishes after a drawer
        // navigation.
        if (this.javaClass.simpleName!="MainActivity") {
            finish()
        }

        findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        return true
    }

    private fun checkInternetAlert() {
        if (iService != null && !iService.isInternetConnected(this)) {
            val msg = resources.getString(R.string.no_internet)
            show_status(true, msg)
        } else {
            init()
        }
    }

    private fun checkInternet() {
        if (iService != null && !iService.isInternetConnected(this)) {
            checkInternetAlert()
        } else {
            init()
        }
    }

    override fun onBackPressed() {
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Starts the category request first; its reply fills the spinner later on the UI thread, while
     * the listeners below work at once.
     */
    private fun init() {
        callGetSyncCate()

        // onActivityResult reads the answer under REQUEST_MAP as the String extras latitude and
        // longitude.
        findViewById<LinearLayout>(R.id.choose_location).setOnClickListener {
            val intent = Intent(this, MapsResultActivity::class.java)
            startActivityForResult(intent, REQUEST_MAP)
        }

        // Step one's button; step two's submit listener is attached later, in showOther.
        next_btn.setOnClickListener {
            checkInput1()
        }

        choose_img.setOnClickListener {
            setChooseImage()
        }

        choose_camera.setOnClickListener {
            setTakePicture()
        }

        initImage()
    }

    /**
     * Horizontal strip of attached images whose visibility checkHaveImage keeps in step.
     */
    private fun initImage() {
        sl = AttachImageAdapter(this)
        recycler_image.adapter = sl
        recycler_image.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)

        // The adapter reports a removal with cid "removeItem"; the image strip visibility is
        // recomputed after it.
        sl.setOnItemClickedListener(object : AttachImageAdapter.OnItemClickedListener {
            override fun onItemClicked(cid: String, id: String) {
                if (cid=="removeItem") {
                    checkHaveImage()
                }
            }
        })
    }

    /**
     * show_img is shown only while at least one image is attached.
     */
    private fun checkHaveImage() {
        if (sl.itemCount > 0) {
            show_img.visibility=View.VISIBLE
        } else {
            show_img.visibility=View.GONE
        }
    }

    // The camera's photo path is kept across a recreation of this screen while the camera is open.
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("mCurrentPhotoPath", mCurrentPhotoPath)
    }

    /**
     * Nothing happens unless resultCode is RESULT_OK, so cancelling any picker leaves the form
     * untouched.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_GELERRY) {
                // The picker returns its selection as Image objects under "images"; data must be
                // non-null here.
                val al = data!!.getParcelableArrayListExtra<Image>("images")

                addImages(al)

                Log.i("REQUEST_GELERRY", al.size.toString())

            } else if (requestCode == REQUEST_TAKE_PHOTO) {
                // The camera wrote its image to the file created by createImageFile, whose path is
                // the only record of it, so that path must be stored before the camera starts.
                val al = java.util.ArrayList<String>()

                al.add(mCurrentPhotoPath)
                // Broadcasts a media scan so the new photo shows up in the device gallery.
                galleryAddPic()

                addImagesPath(al)
            } else if (requestCode == REQUEST_MAP) {
                // Stored as strings; the !! conversions below throw if either extra is absent or
                // not a number.
                ifo.latitude = data?.getStringExtra("latitude")
                ifo.longtitude = data?.getStringExtra("longitude")

                Log.i("request latitude", ifo.latitude)
                Log.i("request longitude", ifo.longtitude)

                geoAddress(ifo.latitude!!.toDouble(), ifo.longtitude!!.toDouble())

                // For latitude "13.75" and longitude "100.5" this gives "13.75, 100.5". Writing it
                // into latlon replaces the "Location" text, which lets step one pass.
                val latlon_value = ifo.latitude + ", " + ifo.longtitude
                val address = geoAddress(ifo.latitude!!.toDouble(), ifo.longtitude!!.toDouble())

                latlon?.text = latlon_value
                pin_address?.text = address

                // Reveals the block holding the coordinates and address once a point exists.
                block_location.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Asks for at most one match and returns only its first address line. Runs synchronously on
     * the calling thread. When no match is found, or the geocoding service cannot be reached, the
     * address is "".
     */
    private fun geoAddress(latitude: Double, longtitude: Double) : String {
        val geocoder = Geocoder(this, Locale.getDefault())
        val addresses: List<Address> = try { geocoder.getFromLocation(latitude, longtitude, 1) ?: return "" } catch (e: IOException) { return "" }
        if (addresses.isEmpty()) return ""

        // The first line of the match's formatted address.
        return addresses[0].getAddressLine(0)
    }

    /**
     * Camera photos arrive as plain paths and gallery picks as Image objects; both go into the
     * same adapter, followed by the same visibility check.
     */
    private fun addImagesPath(al: ArrayList<String>) {
        sl.addDataArrayPath(al)
        checkHaveImage()
        sl.getDataToString()
    }

    private fun galleryAddPic() {
        val mediaScanIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
        val f = File(mCurrentPhotoPath)
        val contentUri = Uri.fromFile(f)
        mediaScanIntent.data = contentUri
        sendBroadcast(mediaScanIntent)
    }

    private fun addImages(al: ArrayList<Image>) {
        sl.addDataArray(al)
        checkHaveImage()
        sl.getDataToString()
    }

    private fun setChooseImage() {
        // AlbumSelectActivity returns its picks to onActivityResult under REQUEST_GELERRY.
        val intent = Intent(this, AlbumSelectActivity::class.java)
        //set limit on number of images that can be selected
        intent.putExtra("limit", 5)
        startActivityForResult(intent, REQUEST_GELERRY)
    }

    /**
     * Does nothing when no app handles ACTION_IMAGE_CAPTURE or the file cannot be created.
     */
    private fun setTakePicture() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(packageManager) != null) {
            // Create the File where the photo should go
            var photoFile: File? = null
            try {
                photoFile = createImageFile()
            } catch (ex: IOException) {
                // Error occurred while creating the File
                ex.printStackTrace()
            }

            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The authority must match the FileProvider declared in the manifest, or
                // getUriForFile throws IllegalArgumentException.
                val photoURI = FileProvider.getUriForFile(this,
                        "th.go.phatthalungcity.app.fileprovider",
                        photoFile)
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO)
            }
        }
    }

    /**
     * Produces names like "JPEG_yyyyMMdd_HHmmss_<random>.jpg"; createTempFile adds the random
     * part, so two photos taken in the same second still get distinct files.
     */
    @Throws(IOException::class)
    private fun createImageFile(): File {
        // Create an image file name
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        val imageFileName = "JPEG_" + timeStamp + "_"
        // An app-specific folder under external Pictures, created on first use.
        val storageDir = File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "SaftyKrabi")
        if (!storageDir.exists()) {
            storageDir.mkdirs()
        }
        val image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        )

        // Read back in onActivityResult to know which file the camera filled.
        mCurrentPhotoPath = image.absolutePath
        return image
    }

    /**
     * Step one validation. Every check runs, so all empty fields get an error at once, and focus
     * goes to the last failing one in this order (detail wins over nearby place, subject and
     * location). cid_choose.toInt() throws on an empty or non-numeric id.
     */
    private fun checkInput1() {
        // Each press reads the fields into ifo again, so edits made after a failed check are
        // picked up.
        ifo.subject = text_subject.text.toString()
        ifo.near_location = text_near.text.toString()
        ifo.detail = text_detail.text.toString()
        // latitude1 holds the label text, not a coordinate, and serves only the check below.
        ifo.latitude1 = latlon.text.toString()
        ifo.type_id = cid_choose.toInt()

        var cancel = false
        var focusView: View? = null

        // "Location" is the coordinate label's text before any map pick, so this test means no
        // point was chosen yet.
        if (ifo.latitude1 == "Location") {
            Toast.makeText(this, "กรุณาเลือกพิกัด", Toast.LENGTH_SHORT).show()
            focusView = choose_location
            cancel = true
        }
        if (TextUtils.isEmpty(ifo.subject)) {
            text_subject.error = getString(R.string.error_field_required)
            focusView = text_subject
            cancel = true
        }
        if (TextUtils.isEmpty(ifo.near_location)) {
            text_near.error = getString(R.string.error_field_required)
            focusView = text_near
            cancel = true
        }
        if (TextUtils.isEmpty(ifo.detail)) {
            text_detail.error = getString(R.string.error_field_required)
            focusView = text_detail
            cancel = true
        }

        if (cancel) {
            // Never null here: every branch that sets cancel also sets focusView.
            focusView!!.requestFocus()
        } else {
            showOther()
        }
    }

    /**
     * Switches to step two. When logged in, the contact fields are prefilled and the password
     * field is hidden, which also skips the password checks in checkInput2. Listeners are set here
     * because these views only matter once step two is visible.
     */
    private fun showOther() {
        text_subject.visibility = View.GONE
        text_near.visibility = View.GONE
        text_detail.visibility = View.GONE
        btn_next.visibility = View.GONE
        imageView11.visibility = View.GONE
        text_input_follow.visibility = View.VISIBLE
        text_email.visibility = View.VISIBLE
        text_user.visibility = View.VISIBLE
        text_tel.visibility = View.VISIBLE
        btn_submit.visibility = View.VISIBLE

        if (user.getLogInState()) {
            text_password.visibility = View.GONE
            text_email.setText(user.getUserEmail())
            text_user.setText(user.getUserFullname())
            text_tel.setText(user.getUserPhone())
        } else {
            text_email.requestFocus()
            text_password.visibility = View.VISIBLE
        }

        // setOnClickListener replaces any earlier listener, so running showOther again does not
        // stack handlers.
        btn_submit.setOnClickListener {
            checkInput2()
        }

        forgot_password.setOnClickListener {
            val intent = Intent(this, ForgotPasswordWebActivity::class.java)
            startActivity(intent)
        }

        // Fires every time the field loses focus, so one form can send several account lookups;
        // each reply updates the UI in the order it arrives.
        text_email.setOnFocusChangeListener { v, hasFocus ->
            if (!hasFocus) {
                callSyncCheckUser()
            }
        }

        text_password.setOnFocusChangeListener { v, hasFocus ->
            if (!hasFocus) {
                callSyncCheckUser()
            }
        }
    }

    /**
     * Reuses the shared gsobj and json fields. An empty reply leaves the form as it is.
     */
    private fun callSyncCheckUser() {
        isLoadMore = true
        // The email field is sent as username, together with whatever password is typed, which may
        // be empty.
        this.gsobj.username = text_email.text.toString()
        this.gsobj.password = text_password.text.toString()

        this.json = gson.toJson(this.gsobj)
        val hAsyncTask = HttpServiceCompetition("checkUserLogin", json)
        doAsync{
            val result = hAsyncTask.execute()
            Log.e("result", result.toString())
            uiThread{
                // The reply is parsed on the UI thread, in updateUserLogin.
                if (result.isNotEmpty()) {
                    updateUserLogin(result)
                }
            }
        }
    }

    /**
     * Three outcomes: "success" means the email and password match, so the user is logged in
     * locally and password fields are hidden; "existing" means the email is registered, and the
     * wrong-password notice shows only if a password was typed; anything else is treated as a new
     * member who must enter the password twice. The reply must be a JSON object with a "status"
     * field, or parsing throws.
     */
    fun updateUserLogin(result: String) {

        val parser = JsonParser()
        val rootObject = parser.parse(result) as JsonObject
        var status = rootObject.get("status").asString
        Log.e("witwitwit", status)

        when(status) {
            "success" -> {
                pass_wrong.visibility = View.GONE
                text_input_member.visibility = View.VISIBLE
                text_input_member.text = "(ยืนยันตัวตนเรียบร้อยแล้ว)"
                forgot_password.visibility = View.GONE
                text_password_again.visibility = View.GONE
                text_input_no_member.visibility = View.GONE
                text_password.visibility = View.GONE

                // Passes the whole reply, so a success reply must also hold every field
                // update_user reads.
                update_user("normal", result)
            }
            "existing" -> {
                if (text_password.text.toString().length != 0) {
                    pass_wrong.visibility = View.VISIBLE
                }
                text_input_member.visibility = View.VISIBLE
                forgot_password.visibility = View.VISIBLE
                text_password.visibility = View.VISIBLE
                text_password_again.visibility = View.GONE
                text_input_no_member.visibility = View.GONE
            }
            else -> {
                pass_wrong.visibility = View.GONE
                text_input_member.visibility = View.GONE
                forgot_password.visibility = View.GONE
                text_password.visibility = View.VISIBLE
                text_password_again.visibility = View.VISIBLE
                text_input_no_member.visibility = View.VISIBLE
            }
        }

    }

    /**
     * Every listed key must be present; JSONObject.get throws JSONException on a missing one. The
     * user is subscribed to topic "local.id.<local_id>" (local_id 12 gives "local.id.12") and to
     * the userclass topic, then saved through user.login, with blanks for the positional fields
     * this reply does not carry.
     */
    private fun update_user(type: String, message: String) {
        val response = JSONObject(message)

        val uid = response.get("uid").toString()
        // Must be set before the background setToken call below, which sends userId as the uid.
        userId = response.get("uid").toString()
        val local_id = response.get("local_id").toString()
        val fname = response.get("fname").toString()
        val lname = response.get("lname").toString()
        val fullname = response.get("fullname").toString()
        val avatar = response.get("avatar").toString()
        val email = response.get("email").toString()
        val phone = response.get("phone").toString()
        val address = response.get("address").toString()
        val userclass = response.get("userclass").toString()

        text_user.setText(fullname)
        text_tel.setText(phone)

        Log.i("wit local_id", "local.id."+local_id)

        FirebaseMessaging.getInstance().subscribeToTopic("local.id." + local_id)
        FirebaseMessaging.getInstance().subscribeToTopic(userclass)

        // The token is registered in the background, and its reply is only logged.
        doAsync {
            val result = setToken()
            Log.i("result", result.toString())
            uiThread {
                if (result.isNotEmpty()) {
                }
            }
        }

        if (user != null) {
            user.login(
                    type,
                    uid,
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
                    userclass
            )
        }
    }

    /**
     * Same as update_user, but writes to a User built from the given context and touches neither
     * the views nor userId, so setToken sends whatever userId already holds.
     */
    @Throws(JSONException::class)
    fun update_user2(type: String, message: String, context : Context) {

        val mUser = User(context)

        Log.e("witwitwit", message)

        val response = JSONObject(message)

        val uid = response.get("uid").toString()
        val local_id = response.get("local_id").toString()
        val fname = response.get("fname").toString()
        val lname = response.get("lname").toString()
        val fullname = response.get("fullname").toString()
        val avatar = response.get("avatar").toString()
        val email = response.get("email").toString()
        val phone = response.get("phone").toString()
        val address = response.get("address").toString()
        val userclass = response.get("userclass").toString()

        FirebaseMessaging.getInstance().subscribeToTopic("local.id." + local_id)
        FirebaseMessaging.getInstance().subscribeToTopic(userclass)

        doAsync {
            val result = setToken()
            Log.i("result", result.toString())
            uiThread {
                if (result.isNotEmpty()) {
                }
            }
        }

        mUser.login(
                type,
                uid,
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
                userclass
        )
    }

    /**
     * Makes a blocking network call, so it is only called inside doAsync. FirebaseInstanceId.token
     * is null until a token has been generated.
     */
    private fun setToken(): String {
        // Gson leaves null fields out of the JSON by default, so a missing token means the body
        // has no token key.
        val token = FirebaseInstanceId.getInstance().token

        // A separate GsonObject, so the username and password on the shared gsobj are not sent
        // with the token.
        val gsb = GsonObject()
        gsb.token = token
        gsb.uid = userId
        gsb.platform = "android"
        gsb.key = "YOUR_NOTI_TOKEN_KEY"

        this.json = gson.toJson(gsb)

        val hAsyncTask = HttpService("setNotiToken", json)
        return hAsyncTask.execute()
    }

    /**
     * Required-field checks apply only to guests. The password rules depend on the field being
     * visible rather than on login state: at least 6 characters ("abc12" fails, "abc123" passes)
     * and equal to the confirmation field. The length check runs last, so its message and focus
     * win over the mismatch.
     */
    private fun checkInput2() {
        // Read even for logged-in users, whose values were prefilled by showOther.
        ifo.email = text_email.text.toString()
        ifo.password = text_password.text.toString()
        ifo.name = text_user.text.toString()
        ifo.tel = text_tel.text.toString()

        var cancel = false
        var focusView: View? = null

        if (!user.getLogInState()) {
            if (TextUtils.isEmpty(ifo.email)) {
                text_email.error = getString(R.string.error_field_required)
                focusView = text_email
                cancel = true
            }
            if (TextUtils.isEmpty(ifo.password)) {
                text_password.error = getString(R.string.error_field_required)
                focusView = text_password
                cancel = true
            }
            if (TextUtils.isEmpty(ifo.name)) {
                text_user.error = getString(R.string.error_field_required)
                focusView = text_user
                cancel = true
            }
            if (TextUtils.isEmpty(ifo.tel)) {
                text_tel.error = getString(R.string.error_field_required)
                focusView = text_tel
                cancel = true
            }
        }

        if (text_password.visibility == View.VISIBLE) {
            if (text_password.text.toString() != text_password_again.text.toString()) {
                text_password.error = getString(R.string.error_password_not_match)
                text_password_again.error = getString(R.string.error_password_not_match)
                focusView = text_password_again
                cancel = true
            }
            if (text_password.text.toString().length < 6) {
                text_password.error = getString(R.string.error_invalid_password)
                text_password_again.error = getString(R.string.error_invalid_password)
                focusView = text_password
                cancel = true
            }
        }

        if (cancel) {
            focusView!!.requestFocus()
        } else {
            sendInform()
        }
    }

    /**
     * Images become parts "img0", "img1"… in adapter order. A missing file is skipped but still
     * uses its index, so if only files 0 and 2 exist the parts are img0 and img2. Only
     * JSONException is caught here.
     */
    private fun sendInform() {

        // FORM type sends the body as multipart/form-data.
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)

        var mimeType = ""
        try {
            // A JSON array string whose items each carry an "img" path.
            val data = sl.getDataToString()

            val imgs = JSArrayObject(data!!).getJSObject()!!
            val size = imgs.size
            // With no images, 0..-1 is empty and no image parts are added.
            for (i in 0..size - 1) {
                val item = imgs[i]
                val parser = JsonParser()
                val rootObject = parser.parse(item) as JsonObject

                val img = rootObject.get("img").asString
                val file = File(img)
                Log.d("img " + i, img)
                if (file.exists()) {
                    // getMimeType returns null for an unknown extension; such a file goes as a JPEG.
                    mimeType = this.getMimeType(img) ?: "image/jpeg"

                    val type = MediaType.parse(mimeType)

                    // Each file part uses the file's own name as its filename.
                    body.addFormDataPart("img" + i, file.name, RequestBody.create(type, file))
                } else {
                    Log.d("upload", "file not exist ")
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        // These fields were filled by checkInput1 and checkInput2; latitude and longitude are
        // non-null only after a map pick, which step one requires.
        body.addFormDataPart("subject", ifo.subject!!)
        body.addFormDataPart("near_location", ifo.near_location!!)
        body.addFormDataPart("detail", ifo.detail!!)
        body.addFormDataPart("email", ifo.email!!)
        body.addFormDataPart("password", ifo.password!!)
        body.addFormDataPart("name", ifo.name!!)
        body.addFormDataPart("tel", ifo.tel!!)

        // Guests send an empty uid; the contact fields identify them instead.
        if (user.getLogInState()) {
            body.addFormDataPart("uid", user.getUserId())
        } else {
            body.addFormDataPart("uid", "")
        }

        body.addFormDataPart("type_id", ifo.type_id.toString())
        // A missing level or damage id is sent as an empty string rather than left out.
        body.addFormDataPart("level_id", ifo.level_id?.toString() ?: "")
        body.addFormDataPart("damage_id", ifo.damage_id?.toString() ?: "")
        body.addFormDataPart("latitude", ifo.latitude!!)
        body.addFormDataPart("longtitude", ifo.longtitude!!)

        val rBody = body.build()


        Log.e("user_id", user.getUserId())
        Log.e("ifo.subject", ifo.subject)
        Log.e("ifo.near_location", ifo.near_location)
        Log.e("ifo.detail", ifo.detail)
        Log.e("ifo.email", ifo.email)
        Log.e("ifo.name", ifo.name)
        Log.e("ifo.tel", ifo.tel)
        Log.e("ifo.type_id", ifo.type_id.toString())
        Log.e("ifo.level_id", ifo.level_id.toString())
        Log.e("ifo.damage_id", ifo.damage_id.toString())
        Log.e("ifo.latitude", ifo.latitude)
        Log.e("ifo.longtitude", ifo.longtitude)

        // The function name is passed with an empty JSON body because the multipart body below
        // carries all the data.
        val hAsyncTask = HttpService(this.functionName, "")
        // Indeterminate and shown until the reply handler dismisses it.
        pd = ProgressDialog.show(this, "", "กำลังส่งข้อมูล, กรุณารอสักครู่...", true)

        doAsync{
            val result = hAsyncTask.executeMultiType(rBody)
            uiThread{
                // Only a non-empty reply other than "[]" counts as success; anything else closes
                // the dialog with a failure message.
                if (result.isNotEmpty() && result != "[]") {
                    // updateList dismisses pd itself.
                    updateList(result)
                } else {
                    pd.dismiss()
                    Toast.makeText(this@SafetyActivity, "ส่งข้อมูลไม่สำเร็จ กรุณาลองใหม่อีกครั้ง", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * For guests the reply is read as the same user record update_user expects, which logs them
     * in. The dialog cannot be cancelled; its button opens MainActivity and closes this screen.
     */
    public fun updateList(result: String) {
        if (!user.getLogInState()) {
            update_user("normal", result)
        }

        pd.dismiss()

        val builder = androidx.appcompat.app.AlertDialog.Builder(this)
        builder.setTitle("")

        builder.setCancelable(false)
        builder.setMessage("ส่งข้อมูลเรียบร้อยแล้ว กรุณารอเจ้าหน้าที่ติดต่อกลับ")

        builder.setPositiveButton("ตกลง"){ dialog, which ->
            val intent = Intent(this, MainActivity::class.java)
            this.startActivity(intent)
            finish()
        }

        val dialog: androidx.appcompat.app.AlertDialog = builder.create()
        dialog.show()
    }

    /**
     * Derives the type from the path's extension, for example ".jpg" gives "image/jpeg". Returns
     * null when there is no extension or MimeTypeMap does not know it.
     */
    private fun getMimeType(url: String): String? {
        var type: String? = null
        val extension = MimeTypeMap.getFileExtensionFromUrl(url)
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
        }
        return type
    }

    private fun onItemsLoadComplete() {

    }

    private fun show_status(is_show: Boolean, message: String = "") {

    }

    private fun runLongTask(): String {
        json = initSync()
        val hAsyncTask = HttpServiceCompetition(this.functionName, json)
        return hAsyncTask.execute()
    }

    /**
     * The first page is start 0 with rows 10.
     */
    private fun initSync(): String {
        gsobj.start = this.start
        gsobj.rows = this.maxRows
        return gson.toJson(gsobj)
    }

    /**
     * Resets paging to the first page before the list is reloaded.
     */
    private fun refreshItems() {
        start = 0

        wa.clearDataArray()

        onItemsLoadComplete()
    }

    /**
     * Rounds to the nearest pixel, for example 16dp at density 2.0 gives 32px.
     */
    private fun dpToPx(dp: Int): Int {
        val r = resources
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), r.displayMetrics))
    }

    /**
     * setup_spinner runs only when the category reply is non-empty and not "[]".
     */
    private fun callGetSyncCate() {
        // No body is sent; the query is part of fn_name_cate.
        var hAsyncTask = HttpService(this.fn_name_cate, "")
        doAsync {
            var result = hAsyncTask.execute()
            uiThread {
                if (result.isNotEmpty() && result != "[]") {
                    alist = JSArrayObject(result).getJSObject()!!

                    // Runs on the UI thread, so the spinner is built there.
                    this@SafetyActivity.setup_spinner()
                }
            }
        }
    }

    /**
     * catelist and cateid are filled in the same loop, so a name and its id share an index.
     * Entries are appended without clearing, so a second call adds the categories again.
     */
    fun setup_spinner() {

        val size = alist.size
        for (i in 0..size - 1) {
            val item = alist[i]

            val parser = JsonParser()
            val rootObject = parser.parse(item) as JsonObject

            // Every item must have subject and id, both read as strings.
            catelist.add(rootObject.get("subject").asString)
            cateid.add(rootObject.get("id").asString)
        }

        val adapter = ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, catelist)
        findViewById<Spinner>(R.id.spinner).adapter = adapter
        // A Spinner also reports its first selection after layout, so cid_choose takes the
        // selected row's id even without a user action.
        findViewById<Spinner>(R.id.spinner).onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>) {

            }

            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                // position indexes cateid because both lists were built together.
                cid_choose = cateid.get(position)
            }
        }

        // Preselects the category passed in as cid; indexOf gives -1 when that id is not in the
        // list.
        findViewById<Spinner>(R.id.spinner).setSelection(cateid.indexOf(cid))
    }

}
