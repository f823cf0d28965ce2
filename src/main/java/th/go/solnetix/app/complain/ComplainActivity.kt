/*
 * Collects the first step of a complaint: a category from a server-loaded list, a subject and
 * description, images from a gallery picker or the camera, and a map location. It then serializes
 * all of these with Gson and passes the JSON string to ComplainActivity2. onCreate sets up the
 * drawer and login header, then checks connectivity, and only a connected device reaches init,
 * which loads categories asynchronously, shows a terms dialog and attaches the picker listeners.
 * Picker, camera and map results come back through onActivityResult and feed either the
 * ImageComplainList adapter or the latitude and longitude fields. Login state is reloaded on each
 * resume, and the camera's file path survives recreation through saved state.
 */
package th.go.solnetix.app.complain

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.text.TextUtils
import android.util.Log
import android.util.TypedValue
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.FileProvider
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.darsh.multipleimageselect.activities.AlbumSelectActivity
import com.darsh.multipleimageselect.helpers.Constants
import com.darsh.multipleimageselect.models.Image
import com.facebook.login.LoginManager
import com.google.android.material.navigation.NavigationView
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import th.go.solnetix.app.R
import th.go.solnetix.app.library.Object.GsonObject
import th.go.solnetix.app.library.adapter.ImageComplainList
import th.go.solnetix.app.library.module.CustomNavigation
import th.go.solnetix.app.library.service.ConnectionServices
import th.go.solnetix.app.library.service.HttpService
import th.go.solnetix.app.library.service.JSArrayObject
import th.go.solnetix.app.library.utils.DialogCondition
import th.go.solnetix.app.library.utils.User
import th.go.solnetix.app.main.LoginActivity
import th.go.solnetix.app.map.MapsActivity

class ComplainActivity : AppCompatActivity(),  NavigationView.OnNavigationItemSelectedListener{

    /**
     * Reassigned from a fresh User(this) in checkLogin and recheckLogin, so it reflects the stored
     * login state at that moment; checkInputed later reads userId from it.
     */
    private lateinit var user: User
    private lateinit var header: View
    /**
     * Path and query handed to HttpService to fetch the complaint categories.
     */
    private val functionName = "categoryList/?cmd=complain"
    private var pd : ProgressDialog? = null
    /**
     * Single form object that checkInputed and sendDataToNext fill in and then serialize; each
     * press of next overwrites its fields.
     */
    private val gsobj = GsonObject()

    private val gson = Gson()

    /**
     * Category id picked in the spinner; it stays empty while the prompt row is selected, because
     * that row maps to an empty id.
     */
    private var cid_choose = ""

    /**
     * Strings returned by MapsActivity; they stay empty if no location was picked and are copied
     * as they are into the form object.
     */
    private var latitude = ""
    private var longitude = ""
    private var json = ""
    private val iService = ConnectionServices()
    /**
     * Raw JSON strings, one per category, each read for its "subject" and "id" keys.
     */
    var alist =  arrayListOf<String>()
    /**
     * catelist and cateid are parallel lists, so spinner position i gives the label from catelist
     * and the id from cateid.
     */
    private var catelist = arrayListOf<String>()
    private var cateid = arrayListOf<String>()
    private lateinit var dc : DialogCondition
    private val REQUEST_IMAGE_CAPTURE = 123
    /**
     * Request codes that separate the results handled in onActivityResult; the album picker uses
     * the library's own Constants.REQUEST_CODE instead.
     */
    private val REQUEST_TAKE_PHOTO = 111
    private val REQUEST_MAP = 100
    /**
     * Absolute path of the file the camera writes into; it is set before the camera opens and read
     * when it returns.
     */
    private var mCurrentPhotoPath: String? = null
    /**
     * initImage replaces this adapter, so the instance created here is only in use until then.
     */
    private var sl = ImageComplainList(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_complain_1)
        // Restoring the path lets a camera result be handled even if the activity was destroyed
        // while the camera app was in front.
        mCurrentPhotoPath = savedInstanceState?.getString("mCurrentPhotoPath")

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        val toggle = ActionBarDrawerToggle(
                this, findViewById<DrawerLayout>(R.id.drawer_layout), findViewById<Toolbar>(R.id.toolbar), R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        findViewById<DrawerLayout>(R.id.drawer_layout).addDrawerListener(toggle)

        toggle.syncState()
        findViewById<NavigationView>(R.id.nav_view).setNavigationItemSelectedListener(this)

        setupNavigationUser()

        checkInternetAlert()
    }

    override fun onResume() {
        super.onResume()
        recheckLogin()
    }

    /**
     * onResume also runs after returning from LoginActivity, so a user who is still logged out has
     * this screen closed instead of seeing the form.
     */
    private fun recheckLogin(){
        user = User(this)

        if (user.logInState == false){
            finish()
        }
    }

    private fun setupNavigationUser(){

        findViewById<NavigationView>(R.id.nav_view).setNavigationItemSelectedListener(this)
        // A null tint keeps the menu icons in their own colors.
        findViewById<NavigationView>(R.id.nav_view).itemIconTintList = null

        // First header view of the drawer; it holds the login, logout and name views used by the
        // methods below.
        header = findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)

        setLoginButton()
        setLogOut()

        checkLogin()

    }

    private fun setLoginButton(){
        header.findViewById<Button>(R.id.login).setOnClickListener {
            val intent = Intent(this, LoginActivity::class.java)
            startActivity(intent)
        }
    }

    private fun setLogOut(){

        header.findViewById<TextView>(R.id.logout).setOnClickListener {
            val builder: AlertDialog.Builder  = AlertDialog.Builder(this)
            builder.setMessage("ยืนยันการออกจากระบบ?")
            // Confirming calls logout, which re-runs checkLogin and therefore opens LoginActivity.
            builder.setPositiveButton("ยืนยัน") { di, i ->
                logout()
                Toast.makeText(applicationContext,
                        "ออกจากระบบแล้ว", Toast.LENGTH_SHORT).show()
            }
            builder.setNegativeButton("ยกเลิก") { di, i ->
                di.dismiss()
            }
            builder.show()
        }
    }

    /**
     * Toggles which header block is visible; when logged out it also starts LoginActivity with a
     * "redirect" extra naming this screen.
     */
    private fun checkLogin(){
        user = User(this)

        if(user.logInState == true){

            header.findViewById<LinearLayout>(R.id.not_login).visibility = View.GONE
            header.findViewById<LinearLayout>(R.id.loged_in).visibility = View.VISIBLE

            setLogInNav()

        }else{
            header.findViewById<LinearLayout>(R.id.not_login).visibility = View.VISIBLE
            header.findViewById<LinearLayout>(R.id.loged_in).visibility = View.GONE
            val intent = Intent(this, LoginActivity::class.java)
            intent.putExtra("redirect","ComplainActivity")
            startActivity(intent)
        }
    }

    private fun setLogInNav(){
        Log.e("userFullname",user.userFullname)
        header.findViewById<TextView>(R.id.fullname).text = user.userFullname

    }

    /**
     * Sessions of type "fb" are also ended through the Facebook SDK's LoginManager before stored
     * data is cleared and checkLogin sends the user to log in.
     */
    fun logout() {
        if (user.logInType == "fb"){
            LoginManager.getInstance().logOut();
        }
        user.clearUserData()
        checkLogin()
    }

    //check internet connection
    private fun checkInternetAlert() {
        // With no connection, the form is replaced by the status message and init never runs, so
        // categories, the terms dialog and the listeners stay unset.
        if (iService != null) {
            if (!iService.isInternetConnected(this)) {
                //show no internet connection
                val noInternet = this.resources.getString(R.string.no_internet)
                show_status(true, noInternet)
            } else {
                init()
            }
        }else{
            init()
        }
    }

    /**
     * is_show true hides the form and shows text; false restores the form and hides the status
     * block.
     */
    private fun show_status(is_show: Boolean, text : String = ""){
        if(is_show){
            findViewById<ScrollView>(R.id.scrollView).visibility = View.GONE
            findViewById<LinearLayout>(R.id.show_status).visibility = View.VISIBLE
            findViewById<TextView>(R.id.text_status).text = text
        }else{
            findViewById<ScrollView>(R.id.scrollView).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.show_status).visibility = View.GONE
        }
    }

    /**
     * Category loading runs in the background, so the terms dialog and listeners are set up while
     * it is still pending.
     */
    private fun init(){

        callGetSyncCate()
        initConditionDialog()
        initOption()

        findViewById<Button>(R.id.next_btn)!!.setOnClickListener {

            checkInputed()
        }

    }

    //dialog for terms of services
    private fun initConditionDialog(){

        dc = DialogCondition(this);
        dc.show();
    }

    private fun initOption(){

        findViewById<LinearLayout>(R.id.choose_img).setOnClickListener {
            setChooseImage()
        }
        findViewById<LinearLayout>(R.id.choose_camera).setOnClickListener {
            setOpenCamera()
        }

        findViewById<LinearLayout>(R.id.choose_location).setOnClickListener {
            setOpenMap()
        }

        initImage()

    }

    private fun setOpenMap(){
        val intent = Intent(this, MapsActivity::class.java)
        startActivityForResult(intent, REQUEST_MAP)
    }

    private fun setOpenCamera(){
        dispatchTakePictureIntent()
    }

    /**
     * resolveActivity skips devices without a camera app. The file is created first so the camera
     * writes the full image to the EXTRA_OUTPUT URI, and if creation throws, no camera is opened.
     */
    private fun dispatchTakePictureIntent() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(packageManager) != null) {
            // Create the File where the photo should go
            var photoFile: File? = null
            try {
                photoFile = createImageFile()
            } catch (ex: IOException) {
                // Error occurred while creating the File
            }

            // Continue only if the File was successfully created
            if (photoFile != null) {
                // A FileProvider content URI lets the camera app write into app storage; the
                // authority string has to match a provider declared for the app.
                val photoURI = FileProvider.getUriForFile(this,
                        "th.go.krc.app.fileprovider",
                        photoFile)
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO)
            }
        }
    }

    /**
     * The name is built from "JPEG_", a yyyyMMdd_HHmmss timestamp and "_", and createTempFile
     * appends a unique part and ".jpg", so two photos in the same second still get different
     * files.
     */
    @Throws(IOException::class)
    private fun createImageFile(): File {
        // Create an image file name
        val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val imageFileName = "JPEG_" + timeStamp + "_"

        // App-specific external pictures directory with a subfolder, created on first use.
        var storageDir = File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "CitizenGuide")

        if (!storageDir.exists()) {

            storageDir.mkdirs();
        }

        val image = File.createTempFile(
                imageFileName, /* prefix */
                ".jpg", /* suffix */
                storageDir      /* directory */
        )

        // Save a file: path for use with ACTION_VIEW intents
        mCurrentPhotoPath = image.absolutePath
        return image
    }

    private fun setChooseImage(){
        val intent = Intent(this, AlbumSelectActivity::class.java)
        //set limit on number of images that can be selected
        intent.putExtra(Constants.INTENT_EXTRA_LIMIT, 5);
        // The picker lets up to five images be chosen per pick; its result returns under
        // Constants.REQUEST_CODE.
        startActivityForResult(intent, Constants.REQUEST_CODE)
    }

    /**
     * Shows the chosen images in a horizontal list; when the adapter reports "removeItem", the
     * image block's visibility is checked again.
     */
    private fun initImage(){

        sl = ImageComplainList(this)
        findViewById<RecyclerView>(R.id.recycler_image).adapter = sl
        findViewById<RecyclerView>(R.id.recycler_image).layoutManager = LinearLayoutManager(this,LinearLayoutManager.HORIZONTAL,false)
        sl.setOnItemClickedListener(object : ImageComplainList.OnItemClickedListener{
            override fun onItemClicked(s: String) {

                if(s == "removeItem"){
                    checkHaveImage()
                }
            }
        })

    }

    /**
     * The image block is shown only while the adapter holds at least one item.
     */
    private fun checkHaveImage(){
        Log.e("getItemCount",sl.getItemCount().toString())
        if(sl.getItemCount() > 0){
            findViewById<LinearLayout>(R.id.show_img).visibility = View.VISIBLE
        }else{
            findViewById<LinearLayout>(R.id.show_img).visibility = View.GONE
        }

    }

    /**
     * Called from the UI-thread callback in callGetSyncCate. Position 0 is a prompt with an empty
     * id, so validation fails until a real category is chosen. For example, two entries in alist
     * give three rows, and choosing row 2 sets cid_choose to cateid[2], which is the second
     * category's id.
     */
    fun setup_spinner(){

        catelist.add(this.resources.getString(R.string.complain_select_subject));
        cateid.add("")

        alist.forEach { n ->
            var jsonref = JsonParser().parse(n) as JsonObject
            catelist.add(jsonref["subject"].asString)
            cateid.add(jsonref["id"].asString)
        }

        val spinnerAdapter  = ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, catelist);
        findViewById<Spinner>(R.id.spinner).adapter = spinnerAdapter;
        findViewById<Spinner>(R.id.spinner).onItemSelectedListener = object: AdapterView.OnItemSelectedListener{
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                cid_choose = cateid[position]

            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }

        // Hides the progress bar that callGetSyncCate showed.
        this.toggleProcessing("hide");

    }

    /**
     * Both checks always run, so both errors can appear at once; if both fail, focus goes to the
     * description, because focusView is assigned last. Only a form with neither field empty moves
     * on to sendDataToNext.
     */
    private fun checkInputed(){
        findViewById<EditText>(R.id.desc).setError(null)

        var cancel = false
        var focusView:View? = null
        gsobj.cid = cid_choose
        gsobj.description = findViewById<EditText>(R.id.desc).text.toString()
        gsobj.uid = user.userId


        //Check for a selected category
        if (TextUtils.isEmpty(gsobj.cid)) {
            (findViewById<Spinner>(R.id.spinner).getSelectedView() as TextView?)?.error = getString(R.string.error_field_required)
            focusView = findViewById<Spinner>(R.id.spinner)
            cancel = true
        }

        //Check for a description
        if (TextUtils.isEmpty(gsobj.description)) {
            findViewById<EditText>(R.id.desc).error = getString(R.string.error_field_required)
            focusView = findViewById<EditText>(R.id.desc)
            cancel = true
        }


        // cancel is only true when one of the checks also set focusView.
        if (cancel){
            focusView!!.requestFocus()
        }else{
            sendDataToNext()
        }
    }

    /**
     * Completes the form object with the adapter's string form of the images, the subject, the
     * description and the location, then passes the serialized JSON as the "json_data" extra; this
     * screen stays open underneath.
     */
    private fun sendDataToNext(){

        gsobj.cid = cid_choose
        gsobj.img_path = sl.getDataToString()
        gsobj.sendName = findViewById<EditText>(R.id.subject).text.toString()
        gsobj.sendText = findViewById<EditText>(R.id.desc).text.toString()
        gsobj.latitude = latitude
        gsobj.longtitude = longitude

        json = Gson().toJson(gsobj)

        Intent(this, ComplainActivity2::class.java).also {

            it.putExtra("json_data", json)

            startActivity(it)
        }

    }

    /**
     * Only "show" makes the bar visible; any other string hides it.
     */
    private fun toggleProcessing(s:String){

        if(s == "show"){
            findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.VISIBLE
        }else{
            findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
        }

    }

    /**
     * The HTTP request executes inside doAsync off the main thread, and the spinner is built in
     * uiThread, where views may be touched.
     */
    private fun callGetSyncCate(){
        this.toggleProcessing("show")
        var getData = HttpService(functionName, "")

        doAsync {
            val result = getData.execute()

            uiThread {

                // An empty result or "[]" builds no spinner, and the progress bar stays visible.
                if(result.length > 0 && result != "[]"){
                    alist = JSArrayObject(result).getJSObject()!!
                    setup_spinner()
                }

            }
        }

    }

    /**
     * Back closes an open drawer first and only leaves the screen when the drawer is already
     * closed.
     */
    override fun onBackPressed() {
        if (findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(GravityCompat.START)) {
            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }

    }

    /**
     * CustomNavigation handles the chosen item; this screen then finishes, since its class name is
     * not "MainActivity", and the drawer is closed.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {

        CustomNavigation(this,item.itemId)

        if(this.javaClass.simpleName != "MainActivity"){
            finish()
        }

        findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        return true
    }

    // The camera's photo path is kept across a recreation of this screen while the camera is open.
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("mCurrentPhotoPath", mCurrentPhotoPath)
    }

    /**
     * Three independent checks, each acting on its request code only when the result is RESULT_OK.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        // The picker returns its selection as a list of Image parcelables.
        if (requestCode == Constants.REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null) {
            val images = data.getParcelableArrayListExtra<Image>(Constants.INTENT_EXTRA_IMAGES)

            addImages(images)

        }

        if(requestCode == REQUEST_TAKE_PHOTO && resultCode == Activity.RESULT_OK){
            var array_images = arrayListOf<String>()
            // The single camera photo is wrapped in a list for the adapter's path-based method,
            // and a media scan is requested so it appears in the gallery.
            array_images.add(mCurrentPhotoPath.toString())
            galleryAddPic()

            addImagesPath(array_images)

        }

        // The map screen returns latitude and longitude strings, shown as, for example, "13.7,
        // 100.5" before the location block is revealed.
        if(requestCode == REQUEST_MAP && resultCode == Activity.RESULT_OK) {

            val lat = data!!.getStringExtra("latitude")
            val lon = data!!.getStringExtra("longitude")
            Log.i("lat",lat)
            Log.i("lon",lon)
            this.latitude = lat
            this.longitude = lon

            findViewById<TextView>(R.id.latlon).text = ("$lat, $lon")
            findViewById<LinearLayout>(R.id.block_location).visibility = View.VISIBLE

        }

    }

    /**
     * Broadcasts a media scanner request for the file at mCurrentPhotoPath.
     */
    private fun galleryAddPic() {
        Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE).also { mediaScanIntent ->
            val f = File(mCurrentPhotoPath!!)
            mediaScanIntent.data = Uri.fromFile(f)
            sendBroadcast(mediaScanIntent)
        }
    }

    /**
     * Adds the picked images to the adapter and refreshes the image block's visibility.
     */
    private fun addImages(al : ArrayList<Image>){
        sl.addDataArray(al)
        checkHaveImage()

        sl.getDataToString()
    }

    /**
     * Same as addImages, but for plain file paths such as the camera photo.
     */
    private fun addImagesPath(al : ArrayList<String>){
        sl.addDataArrayPath(al)
        checkHaveImage()

        sl.getDataToString()
    }

    /**
     * Converts dp to pixels using the display density; at density 2.0, 8 dp gives 16 px.
     */
    private fun dpToPx(dp: Int): Int {
        val r = resources
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), r.displayMetrics))
    }

}
