/*
 * Shows one emergency report taken from the launching Intent's extras and lets the user change its
 * type, level, damage and status and attach up to five gallery images before sending the update.
 * onCreate starts a chain of three categoryList requests for type, level and damage, and each one
 * starts the next only after a non-empty reply. The last one calls setupSpinner, which fills the
 * spinners and then runs initData and initImage. Each spinner's label list and id list share
 * positions, with a placeholder of id 0 at index 0, so a selected position maps straight to an id.
 */
package th.go.solnetix.app.emergency

import android.Manifest
import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.Window
import android.webkit.MimeTypeMap
import android.widget.ArrayAdapter
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager

import com.darsh.multipleimageselect.activities.AlbumSelectActivity
import com.darsh.multipleimageselect.models.Image
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonParser

import java.io.File

import kotlinx.android.synthetic.main.activity_emergency_detail.*

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.json.JSONException

import th.go.solnetix.app.R
import th.go.solnetix.app.library.Object.CategoryObject
import th.go.solnetix.app.library.Object.InformObject
import th.go.solnetix.app.library.adapter.AttachImageAdapter
import th.go.solnetix.app.library.adapter.ShowImageAdapter
import th.go.solnetix.app.library.service.HttpService
import th.go.solnetix.app.library.service.JSArrayObject
import th.go.solnetix.app.library.utils.User

/**
 * The camera and Google API connection callbacks below are implemented with empty bodies, so only
 * map readiness and the client's connect and disconnect calls have any effect.
 */
class EmergencyDetailActivity : AppCompatActivity(), OnMapReadyCallback,
        GoogleMap.OnCameraMoveStartedListener,
        GoogleMap.OnCameraMoveListener,
        GoogleMap.OnCameraMoveCanceledListener,
        GoogleMap.OnCameraIdleListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Set only in onMapReady; reading it earlier, as addMarker does, throws because it is
     * lateinit.
     */
    private lateinit var mMap: GoogleMap
    private var mapFragment: SupportMapFragment? = null
    private var pd: ProgressDialog? = null
    private lateinit var user : User

    /**
     * Request codes that onActivityResult compares to decide how to read the returned Intent.
     */
    private val REQUEST_GELERRY = 901
    private val REQUEST_TAKE_PHOTO = 902
    /**
     * Path read on a REQUEST_TAKE_PHOTO result and by galleryAddPic for the media scan.
     */
    private var mCurrentPhotoPath = ""
    private val LOCATION_REQUEST_CODE = 200
    private var ggAPIClient: GoogleApiClient? = null
    /**
     * Replaced by a new adapter in initImage, which binds it to recycler_image2; updateList and
     * checkHaveImage read whichever instance is current.
     */
    private var sl = AttachImageAdapter(this)
    private val ifo = InformObject()
    private var inform_id = ""
    /**
     * Server function name that updateList sends the JSON update to.
     */
    private var functionName = "informUpdate"
    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features must be requested before content is set, so this comes ahead of
        // super.onCreate and setContentView.
        this.window.requestFeature(Window.FEATURE_ACTION_BAR)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_emergency_detail)

        user = User(this@EmergencyDetailActivity)
        Log.i("userClass",user.userClass)

        // Hides the form and shows progress until the three category requests finish and
        // setupSpinner reveals it.
        getInformCategory()

        mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        mapFragment!!.getMapAsync(this)

        // Connected in onStart and disconnected in onStop, so it must be built here before either
        // runs.
        ggAPIClient = GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build()

        choose_img.setOnClickListener {
            setChooseImage()
        }

    }

    /**
     * Opens the album picker capped at five images; the picked list returns to onActivityResult
     * under REQUEST_GELERRY.
     */
    private  fun setChooseImage(){
        val intent = Intent(this, AlbumSelectActivity::class.java)
        intent.putExtra("limit",5)
        startActivityForResult(intent,REQUEST_GELERRY)
    }

    /**
     * Adds the picked images to the adapter, then shows or hides the attachment area by the new
     * item count; the string from getDataToString is not used.
     */
    private fun addImages(al:ArrayList<Image>){
        sl.addDataArray(al)
        checkHaveImage()
        sl.getDataToString()
    }

    /**
     * Same as addImages but takes file paths, as used for a taken photo.
     */
    private fun addImagesPath(al:ArrayList<String>){
        sl.addDataArrayPath(al)
        checkHaveImage()
        sl.getDataToString()
    }
    /**
     * Broadcasts a media-scan request for the photo file at mCurrentPhotoPath.
     */
    private fun galleryAddPic() {
        Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE).also { mediaScanIntent ->
            val f = File(mCurrentPhotoPath)
            mediaScanIntent.data = Uri.fromFile(f)
            sendBroadcast(mediaScanIntent)
        }
    }

    /**
     * show_img2 is visible while the adapter holds at least one item and gone at zero, so it is
     * re-run after every add or remove.
     */
    private fun checkHaveImage(){
        Log.e("sssss",sl.itemCount.toString())
        val itemPosition = sl.itemCount
        if(itemPosition > 0){
            show_img2.visibility = View.VISIBLE
        }else{
            show_img2.visibility = View.GONE
        }
    }

    /**
     * Only RESULT_OK results are handled, so a cancelled picker leaves the attachments unchanged;
     * a gallery result expects a non-null Intent carrying "images".
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_GELERRY) {
                val images = data!!.getParcelableArrayListExtra<Image>("images")
                addImages(images)
                Log.i("REQUEST_GELERRY",images.size.toString())
            }else if(requestCode == REQUEST_TAKE_PHOTO){
                val filePath = ArrayList<String>()
                filePath.add(mCurrentPhotoPath)
                galleryAddPic()
                addImagesPath(filePath)
            }
        }
    }

    override fun onStart() {
        // Connects before super.onStart; onStop disconnects only when the client reports it is
        // connected.
        ggAPIClient!!.connect()
        super.onStart()
    }

    override fun onStop() {
        if (ggAPIClient!!.isConnected) {
            ggAPIClient!!.disconnect()
        }
        super.onStop()
    }

    /**
     * Stores the map, registers the camera listeners, and requests fine location only when it is
     * not granted and no rationale is due; when a rationale is due, nothing is requested.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap

        mMap.setOnCameraIdleListener(this)
        mMap.setOnCameraMoveStartedListener(this)
        mMap.setOnCameraMoveListener(this)
        mMap.setOnCameraMoveCanceledListener(this)


        val permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.ACCESS_FINE_LOCATION)) {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), LOCATION_REQUEST_CODE)
            }
        }
    }


    /**
     * Drops a marker at the point and moves the camera there at zoom 14 without animation.
     */
    private fun addMarker(lat: Double, lng: Double){
        Log.e("LatLng", "$lat///$lng")
        val latLng = LatLng(lat, lng)
        mMap.addMarker(MarkerOptions().position(latLng))
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 14.0f))
    }

    override fun onCameraIdle() {}

    override fun onCameraMove() {}

    override fun onCameraMoveCanceled() {}

    override fun onCameraMoveStarted(reason:Int) {}

    override fun onConnected(bundle: Bundle?) {

    }

    override fun onConnectionSuspended(i: Int) {

    }

    override fun onConnectionFailed(connectionResult: ConnectionResult) {

    }

    /**
     * Sends the update in two independent background calls. The attached files go as a multipart
     * form to informAdminReply, whose reply is ignored, and the ids go as JSON to functionName,
     * whose reply goes to completeUpdate. Neither call waits for the other, so their order on the
     * server is not fixed.
     */
    private fun updateList(i: Int, uid: String, type_id: Int, level_id: Int, damage_id: Int, status: Int) {

        val informObject = InformObject()
        informObject.id = i
        informObject.uid = uid
        informObject.type_id = type_id
        informObject.level_id = level_id
        informObject.damage_id = damage_id
        // Status is sent as a string, while the other ids stay numeric.
        informObject.status = status.toString()

        // Each attachment becomes one form part, and uploadKey ties the parts to the report.
        val builder  = MultipartBody.Builder().setType(MultipartBody.FORM)

        // Only JSONException is caught here; a file of unknown type is sent as a JPEG image.
        try {
            val jArray = JSArrayObject(sl.getDataToString()!!).jsObject!!
            // Part names use the list index, so a missing file leaves a gap: with entries 0 and 2
            // present and 1 missing, the parts are img0 and img2.
            for(i in 0 until jArray.size) {
                val jsonObject = JsonParser().parse(jArray[i]) as JsonObject
                val img = jsonObject.get("img").asString
                val file =  File(img)
                if(file.exists()) {
                    // For example "a.png" gives image/png; an extension with no mapped type falls
                    // back to image/jpeg.
                    val mimeType = getMimeType(img) ?: "image/jpeg"
                    builder.addFormDataPart("img"+i, file.name, RequestBody.create(MediaType.parse(mimeType), file))
                }
            }

        } catch (e: JSONException) {
            e.printStackTrace()
        }
        // Reads uploadKey from the launching Intent, the same key initImage uses to fetch existing
        // images.
        builder.addFormDataPart("uploadKey", intent.getStringExtra("uploadKey"))

        val requestBody = builder.build()
        if(requestBody.toString() != ""){
            val fnImg = "informAdminReply"
            val jsonString = ""
            val replyService = HttpService(fnImg,jsonString)
            doAsync {
                replyService.executeMultiType(requestBody)
                uiThread {

                }
            }
        }
        // The whole InformObject is serialized by Gson, so only the fields set above carry this
        // update's values.
        val jsonString = Gson().toJson(informObject)
        val ls = HttpService(functionName, jsonString)
        doAsync {
            val result = ls.execute()
            uiThread {
                completeUpdate(result)
            }
        }
    }
    /**
     * Takes the extension from the path with MimeTypeMap and looks up its type; returns null when
     * no type is mapped, and updateList then uses image/jpeg.
     */
    private fun getMimeType(url: String): String? {
        var type: String? = null
        val extension = MimeTypeMap.getFileExtensionFromUrl(url)
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
        }
        return type
    }
    /**
     * Shows the server's status as the dialog title and msg as its text. The dialog cannot be
     * cancelled, so closing it is the only way out, and that returns RESULT_OK to the caller and
     * finishes this screen.
     */
    fun completeUpdate(result:String){
        Log.i("completeUpdate",result)
        val jsonParser = JsonParser()
        // The reply is a JSON object that has "status" and "msg"; an empty reply, or one that is
        // not a JSON object, is reported as a failed send.
        val jo = try { jsonParser.parse(result) as? JsonObject } catch (e: JsonParseException) { null }
        if (jo == null) {
            Toast.makeText(this, "ส่งข้อมูลไม่สำเร็จ กรุณาลองใหม่อีกครั้ง", Toast.LENGTH_SHORT).show()
            return
        }
        // Both keys are read as strings.
        val status = jo.get("status").asString
        val msg = jo.get("msg").asString
        val builder = AlertDialog.Builder(this)
        builder.setTitle(status)
        builder.setCancelable(false)
        builder.setMessage(msg)
        builder.setPositiveButton("ปิด") { dialog, which ->
            dialog.dismiss()
            setResult(Activity.RESULT_OK)
            finish()
        }
        val alertDialog = builder.create()
        alertDialog.show()
    }

    /**
     * Parallel lists: typeId[i] is the id of typeSubject[i], and the same holds for level and
     * damage. Index 0 of each holds the placeholder with id 0, added by getInformCategory.
     */
    var typeId = ArrayList<Int>()
    var typeSubject = ArrayList<String>()
    var levelId = ArrayList<Int>()
    var levelSubject = ArrayList<String>()
    var damageId = ArrayList<Int>()
    var damageSubject = ArrayList<String>()
    /**
     * Filled in setupSpinner with the ids 0, 1 and 3 at positions 0, 1 and 2.
     */
    private var statusId = ArrayList<Int>()
    private var statusSubject = ArrayList<String>()

    /**
     * Seeds each list with its placeholder, then requests the informType list. On an empty or "[]"
     * reply, the chain stops here and the progress view stays in place of the form.
     */
    private  fun getInformCategory(){
        inform_layout.visibility = View.INVISIBLE
        progress_layout.visibility  = View.VISIBLE
        typeId.add(0)
        typeSubject.add("ประเภทของภัย")
        levelId.add(0)
        levelSubject.add("ระดับเหตุการณ์")
        damageId.add(0)
        damageSubject.add("ระดับความเสียหาย")
        val categoryObject = CategoryObject()
        categoryObject.cmd = "informType"
        val jsonString = Gson().toJson(categoryObject)
        val ls = HttpService("categoryList", jsonString)
        doAsync {
            val result = ls.execute()
            uiThread {
                // Only a non-empty reply that is not the empty array "[]" is parsed; each element
                // must be an object with id and subject.
                if (result.isNotEmpty() && result != "[]") {
                    val jsonArray = JSArrayObject(result)
                    val jsObjectArray = jsonArray.jsObject!!
                    val jCount: Int = jsObjectArray.size
                    for (i in 0 until jCount) {
                        val jsonObject = JsonParser().parse(jsObjectArray[i]) as JsonObject
                        typeId.add(jsonObject.get("id").asInt)
                        typeSubject.add(jsonObject.get("subject").asString)
                    }
                    // Starting the level request only after types are stored keeps the lists
                    // filled in order before setupSpinner reads them.
                    getInformCategory2()
                }
            }
        }
    }
    /**
     * Second step: loads informLevel entries after the level placeholder, then starts the damage
     * request.
     */
    fun getInformCategory2(){
        val categoryObject = CategoryObject()
        categoryObject.cmd = "informLevel"
        val jsonString = Gson().toJson(categoryObject)
        val ls = HttpService("categoryList", jsonString)
        doAsync {
            val result = ls.execute()
            uiThread {
                if (result.isNotEmpty() && result != "[]") {
                    val jsonArray = JSArrayObject(result)
                    val jsObjectArray = jsonArray.jsObject!!
                    val jCount: Int = jsObjectArray.size
                    for (i in 0 until jCount) {
                        val jsonObject = JsonParser().parse(jsObjectArray[i]) as JsonObject
                        levelId.add(jsonObject.get("id").asInt)
                        levelSubject.add(jsonObject.get("subject").asString)
                    }
                    getInformCategory3()

                }
            }
        }
    }
    /**
     * Last step: loads informDamage entries, then builds the spinners.
     */
    fun getInformCategory3(){
        val categoryObject = CategoryObject()
        categoryObject.cmd = "informDamage"
        val jsonString = Gson().toJson(categoryObject)
        val ls = HttpService("categoryList", jsonString)
        doAsync {
            val result = ls.execute()
            uiThread {
                if (result.isNotEmpty() && result != "[]") {
                    val jsonArray = JSArrayObject(result)
                    val jsObjectArray = jsonArray.jsObject!!
                    val jCount: Int = jsObjectArray.size
                    for (i in 0 until jCount) {
                        val jsonObject = JsonParser().parse(jsObjectArray[i]) as JsonObject
                        damageId.add(jsonObject.get("id").asInt)
                        damageSubject.add(jsonObject.get("subject").asString)
                    }
                    setupSpinner()

                }
            }
        }
    }

    /**
     * Reveals the form and gives each spinner an adapter over its label list, so spinner positions
     * equal list indexes. It must run before initData, which selects positions and reads the
     * lists.
     */
    fun setupSpinner(){
        inform_layout.visibility = View.VISIBLE
        progress_layout.visibility = View.INVISIBLE
        val adapter = ArrayAdapter(this@EmergencyDetailActivity,android.R.layout.simple_dropdown_item_1line,typeSubject)
        spinner_emerg_type.adapter = adapter
        val adapter2 = ArrayAdapter(this@EmergencyDetailActivity,android.R.layout.simple_dropdown_item_1line,levelSubject)
        spinner_emerg_level.adapter = adapter2
        val adapter3 = ArrayAdapter(this@EmergencyDetailActivity,android.R.layout.simple_dropdown_item_1line,damageSubject)
        spinner_damage_level.adapter = adapter3

        // The status list is built here, not fetched: for example, an incoming status of 3 is
        // found at position 2.
        statusId.add(0)
        statusSubject.add("รอการตรวจสอบ")
        statusId.add(1)
        statusSubject.add("กำลังดำเนินการ")
        statusId.add(3)
        statusSubject.add("ดำเนินการเรียบร้อยแล้ว")
        val adapter4 = ArrayAdapter(this@EmergencyDetailActivity,android.R.layout.simple_dropdown_item_1line,statusSubject)
        spinner_status.adapter = adapter4

        initData()

        initImage()
    }

    /**
     * Admin and superadmin users see both the admin and member layouts with user1 to user4 hidden;
     * any other class sees only the member layout.
     */
    private fun initData(){

        user = User(this)
        val user_class = user.userClass

        layout_4member.visibility = View.GONE
        layout_4admin.visibility = View.GONE
        if(user_class == "admin" || user_class == "superadmin"){
            layout_4admin.visibility = View.VISIBLE
            val type_id = intent.getIntExtra("type_id",0)
            layout_4member.visibility = View.VISIBLE
            user1.visibility = View.GONE
            user2.visibility = View.GONE
            user3.visibility = View.GONE
            user4.visibility = View.GONE
        }else{
            layout_4member.visibility = View.VISIBLE

        }

        // The launching Intent must carry extras; inform_id falls back to "0" when absent.
        val extras: Bundle = intent.extras!!
        inform_id  = extras.getString("inform_id","0")

        val id = intent.getIntExtra("id",0)
        val uid = user.userId
        var type_id = intent.getIntExtra("type_id",0)
        var level_id = intent.getIntExtra("level_id",0)
        var damage_id = intent.getIntExtra("damage_id",0)
        // The numeric status comes from "status_int", while the displayed status text comes from
        // "status".
        var status = intent.getIntExtra("status_int",0)

        val latitude = intent.getStringExtra("latitude")
        val longtitude = intent.getStringExtra("longtitude")

        text_subject.text = intent.getStringExtra("subject")
        text_full_name.text = intent.getStringExtra("name")
        text_tel.text = intent.getStringExtra("tel")
        text_email.text = intent.getStringExtra("email")
        text_date.text = intent.getStringExtra("create_date")
        text_near.text = intent.getStringExtra("near_location")
        text_com.text = intent.getStringExtra("emergency")
        text_detail.text = intent.getStringExtra("description")
        text_status.text = intent.getStringExtra("status")
        // Missing coordinate extras are null and show here as the text null.
        text_map.text = "$latitude, $longtitude"

        // The incoming type, level and damage ids are used directly as spinner positions and list
        // indexes. Index 0 is the placeholder, so an id of 0 leaves the placeholder selected and no
        // text is set below. Status ids 0, 1, 3 sit at positions 0, 1, 2, so status is looked up.
        spinner_emerg_type.setSelection(type_id)
        spinner_emerg_level.setSelection(level_id)
        spinner_damage_level.setSelection(damage_id)
        // indexOf finds the position of the status id, because status ids skip 2 and do not match
        // positions.
        spinner_status.setSelection(statusId.indexOf(status))
        if(type_id>0)
            text_type.text = typeSubject[type_id]
        if(level_id>0)
            text_level.text = levelSubject[level_id]
        if(damage_id>0)
            text_damage.text = damageSubject[damage_id]

        // On click, the current spinner positions are mapped back to ids through the parallel
        // lists, for example status position 2 becomes id 3, and then the update is sent.
        btn_update.setOnClickListener {
            type_id = typeId[spinner_emerg_type.selectedItemPosition]
            level_id = levelId[spinner_emerg_level.selectedItemPosition]
            damage_id = damageId[spinner_damage_level.selectedItemPosition]
            status = statusId[spinner_status.selectedItemPosition]

            updateList(id,
                    uid,
                    type_id,
                    level_id,
                    damage_id,
                    status
            )
        }

        // A missing or non-numeric coordinate, or a map not yet ready when addMarker reads mMap,
        // throws here and shows text_not_found instead of a marker.
        try{
            val lat = latitude.toDouble()
            val lng = longtitude.toDouble()
            addMarker(lat,lng)
        }catch (e: Exception){
            text_not_found.visibility = View.VISIBLE
        }

    }
    /**
     * Fetches the report's stored images by upload key in the background and, in the meantime,
     * sets up a fresh attachment adapter on recycler_image2 laid out horizontally.
     */
    private fun initImage(){
        // This local shadows the field of the same name; only upload_key is set before
        // serializing.
        val ifo = InformObject()
        ifo.upload_key = intent.getStringExtra("uploadKey")
        val jsonString = Gson().toJson(ifo)
        val ls = HttpService("informImage",jsonString)
        doAsync {
            val result = ls.execute()
            Log.i("result",result)
            uiThread {
                if (result.isNotEmpty() && result != "[]") {
                    showImage(result)
                }
            }
        }
        sl = AttachImageAdapter(this@EmergencyDetailActivity)
        recycler_image2.adapter = sl
        recycler_image2.layoutManager = LinearLayoutManager(this@EmergencyDetailActivity, LinearLayoutManager.HORIZONTAL, false)
        // When an attachment is removed, the visibility of the attachment area is checked again.
        sl.setOnItemClickedListener(object : AttachImageAdapter.OnItemClickedListener {
            override fun onItemClicked(cid: String, id: String) {
                if(cid ==  "removeItem")
                    checkHaveImage()
            }
        })
    }

    /**
     * Splits the image list by attact_type: "i" goes to recycler_image and "i_reply" to
     * recycler_reply, and any other type is dropped. Both sections are made visible even if one of
     * them has no images.
     */
    fun showImage(result:String){
        val sl = ShowImageAdapter(this@EmergencyDetailActivity)
        val sl2 = ShowImageAdapter(this@EmergencyDetailActivity)

        val dataToString  = ArrayList<ShowImageAdapter.ImageListObject>()
        val dataToString2  = ArrayList<ShowImageAdapter.ImageListObject>()
        val jsObjectArray = JSArrayObject(result).jsObject!!

        for (i in 0 until jsObjectArray.size) {
            val jsonObject = JsonParser().parse(jsObjectArray[i]) as JsonObject
            when (jsonObject.get("attact_type").asString) {
                "i" -> {
                    val io = ShowImageAdapter.ImageListObject()
                    // The id is the list size before adding, so ids run 0, 1, 2 within each list.
                    io.id = dataToString.size
                    io.img = jsonObject.get("filepath").asString
                    dataToString.add(io)
                }
                "i_reply" -> {
                    val io2 = ShowImageAdapter.ImageListObject()
                    io2.id = dataToString2.size
                    io2.img = jsonObject.get("filepath").asString
                    dataToString2.add(io2)
                }
            }
        }
        sl.clearDataArray()
        sl.addUrlImage(dataToString)
        recycler_image.adapter = sl
        recycler_image.layoutManager = LinearLayoutManager(this@EmergencyDetailActivity, LinearLayoutManager.HORIZONTAL, false)
        show_img.visibility = View.VISIBLE

        sl2.clearDataArray()
        sl2.addUrlImage(dataToString2)
        recycler_reply.adapter = sl2
        recycler_reply.layoutManager = LinearLayoutManager(this@EmergencyDetailActivity, LinearLayoutManager.HORIZONTAL, false)
        reply_img.visibility = View.VISIBLE
    }
}
