/*
 * Shows a service-request form: a category spinner filled from a server list, detail, phone and
 * name fields, images picked from the gallery or taken with the camera, and an optional map pin.
 * On creation it checks the connection and only then wires the buttons and requests the
 * categories; when offline it replaces the content with a status message instead. Attached images
 * live in an AttachImageAdapter, whose dataToString JSON is read back at submit time, while typed
 * fields and the map result are gathered in one InformObject. Submitting builds a multipart form,
 * posts it off the main thread and ends with a dialog that returns to MainActivity.
 */
package th.go.solnetix.app.service

import android.app.ProgressDialog
import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.net.Uri
import android.os.Bundle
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
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.darsh.multipleimageselect.activities.AlbumSelectActivity
import com.darsh.multipleimageselect.models.Image
import com.facebook.login.LoginManager
import com.google.android.material.navigation.NavigationView
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import de.hdodenhof.circleimageview.CircleImageView

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.json.JSONException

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
import th.go.solnetix.app.main.LoginActivity

class ServiceFormActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {

    private lateinit var wa: NewsAdapter
    /**
     * Paging values that initSync copies into gsobj before serializing it.
     */
    private var start = 0
    private var maxRows=10

    /**
     * Endpoint path for the category list that callGetSyncCate requests.
     */
    protected var fn_name_cate: String = "categoryList/?cmd=service_form"

    private var gsobj= GsonObject()
    private var gson= Gson()
    private var json=""
    /**
     * Endpoint name shared by sendInform's upload and runLongTask.
     */
    private val functionName="serviceFormAdd"
    /**
     * cid is the category passed in by the caller; cid_choose is the one actually sent, starting
     * equal to cid and then following the spinner.
     */
    private var cid=""
    private var cid_choose=""

    private val iService = ConnectionServices()

    private lateinit var sl: AttachImageAdapter
    /**
     * Raw category JSON strings from the server, one per element, parsed in setup_spinner.
     */
    private var alist = ArrayList<String>()

    /**
     * catelist and cateid are parallel: position i in the spinner shows catelist[i] and selects
     * cateid[i], so both must be appended together.
     */
    private var catelist = ArrayList<String>()
    private var cateid = ArrayList<String>()

    /**
     * Request codes that let onActivityResult tell the gallery, camera and map results apart.
     */
    private val REQUEST_GELERRY = 901
    private val REQUEST_TAKE_PHOTO = 902
    private val REQUEST_MAP = 903

    /**
     * Collects the form values; latitude and longtitude are only set by a map result, so they stay
     * null and go out as "" when no pin is chosen.
     */
    private val ifo= InformObject()


    /**
     * Set by createImageFile just before the camera starts and read back when its result arrives.
     */
    private var mCurrentPhotoPath: String = ""
    private var userId: String = ""

    private lateinit var user: User

    lateinit private var header: View

    /**
     * Created in sendInform and dismissed either in updateList or in the failure branch of the
     * upload callback.
     */
    private lateinit var pd: ProgressDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_service_form)
        // Restores the camera file path saved in onSaveInstanceState, so a photo result still
        // finds its file after the screen is recreated.
        mCurrentPhotoPath = savedInstanceState?.getString("mCurrentPhotoPath") ?: ""

        // Locked closed, so the navigation drawer cannot be swiped open on this screen.
        findViewById<DrawerLayout>(R.id.drawer_layout).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        user = User(this)

        checkInternetAlert()

        // The cid extra is read after init has already started the category request; that
        // request's uiThread block is queued on the main thread and runs only after onCreate
        // returns, so setup_spinner sees this cid.
        if(intent.extras!=null){
            cid= intent.extras!!.getString("cid")
            cid_choose=cid
        }

    }

    private fun setTintMenuBottom(){
        findViewById<ImageView>(R.id.img_btm_nav_safety).setColorFilter(ContextCompat.getColor(this, R.color.btm_tint), android.graphics.PorterDuff.Mode.MULTIPLY)
        findViewById<TextView>(R.id.text_btm_nav_safety).setTextColor(resources.getColor(R.color.btm_tint))
    }

    fun customClickBottom(v: View){
        CustomNavigationBottom(this,v.id)
    }

    /**
     * Each of these steps reads header, so header must be assigned before this is called.
     */
    private fun setupNavigationUser(){
        setLoginButton()
        setLogOut()
        checkLogin()
    }

    private fun setLoginButton(){
        header.findViewById<Button>(R.id.login).setOnClickListener{
            val intent = Intent(this, LoginActivity::class.java)
            startActivity(intent)
        }
    }

    private fun setLogOut(){
        header.findViewById<TextView>(R.id.logout).setOnClickListener{
            val builder = AlertDialog.Builder(this)
            builder.setMessage("ยืนยันการออกจากระบบ?")
            // Logging out happens only on the positive button; the negative button just closes the
            // dialog.
            builder.setPositiveButton("ยืนยัน") { dialog, which ->
                logout()
                Toast.makeText(applicationContext, "ออกจากระบบแล้ว", Toast.LENGTH_SHORT).show()
            }
            builder.setNegativeButton("ยกเลิก") { dialog, which ->
                dialog.dismiss()
            }
            builder.show();


        }
    }

    private fun checkLogin(){
        // User is recreated so the header reflects the stored login state as it is now, e.g. right
        // after clearUserData.
        this.user = User(this)
        if(this.user.getLogInState()){

            // Exactly one of the two header panels is visible: the login prompt or the user's
            // avatar and name.
            header.findViewById<LinearLayout>(R.id.not_login).visibility=View.GONE
            header.findViewById<LinearLayout>(R.id.loged_in).visibility=View.VISIBLE

            setLogInNav()
        }else{

            header.findViewById<LinearLayout>(R.id.not_login).visibility=View.VISIBLE
            header.findViewById<LinearLayout>(R.id.loged_in).visibility=View.GONE
        }
    }

    private fun setLogInNav(){
        Glide.with(this)
                .load(user.getUserAvatar())
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(header.findViewById<CircleImageView>(R.id.avatar))
        val fullname: TextView =header.findViewById(R.id.fullname)
        fullname.setText(user.getUserFullname())
    }
    fun logout(){
        // The Facebook session is ended only for users whose login type is "fb"; every logout
        // clears the stored user data and refreshes the header.
        if(user.getLogInType()=="fb"){
            LoginManager.getInstance().logOut()
        }
        user.clearUserData()
        checkLogin()
    }



    private fun checkInternetAlert() {
        // This is the only path to init, so listeners and categories are set up only when a
        // connection exists at creation time; offline, the form stays hidden behind the
        // no_internet text.
        if (iService?.isInternetConnected(this)!!) {
            init()
        } else {
            val text=resources.getString(R.string.no_internet)
            show_status(true,text)
        }
    }

    private fun checkInternet() {
        if (iService?.isInternetConnected(this)!!) {
            init()
        } else {
            // When still offline, checkInternetAlert shows the status panel rather than
            // initializing.
            checkInternetAlert()
        }
    }

    private fun show_status(is_show:Boolean,text:String=""){
        // Toggles between the form, held in the swipe layout, and the status panel; text is
        // applied only when the status panel is shown.
        if(is_show){
            findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).visibility=View.GONE
            findViewById<LinearLayout>(R.id.show_status).visibility=View.VISIBLE
            findViewById<TextView>(R.id.text_status).setText(text)
        }else{
            findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).visibility=View.VISIBLE
            findViewById<LinearLayout>(R.id.show_status).visibility=View.GONE
        }


    }

    private fun init() {
        // The category request starts first and fills the spinner later; the listeners below are
        // active immediately.
        callGetSyncCate()

        findViewById<Button>(R.id.next_btn).setOnClickListener{
            checkInput1()
        }

        findViewById<LinearLayout>(R.id.choose_img).setOnClickListener{
            setChooseImage()
        }

        findViewById<LinearLayout>(R.id.choose_camera).setOnClickListener{
            setTakePicture()
        }

        findViewById<Button>(R.id.choose_location).setOnClickListener{
            startActivityForResult(Intent(this, MapsResultActivity::class.java), REQUEST_MAP)
        }

        // The adapter is created here, so sl is ready before any picker, camera or map result can
        // arrive.
        initImage()

    }

    private fun initImage(){
        sl = AttachImageAdapter(this)
        findViewById<RecyclerView>(R.id.recycler_image).adapter = sl
        findViewById<RecyclerView>(R.id.recycler_image).layoutManager = LinearLayoutManager(this, LinearLayout.HORIZONTAL, false)

        // Only "removeItem" events matter here: they recheck whether the image strip should still
        // be shown after a removal.
        sl.setOnItemClickedListener(object: AttachImageAdapter.OnItemClickedListener {
            override fun onItemClicked(cid: String,id: String) {
                if(cid=="removeItem"){
                    checkHaveImage()
                }

            }
        })

    }

    private fun checkHaveImage(){
        // The image strip is visible only while the adapter holds at least one item.
        if(sl.itemCount>0){
            findViewById<LinearLayout>(R.id.show_img).visibility=View.VISIBLE
        }else{
            findViewById<LinearLayout>(R.id.show_img).visibility=View.GONE
        }
    }

    // The camera's photo path is kept across a recreation of this screen while the camera is open.
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("mCurrentPhotoPath", mCurrentPhotoPath)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Any result that is not RESULT_OK is ignored for all three request codes.
        if (resultCode == RESULT_OK) {
            if(requestCode==REQUEST_GELERRY){
                // The album picker returns the chosen images as a parcelable list under "images".
                val images = data!!.getParcelableArrayListExtra<Image>("images")

                addImages(images)

                Log.i("REQUEST_GELERRY",images.size.toString())
            }else if(requestCode==REQUEST_TAKE_PHOTO){
                // The camera writes to the file prepared in createImageFile, so its result is
                // taken from mCurrentPhotoPath rather than from data.
                var al=ArrayList<String>()
                al.add(mCurrentPhotoPath)

                galleryAddPic()

                addImagesPath(al)

            }else if(requestCode==REQUEST_MAP){
                // Coordinates arrive as strings and are parsed to Double only for reverse
                // geocoding.
                ifo.latitude=data?.getStringExtra("latitude")
                ifo.longtitude=data?.getStringExtra("longitude")

                Log.i("request latitude",ifo.latitude)
                Log.i("request longitude",ifo.longtitude)

                val add=geoAddress(ifo.latitude!!.toDouble(),ifo.longtitude!!.toDouble())

                // The label joins the two raw strings, e.g. "7.5" and "100.1" become "7.5, 100.1".
                val latlon=ifo.latitude +", "+ifo.longtitude
                val pin_address=geoAddress(ifo.latitude!!.toDouble(),ifo.longtitude!!.toDouble())

                findViewById<TextView>(R.id.latlon).setText(latlon)
                findViewById<TextView>(R.id.pin_address).setText(pin_address)

                findViewById<LinearLayout>(R.id.block_location).visibility=View.VISIBLE
            }
        }
    }

    /**
     * This asks the Geocoder for at most one match and returns only the first address line of that
     * match, or "" when there is none or the geocoding service cannot be reached.
     */
    private fun geoAddress(latitude:Double,longitude:Double):String{
        val geocoder: Geocoder = Geocoder (this, Locale.getDefault())
        val addresses: MutableList<Address> = try { geocoder.getFromLocation(latitude,longitude,1) ?: return "" } catch (e: IOException) { return "" }
        if (addresses.isEmpty()) return ""
        val address: String = addresses.get(0).getAddressLine(0)

        return address

    }

    private fun addImagesPath(al: ArrayList<String>) {
        // Appends the paths to the adapter, then updates the strip's visibility.
        sl.addDataArrayPath(al)
        checkHaveImage()

        sl.dataToString
    }

    private fun galleryAddPic() {
        // Asks the media scanner to index the new photo file at mCurrentPhotoPath.
        val mediaScanIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
        val f = File(mCurrentPhotoPath)
        mediaScanIntent.data = Uri.fromFile(f)
        this.sendBroadcast(mediaScanIntent)
    }

    private fun addImages(al: ArrayList<Image>) {
        sl.addDataArray(al)
        checkHaveImage()

        sl.dataToString
    }

    private fun setChooseImage(){
        val intent = Intent(this, AlbumSelectActivity::class.java)
        // The album picker is told to allow at most 5 images in one selection.
        intent.putExtra("limit", 5)
        startActivityForResult(intent, REQUEST_GELERRY)
    }

    private fun setTakePicture(){
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(packageManager) != null) {
            // Create the File where the photo should go
            var photoFile: File? = null
            try {
                // createImageFile also sets mCurrentPhotoPath as a side effect, which must happen
                // before the camera starts.
                photoFile = createImageFile()
            } catch (ex: IOException) {
                // Error occurred while creating the File
                ex.printStackTrace()
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The FileProvider content URI is given as EXTRA_OUTPUT, so the camera app writes
                // the full image into photoFile.
                val photoURI: Uri = FileProvider.getUriForFile(this, "th.go.phatthalungcity.app.fileprovider", photoFile)
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                startActivityForResult(takePictureIntent,REQUEST_TAKE_PHOTO)
            }
        }
    }



    @Throws(IOException::class)
    private fun createImageFile(): File {
        // Create an image file name
        val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        // The prefix is "JPEG_" plus the yyyyMMdd_HHmmss timestamp plus "_"; createTempFile
        // appends a unique number and ".jpg", so two photos taken in the same second still get
        // different files.
        val imageFileName: String = "JPEG_${timeStamp}_"

        val storageDir: File = File(getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES), "SaftyKrabi")
        // The Pictures subfolder is created on first use.
        if (!storageDir.exists()) storageDir.mkdirs()

        val image: File =File.createTempFile(
                imageFileName, /* prefix */
                ".jpg", /* suffix */
                storageDir /* directory */
        )

        mCurrentPhotoPath = image.absolutePath
        return image
    }



    private fun checkInput1(){
        // The typed values are copied into ifo before validation, so sendInform reads them from
        // ifo.
        ifo.detail=findViewById<EditText>(R.id.text_detail).text.toString()
        ifo.cid=cid_choose
        ifo.tel=findViewById<EditText>(R.id.text_tel).text.toString()
        ifo.name=findViewById<EditText>(R.id.text_user).text.toString()


        var cancel = false
        var focusView: View? = null



        // Checks run in the order detail, tel, name, and focusView is overwritten by each failure,
        // so focus ends on the last empty one: with detail and tel empty and name filled, both
        // show errors and tel gets focus.
        if (TextUtils.isEmpty(ifo.detail)) {
            findViewById<EditText>(R.id.text_detail).error = getString(R.string.error_field_required)
            focusView = findViewById<EditText>(R.id.text_detail)
            cancel = true
        }

        if (TextUtils.isEmpty(ifo.tel)) {
            findViewById<EditText>(R.id.text_tel).error = getString(R.string.error_field_required)
            focusView = findViewById<EditText>(R.id.text_tel)
            cancel = true
        }

        if (TextUtils.isEmpty(ifo.name)) {
            findViewById<EditText>(R.id.text_user).error = getString(R.string.error_field_required)
            focusView = findViewById<EditText>(R.id.text_user)
            cancel = true
        }





        // Category and location are not validated here; cid_choose is sent as it stands.
        if (cancel) {
            // There was an error; don't send the form and focus the last
            // form field with an error.
            focusView!!.requestFocus()
        } else {
            sendInform()
        }


    }


    private fun sendInform(){
        val multipartBody = MultipartBody.Builder().setType(MultipartBody.FORM)

        try {
            // dataToString is read as a JSON array of strings, each an object whose "img" field
            // holds a local file path.
            var alist=JSArrayObject(sl.dataToString!!).getJSObject()!!
            for (i in 0 until alist.size ) {
                val json_obj = JsonParser().parse(alist[i])
                val img = (json_obj as JsonObject)["img"].asString
                val file= File(img)
                Log.d("img $i",img)
                if(file.exists()){
                    // The MIME type is looked up from the file extension, so ".jpg" gives
                    // "image/jpeg"; an unknown extension is sent as JPEG too.
                    val mediaType = MediaType.parse(getMimeType(img) ?: "image/jpeg")

                    // Part names follow the list index, so a missing file leaves a gap: if the
                    // second of three files is gone, the parts are img0 and img2.
                    multipartBody.addFormDataPart("img"+i,file.name, RequestBody.create(mediaType, file))
                }else{
                    Log.d("upload","file not exist ")
                }
            }
        } catch (e: JSONException) {
            // Only JSONException is caught here, and the text fields are still sent without
            // images.
            e.printStackTrace()
        }


        multipartBody.addFormDataPart("detail",ifo.detail!!)
        multipartBody.addFormDataPart("name",ifo.name!!)
        multipartBody.addFormDataPart("tel",ifo.tel!!)

        // Signed-out users are sent with an empty uid.
        if(user.getLogInState()){
            multipartBody.addFormDataPart("uid",user.getUserId())
        }else{
            multipartBody.addFormDataPart("uid","")
        }

        multipartBody.addFormDataPart("cid",ifo.cid)
        multipartBody.addFormDataPart("latitude",ifo.latitude ?: "")
        // The form field is spelled "longtitude", matching ifo's property name.
        multipartBody.addFormDataPart("longtitude",ifo.longtitude ?: "")


        val resBody:MultipartBody=multipartBody.build()
        val service = HttpService(functionName,"")

        // The progress dialog is dismissed in updateList, or with a failure message when the reply
        // is empty or "[]".
        pd = ProgressDialog.show(this, "",
                "กำลังส่งข้อมูล, กรุณารอสักครู่...",true)

        // The upload runs on a background thread; only the result handling below touches views.
        doAsync {
            var result = service!!.executeMultiType(resBody)

            uiThread {
                // An empty reply or the literal "[]" counts as failure; any other reply counts as
                // success.
                if(result.length > 0 && result!="[]"){
                    updateList(result)

                } else {
                    pd.dismiss()
                    Toast.makeText(this@ServiceFormActivity, "ส่งข้อมูลไม่สำเร็จ กรุณาลองใหม่อีกครั้ง", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    fun updateList(result:String){

        // The reply text itself is not inspected; reaching this method is enough to show the
        // success dialog.
        pd.dismiss()

        val builder = AlertDialog.Builder(this)
        builder.setTitle("")
        // The dialog cannot be dismissed by back or outside taps, so leaving goes through the OK
        // button, which opens MainActivity and finishes this screen.
        builder.setCancelable(false)

        builder.setMessage("ส่งเรื่องไปยังเจ้าหน้าที่ของเทศบาลเรียบร้อยแล้ว กรุณารอการติดต่อกลับจากเจ้าหน้าที่")

        builder.setPositiveButton("ตกลง") { dialog, which ->
            val intent = Intent(this, MainActivity::class.java)
            startActivity(intent)
            finish()
        }

        val dialog: AlertDialog = builder.create()
        dialog.show()
    }

    private fun getMimeType(url: String): String? {
        var type: String? = null
        // For "/x/JPEG_1_.jpg" the extension is "jpg", which maps to "image/jpeg"; an unmapped
        // extension yields null, which sendInform replaces with "image/jpeg".
        val extension = MimeTypeMap.getFileExtensionFromUrl(url)
        if (extension != null) {
            val mime = MimeTypeMap.getSingleton()
            type = mime.getMimeTypeFromExtension(extension)
        }
        return type
    }

    private fun runLongTask(): String {
        // Sends the paging JSON from initSync to functionName and returns the reply as-is.
        json=initSync()
        var svc= HttpServiceCompetition(functionName,json)
        val jsonResult=svc.execute()
        return jsonResult
    }

    private fun initSync():String{
        // With start 0 and maxRows 10, gsobj is serialized with those two values set.
        gsobj.start=start
        gsobj.rows=maxRows
        return gson.toJson(gsobj)
    }

    private fun refreshItems() {
        // Resets paging to the first page, empties wa and stops the refresh indicator.
        start = 0
        wa.clearDataArray()
        onItemsLoadComplete()
    }

    private fun onItemsLoadComplete() {
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)?.isRefreshing = false
    }

    override fun onBackPressed() {
        // An open drawer is closed first; only with the drawer closed does back leave the screen.
        if (findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(GravityCompat.START)) {
            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Handle navigation view item clicks here.
        CustomNavigation(this,item.itemId)
        if(this::class.java.simpleName!="MainActivity"){
            finish()
        }
        findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        return true
    }

    private fun dpToPx(dp: Int): Int {
        val r = resources
        // Converts density-independent pixels with the display metrics and rounds, e.g. 16 dp at
        // density 2.0 gives 32.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), r.displayMetrics))
    }

    private fun callGetSyncCate(){
        val service = HttpService(fn_name_cate,"")

        doAsync {
            var result = service!!.execute()
            uiThread {
                // On an empty or "[]" reply, alist is not replaced and the spinner is not set up.
                if(result.length > 0 && result!="[]"){
                    alist = JSArrayObject(result).getJSObject()!!
                    this@ServiceFormActivity.setup_spinner()
                }
            }
        }

    }

    fun setup_spinner(){

        for (i in 0 until alist.size ) {
            val json_obj = JsonParser().parse(alist[i])
            // Each category object must have "subject" and "id" fields; both lists grow together,
            // so a spinner position maps straight to an id.
            catelist.add((json_obj as JsonObject)["subject"].asString)
            cateid.add(json_obj["id"].asString)

        }

        val adapter = ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, catelist)
        findViewById<Spinner>(R.id.spinner).adapter = adapter

        findViewById<Spinner>(R.id.spinner).onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, l: Long) {
                // The chosen position's id becomes the category that checkInput1 copies into
                // ifo.cid.
                cid_choose=cateid[position]
            }

            override fun onNothingSelected(adapterView: AdapterView<*>) {
            }
        }

        // Preselects the caller's category; indexOf gives -1 when cid matches no id, for example
        // when no cid extra was passed.
        findViewById<Spinner>(R.id.spinner).setSelection(cateid.indexOf(cid))

    }
}
