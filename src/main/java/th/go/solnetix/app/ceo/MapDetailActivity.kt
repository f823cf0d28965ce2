/*
 * Shows one reported item, chosen by the "id" intent extra, with its details, a map marker and its
 * attached images, and lets the user send a reply, type, status, notify flag and two sets of new
 * images back to the server. onCreate starts the detail request, and its reply drives
 * updateDetail, which fills the views, places the marker, loads the type and status spinners and
 * requests the item's images. Picked images collect through onActivityResult in two
 * AttachImageAdapter instances, sl for reply images and sl_after for after images. The update
 * button sends those images as one multipart form and the edited fields as a separate JSON
 * request, whose reply completeUpdate shows. Every server call runs in doAsync with its result
 * handled in uiThread, and the fields gsobj, json, type_choose and status_choose are shared
 * between these steps.
 */
package th.go.solnetix.app.ceo

import android.Manifest
import android.app.Activity
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.darsh.multipleimageselect.activities.AlbumSelectActivity
import com.darsh.multipleimageselect.models.Image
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
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.json.JSONException
import th.go.solnetix.app.R
import th.go.solnetix.app.library.Object.GsonObject
import th.go.solnetix.app.library.Object.InformObject
import th.go.solnetix.app.library.adapter.AttachImageAdapter
import th.go.solnetix.app.library.adapter.ShowImageAdapter
import th.go.solnetix.app.library.service.HttpService
import th.go.solnetix.app.library.service.JSArrayObject
import th.go.solnetix.app.library.utils.User

/**
 * Implements OnMapReadyCallback so that the getMapAsync call in onCreate hands the map to
 * onMapReady.
 */
class MapDetailActivity : AppCompatActivity(), OnMapReadyCallback {
    private lateinit var user: User
    private var mapFragment: SupportMapFragment? = null
    private var ggAPIClient: GoogleApiClient? = null
    /**
     * Assigned only in onMapReady; addMarker reads it, so the map must be ready before the detail
     * response is handled.
     */
    private lateinit var mMap: GoogleMap
    private lateinit var progressing : ProgressDialog
    /**
     * Parsed detail response as a list of JSON strings; only the first entry is used.
     */
    private var alist: ArrayList<String>? = null
    protected var LOG = ""
    /**
     * Endpoint name used by callGetSync for the detail request.
     */
    protected var fn_name = "informList"
    /**
     * Shared request object: callGetSync sets id, and the category calls then set cmd on the same
     * object, so their JSON also carries the item id; removeFileAttach replaces it with a fresh
     * object.
     */
    internal var gsobj = GsonObject()
    internal var gson = Gson()
    /**
     * Last serialized request body, overwritten by each call that builds one from gsobj.
     */
    internal var json = ""
    private val LOCATION_REQUEST_CODE = 200

    /**
     * Last category response; reassigned by both spinner loaders.
     */
    private var alistCate = ArrayList<String>()
    private var catelist = ArrayList<String>()
    /**
     * Type ids aligned index for index with the spinner labels; index 0 is "" for the placeholder
     * label.
     */
    private var cateid = ArrayList<String>()
    /**
     * Status ids, aligned with the status spinner labels in the same way as cateid.
     */
    private var cateid2 = ArrayList<String>()
    /**
     * Starts as the record's type_id, changes when the user picks a spinner entry, and is read by
     * updateList; "" means no type chosen.
     */
    private var type_choose = ""
    private var status_choose = ""

    /**
     * The four request codes 901 to 904 are distinct so onActivityResult can route gallery and
     * camera results to the reply or after list.
     */
    private val REQUEST_GELERRY = 901
    private val REQUEST_TAKE_PHOTO = 902
    private var mCurrentPhotoPath = ""
    /**
     * Holds the reply images, both picked ones and those from the server; updateList reads its
     * dataToString to build the "img" parts.
     */
    private var sl = AttachImageAdapter(this)

    private val REQUEST_GELERRY_AFTER = 903
    private val REQUEST_TAKE_PHOTO_AFTER = 904
    private var mCurrentPhotoPathAfter = ""
    /**
     * Same role as sl for the after images, read by updateList for the "imageAfter" parts.
     */
    private var sl_after = AttachImageAdapter(this)


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_map_detail)
        user = User(this)

        // Users of class "admin" or "superadmin" get the admin_only layout; every other class,
        // including an unknown one, gets not_admin_only.
        if ((user.getUserClass() != "admin") && (user.getUserClass() != "superadmin")) {
            findViewById<LinearLayout>(R.id.admin_only).visibility = View.GONE
            findViewById<LinearLayout>(R.id.not_admin_only).visibility = View.VISIBLE
        } else {
            findViewById<LinearLayout>(R.id.not_admin_only).visibility = View.GONE
            findViewById<LinearLayout>(R.id.admin_only).visibility = View.VISIBLE
        }

        // The "!!" throws if the activity is started without an "id" extra.
        val id = intent.getStringExtra("id")!!
        mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        mapFragment!!.getMapAsync(this)

        ggAPIClient = GoogleApiClient.Builder(this).addApi(LocationServices.API).build()


        gsobj = GsonObject()
        gson = Gson()
        progressing = ProgressDialog.show(this,"Please wait.","Loading...",true,false)

        // Returns at once; the details arrive later through updateDetail on the UI thread.
        callGetSync(id)

        progressing!!.dismiss()

    }


    override fun onMapReady(googleMap: GoogleMap){
        mMap = googleMap

        // The permission is requested only when it is not yet granted and no rationale is due; the
        // result arrives under request code 200.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), LOCATION_REQUEST_CODE)
            }
        }

    }

    /**
     * Zoom 14 centres the camera on the marker; each call adds another marker and keeps the
     * earlier ones.
     */
    private fun addMarker(lat:Double,lng:Double) {
        val latLng = LatLng(lat, lng)
        mMap.addMarker(MarkerOptions().position(latLng))
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 14f))
    }

    /**
     * Integer.parseInt runs on the background thread, so a non-numeric id throws there rather than
     * in onCreate; an empty response leaves the screen unfilled.
     */
    fun callGetSync(id:String) {

        doAsync{
            gsobj.id = Integer.parseInt(id)
            json = gson.toJson(gsobj)

            val httpService = HttpService(fn_name, json)
            val resultHttp = httpService.execute()

            uiThread {
                if (resultHttp.length > 0) {
                    updateDetail(resultHttp)
                }
            }
        }
    }

    /**
     * Reads only the first record, and every key read with get(...).asString must be present and
     * non-null in it, or the call throws.
     */
    internal fun updateDetail(result: String) {
        alist = JSArrayObject(result).getJSObject()
        val json = alist!![0]
        val jsonObject = JsonParser().parse(json) as JsonObject
        findViewById<TextView>(R.id.create_date).text = jsonObject.get("create_date").asString
        findViewById<TextView>(R.id.name).text = jsonObject.get("name").asString
        findViewById<TextView>(R.id.subject).text = jsonObject.get("subject").asString
        findViewById<TextView>(R.id.place).text = jsonObject.get("near_location").asString
        findViewById<TextView>(R.id.tel).text = jsonObject.get("tel").asString
        findViewById<TextView>(R.id.email).text = jsonObject.get("email").asString
        findViewById<TextView>(R.id.detail).text = jsonObject.get("description").asString
        findViewById<TextView>(R.id.type_text).text = jsonObject.get("type_text").asString
        findViewById<TextView>(R.id.status).text = jsonObject.get("status").asString
        findViewById<TextView>(R.id.reply_text).text = jsonObject.get("reply").asString

        val lat = jsonObject.get("latitude").asString
        val lng = jsonObject.get("longtitude").asString

        addMarker(lat.toDouble(),lng.toDouble())

        findViewById<Button>(R.id.navMap).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                // For lat "13.75" and lng "100.5" the link is "google.navigation:q=13.75,100.5".
                val gmmIntentUri = Uri.parse("google.navigation:q=$lat,$lng")
                val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
                startActivity(mapIntent)
            }
        })

        user = User(this)
        val id = jsonObject.get("id").asString
        val uploadKey = jsonObject.get("uploadKey").asString
        // May be null; it is passed on to updateList and into the update request as is.
        val userId = user.getUserId()

        type_choose = jsonObject.get("type_id").asString
        status_choose = jsonObject.get("status_int").asString

        // Loads the type list, then the status list; each spinner later restores the value read
        // just above.
        if (type_choose!=="") {
            callGetSyncType()
        }
        if (status_choose!=="") {
            callGetSyncStatus()
        }

        findViewById<EditText>(R.id.reply).setText(jsonObject.get("reply").asString, TextView.BufferType.EDITABLE)

        // Attaches sl and sl_after to their lists and asks the server for the images already
        // stored under this uploadKey.
        initImage(uploadKey)

        findViewById<Button>(R.id.choose_img).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                setChooseImage()
            }
        })

        findViewById<Button>(R.id.choose_img_after).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                setChooseImageAfter()
            }
        })

        // A local captured by both listeners; the switch writes "1" or "0" and the update button
        // reads the value at click time, so toggling after the screen loads still counts.
        var noti = "0"
        findViewById<Switch>(R.id.switch_button).setOnCheckedChangeListener(object :CompoundButton.OnCheckedChangeListener{
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                if(isChecked){
                    noti = "1"
                } else {
                    noti = "0"
                }
            }
        })


        // uploadKey, id and userId are fixed from this record, while type_choose, status_choose
        // and the reply text are read when updateList runs.
        findViewById<Button>(R.id.btn_update).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                updateList(uploadKey, id, userId,noti)
            }
        })

        findViewById<Button>(R.id.cancel).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?){
                // Opens MainActivity and finishes this screen without sending anything.
                val intent = Intent(this@MapDetailActivity, th.go.solnetix.app.MainActivity::class.java)
                startActivity(intent)
                finish()
            }
        })

    }

    /**
     * Sends two requests: the images as a multipart form to "informAdminReply" and the edited
     * fields as JSON to "informUpdate". Only the second reply reaches completeUpdate.
     */
    private fun updateList(uploadKey:String,id:String,userId:String?,noti:String){
        val reqBody = MultipartBody.Builder().setType(MultipartBody.FORM)
        try {
            // Each entry is a JSON object whose "img" field is a local file path.
            val jArr = JSArrayObject(sl.dataToString!!).getJSObject()
            val count = jArr!!.size
            // The index counts every entry, so a file that no longer exists leaves a gap in the
            // part names; for entries [missing.jpg, b.jpg] only "img1" is sent.
            for (i in 0 until count) {
                val json = jArr!![i]
                val jsonObject = JsonParser().parse(json) as JsonObject

                val img = jsonObject.get("img").asString
                val file = File(img)
                if (file.exists()) {
                    Log.e("img$i", "img$i")
                    // getMimeType returns null when the extension is not in MimeTypeMap; such a
                    // file is sent as a JPEG image.
                    val mimetype = getMimeType(img) ?: "image/jpeg"
                    val file_body :RequestBody = RequestBody.create(MediaType.parse(mimetype), file)
                    // The part name carries the index and the filename is the file's own name.
                    reqBody.addFormDataPart("img$i", file.name, file_body);
                }
            }
            //end jArr image

            val jArrAfter = JSArrayObject(sl_after.dataToString!!).getJSObject()
            val countAfter = jArrAfter!!.size
            for (i in 0 until countAfter) {
                val json = jArrAfter!![i]
                val jsonObjectAfter = JsonParser().parse(json) as JsonObject
                val imgAfter = jsonObjectAfter.get("img").asString
                val fileAfter = File(imgAfter)
                if (fileAfter.exists()) {
                    Log.e("imageAfter$i", "imageAfter$i")
                    val mimetype = getMimeType(imgAfter) ?: "image/jpeg"
                    val file_body :RequestBody = RequestBody.create(MediaType.parse(mimetype), fileAfter)
                    // After images use part names "imageAfter0", "imageAfter1" and so on, and
                    // their filenames get the prefix "imageAfter_".
                    reqBody.addFormDataPart("imageAfter$i", "imageAfter_" + fileAfter.name, file_body);
                }
            }

        } catch ( e : JSONException){
            e.printStackTrace()
        }

        // Added after the image parts, so even a form with no images still carries the uploadKey.
        reqBody.addFormDataPart("uploadKey",uploadKey)

        val requestBody = reqBody.build();

        if (requestBody.toString()!="") {
            val httpService = HttpService("informAdminReply","")
            // The response is discarded, and this request runs independently of the "informUpdate"
            // one below, so neither waits for the other.
            doAsync {
                httpService.executeMultiType(requestBody)

                uiThread {}
            }
        }

        val ig = InformObject()
        ig.setId(Integer.parseInt(id))
        ig.setUid(userId)
        // The placeholder entry sets type_choose to ""; then no type_id is sent and the type stays.
        if (type_choose != "") ig.setType_id(Integer.parseInt(type_choose))
        // Sent as a string; it is "" when the placeholder status is selected.
        ig.setStatus(status_choose)
        ig.setReply_by_admin(findViewById<EditText>(R.id.reply).text.toString())
        ig.setNoti(noti)
        var jc = Gson().toJson(ig)

        // The "informUpdate" reply is the one shown to the user.
        val httpService = HttpService("informUpdate",jc)
        doAsync {
            val result = httpService.execute()

            uiThread {
                completeUpdate(result)
            }
        }
    }

    internal fun completeUpdate(result: String) {
        Log.i("completeUpdate",result)
        // The response is a JSON object with "status" and "msg"; an empty reply, or one that is not
        // a JSON object, is reported as a failed send.
        val json = try { JsonParser().parse(result) as? JsonObject } catch (e: JsonParseException) { null }
        if (json == null) {
            Toast.makeText(this, "ส่งข้อมูลไม่สำเร็จ กรุณาลองใหม่อีกครั้ง", Toast.LENGTH_SHORT).show()
            return
        }
        val status = json.get("status").asString
        val message = json.get("msg").asString

        // The dialog cannot be cancelled, so only its button closes it; that sets RESULT_OK for
        // the calling activity and finishes this one.
        val builder = AlertDialog.Builder(this)
        builder.setCancelable(false)
        builder.setMessage(message)
        builder.setPositiveButton("ปิด", object :DialogInterface.OnClickListener{
            override fun onClick(dialog: DialogInterface?, which: Int) {
                dialog!!.dismiss()
                this@MapDetailActivity.setResult(RESULT_OK)
                finish()
            }

        })
        val alert = builder.create()
        alert.show()
    }

    /**
     * Takes the extension from the path and looks it up; "/storage/x/p1.png" gives "png" and then
     * "image/png", while an unknown extension gives null.
     */
    private fun getMimeType(url:String):String? {
        var type:String? = null
        val extension = MimeTypeMap.getFileExtensionFromUrl(url)
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
        }
        return type
    }

    /**
     * The images of the item are requested by upload_key, not by item id.
     */
    private fun initImage(uploadKey:String) {
        // The strips of picked reply and after images; showImage rebinds them to the server's.
        findViewById<RecyclerView>(R.id.recycler_image3).adapter = sl
        findViewById<RecyclerView>(R.id.recycler_image3).layoutManager = LinearLayoutManager(this,LinearLayoutManager.HORIZONTAL,false)
        findViewById<RecyclerView>(R.id.recycler_image4).adapter = sl_after
        findViewById<RecyclerView>(R.id.recycler_image4).layoutManager = LinearLayoutManager(this,LinearLayoutManager.HORIZONTAL,false)
        val ig = InformObject()
        ig.setUpload_key(uploadKey)
        val jc = Gson().toJson(ig)
        val ser = HttpService("informImage", jc)
        doAsync {
            val res = ser.execute()

            uiThread {
                // An empty reply and an empty JSON array ("[]") are both skipped, so the
                // server-image sections stay hidden.
                if (res.length > 0 && res != "[]") {
                    showImage(res)
                }
            }
        }
    }

    /**
     * Splits the server's attachments by attact_type into the item's own images ("i"), reply
     * images ("i_reply") and after images ("i_after"); any other type is ignored.
     */
    internal fun showImage(img:String) {
        val aa = ShowImageAdapter(this)
        val aa_reply = ShowImageAdapter(this)
        val aa_after = ShowImageAdapter(this)
        val ai = ArrayList<ShowImageAdapter.ImageListObject>()
        val ai_reply = ArrayList<ShowImageAdapter.ImageListObject>()
        val ai_after = ArrayList<ShowImageAdapter.ImageListObject>()
        val ia_reply_str = ArrayList<String>()
        val ia_after_str = ArrayList<String>()
        val ja = JSArrayObject(img).getJSObject()

        for (a in ja!!) {
            val jo = JsonParser().parse(a) as JsonObject

            val attact_type = jo.get("attact_type").asString
            when(attact_type) {
                "i" -> {
                    val imo = ShowImageAdapter.ImageListObject()
                    // Each id is the position within its own group; for types i, i_reply, i the
                    // two "i" images get ids 0 and 1 and the reply image gets 0.
                    imo.setId(ai.size)
                    imo.setImg(jo.get("filepath").asString)
                    ai.add(imo)
                }
                "i_reply" -> {
                    val imo = ShowImageAdapter.ImageListObject()
                    imo.setId(ai_reply.size)
                    imo.setImg(jo.get("filepath").asString)
                    ai_reply.add(imo)
                    // The raw JSON string is kept as well, so the reply image can be added to the
                    // editable list sl.
                    ia_reply_str.add(a)
                }
                "i_after" -> {
                    val imo = ShowImageAdapter.ImageListObject()
                    imo.setId(ai_after.size)
                    imo.setImg(jo.get("filepath").asString)
                    ai_after.add(imo)
                    ia_after_str.add(a)
                }
            }
        }

        //attact_type: i after i_reply

        if (ai.size > 0){
            aa.clearDataArray()
            aa.addUrlImage(ai)

            findViewById<RecyclerView>(R.id.recycler_image2).adapter = aa
            findViewById<RecyclerView>(R.id.recycler_image2).layoutManager = LinearLayoutManager(this,LinearLayoutManager.HORIZONTAL,false)


            findViewById<LinearLayout>(R.id.show_img2).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.showPic2).visibility = View.VISIBLE

        }

        if (ai_reply.size > 0) {
            aa_reply.clearDataArray()
            aa_reply.addUrlImage(ai_reply)

            findViewById<RecyclerView>(R.id.recycler_reply_show).adapter = aa_reply
            findViewById<RecyclerView>(R.id.recycler_reply_show).layoutManager = LinearLayoutManager(this,LinearLayoutManager.HORIZONTAL,false)

            findViewById<LinearLayout>(R.id.reply_img_show).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.reply_text_show).visibility = View.VISIBLE
            // The server's reply images join the images picked on this screen before the response
            // arrived, so those stay in the upload list.
            sl.addUrlImage(ia_reply_str)

            findViewById<RecyclerView>(R.id.recycler_image3).adapter = sl
            findViewById<RecyclerView>(R.id.recycler_image3).layoutManager = LinearLayoutManager(this,LinearLayoutManager.HORIZONTAL,false)


            findViewById<LinearLayout>(R.id.show_img3).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.showPic3).visibility = View.VISIBLE


            // The remove handler is attached only here, so it exists only after a response that
            // contained reply images.
            sl.setOnItemClickedListener(object : AttachImageAdapter.OnItemClickedListener{
                override fun onItemClicked(cid: String, index: String) {
                    if(cid=="removeItem") {
                        removeFileAttach(index);
                        checkHaveImage();
                    }
                }
            })
        }

        // Handled in the same way as the reply group, with sl_after and the show_img4/showPic4
        // sections.
        if (ai_after.size > 0) {
            aa_after.clearDataArray()
            aa_after.addUrlImage(ai_after)

            findViewById<RecyclerView>(R.id.recycler_after_show).adapter = aa_after
            findViewById<RecyclerView>(R.id.recycler_after_show).layoutManager = LinearLayoutManager(this,LinearLayoutManager.HORIZONTAL,false)

            findViewById<LinearLayout>(R.id.after_img_show).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.after_text_show).visibility = View.VISIBLE
            // The server's "after" images join the earlier picks, which stay in the upload.
            sl_after.addUrlImage(ia_after_str)

            findViewById<RecyclerView>(R.id.recycler_image4).adapter = sl_after
            findViewById<RecyclerView>(R.id.recycler_image4).layoutManager = LinearLayoutManager(this,LinearLayoutManager.HORIZONTAL,false)


            findViewById<LinearLayout>(R.id.show_img4).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.showPic4).visibility = View.VISIBLE

            sl_after.setOnItemClickedListener(object : AttachImageAdapter.OnItemClickedListener{
                override fun onItemClicked(cid: String, index: String) {
                    if(cid=="removeItem") {
                        removeFileAttach(index);
                        checkHaveImageAfter();
                    }
                }
            })
        }
    }

    /**
     * The index string is parsed as the attachment id to delete from "inform_attachments". A fresh
     * GsonObject replaces the shared gsobj, dropping the id and cmd set earlier.
     */
    private fun removeFileAttach(selected:String) {
        user = User(this)
        gsobj = GsonObject()

        gsobj.table = "inform_attachments"
        gsobj.id = Integer.parseInt(selected)
        gsobj.uid = user.getUserId()

        json = gson.toJson(gsobj)

        // The response is ignored, so the list already updated by the adapter is not checked
        // against the server.
        val httpService = HttpService("removeFile",json)
        doAsync {
            httpService.execute()
            uiThread {}
        }
    }

    private fun setChooseImage(){
        val intent = Intent(this, AlbumSelectActivity::class.java)
        // AlbumSelectActivity is given a pick limit of 5 images per visit; its result comes back
        // under REQUEST_GELERRY.
        intent.putExtra("limit",5)
        startActivityForResult(intent,REQUEST_GELERRY)
    }


    /**
     * Appends the picked images to sl and updates the visibility of the reply-image section.
     */
    private fun addImages(al:ArrayList<Image>) {
        sl.addDataArray(al);

        checkHaveImage();

        sl.dataToString
    }

    private fun addImagesPath(al:ArrayList<String>) {
        sl.addDataArrayPath(al);
        checkHaveImage();

        sl.dataToString
    }

    /**
     * Shows the reply-image section while sl has any item and hides it when the last one is
     * removed.
     */
    private fun checkHaveImage() {
        Log.e("itemCountitemCount",sl.itemCount.toString())
        if(sl.itemCount > 0){
            findViewById<LinearLayout>(R.id.show_img3).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.showPic3).visibility = View.VISIBLE
        } else{
            findViewById<LinearLayout>(R.id.show_img3).visibility = View.GONE
            findViewById<LinearLayout>(R.id.showPic3).visibility = View.GONE
        }
    }

    /**
     * Broadcasts a media scan for the file at mCurrentPhotoPath so the photo appears in the
     * gallery.
     */
    private fun galleryAddPic() {
        Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE).also {
            val f = File(mCurrentPhotoPath)
            it.data = Uri.fromFile(f)
            sendBroadcast(it)
        }
    }

    /**
     * Results other than RESULT_OK, such as a cancelled pick, change nothing. Each request code
     * adds its images to sl or to sl_after.
     */
    override fun onActivityResult(requestCode:Int,resultCode:Int, data:Intent?) {
        if(resultCode == Activity.RESULT_OK){
            if(requestCode ==REQUEST_GELERRY){
                // The picker returns its selection in the "images" extra; the "!!" throws if the
                // data or the extra is missing.
                val img_files = data!!.getParcelableArrayListExtra<Image>("images")!!

                addImages(img_files)

                Log.i("REQUEST_GELERRY",img_files.size.toString())
            } else if(requestCode == REQUEST_TAKE_PHOTO){
                val paths = ArrayList<String>()
                // The camera branch adds the single path stored in mCurrentPhotoPath and
                // broadcasts a media scan for it first.
                paths.add(mCurrentPhotoPath)
                galleryAddPic();
                addImagesPath(paths)
            } else if(requestCode ==REQUEST_GELERRY_AFTER){
                val img_files = data!!.getParcelableArrayListExtra<Image>("images")!!

                addImagesAfter(img_files)

                Log.i("REQUEST_GELERRY AFTER",img_files.size.toString())
            } else if(requestCode == REQUEST_TAKE_PHOTO_AFTER){
                val paths = ArrayList<String>()
                paths.add(mCurrentPhotoPathAfter)
                galleryAddPicAfter();
                addImagesPathAfter(paths)
            }
        }
    }

    /**
     * Same picker as setChooseImage, but the result is routed to sl_after through
     * REQUEST_GELERRY_AFTER.
     */
    private fun setChooseImageAfter(){
        val intent = Intent(this, AlbumSelectActivity::class.java)
        intent.putExtra("limit",5)
        startActivityForResult(intent,REQUEST_GELERRY_AFTER)
    }

    /**
     * Shows or hides the after-image section by whether sl_after has items.
     */
    private fun checkHaveImageAfter() {
        if(sl_after.getItemCount() > 0){
            findViewById<LinearLayout>(R.id.show_img4).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.showPic4).visibility = View.VISIBLE
        } else{
            findViewById<LinearLayout>(R.id.show_img4).visibility = View.GONE
            findViewById<LinearLayout>(R.id.showPic4).visibility = View.GONE
        }
    }

    /**
     * Appends picked after images to sl_after and refreshes that section's visibility.
     */
    private fun addImagesAfter(al:ArrayList<Image>) {
        sl_after.addDataArray(al)
        checkHaveImageAfter()
        sl_after.dataToString
    }

    /**
     * Appends camera paths to sl_after and refreshes that section's visibility.
     */
    private fun addImagesPathAfter(al:ArrayList<String>) {
        sl_after.addDataArrayPath(al);
        checkHaveImageAfter();
        sl_after.dataToString
    }

    /**
     * Media scan for the after photo at mCurrentPhotoPathAfter.
     */
    private fun galleryAddPicAfter() {
        Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE).also {
            val f = File(mCurrentPhotoPathAfter)
            it.data = Uri.fromFile(f)
            sendBroadcast(it)
        }
    }

    /**
     * The JSON and the HttpService are built before doAsync, so when callGetSyncStatus sets cmd
     * right after this call, the type request keeps "informType".
     */
    private fun callGetSyncType() {
        gsobj.cmd = "informType"
        json = gson.toJson(gsobj)

        val httpService = HttpService("categoryList", json)
        doAsync {
            val resultHttp = httpService.execute()
            uiThread {
                if (resultHttp.length > 0) {
                    updateCateType(resultHttp)
                }
            }
        }
    }

    /**
     * Builds labels and ids in parallel, with the placeholder at index 0; a response [{id "3"},
     * {id "7"}] gives cateid ["", "3", "7"], so spinner position 2 means type "7".
     */
    internal fun updateCateType(result: String) {
        catelist = ArrayList()
        cateid = ArrayList()

        catelist.add("เลือกประเภท")
        cateid.add("")

        alistCate = JSArrayObject(result).getJSObject()!!

        // With an empty list the spinner is hidden and type_choose keeps the record's value.
        if (alistCate!!.size > 0) {
            findViewById<Spinner>(R.id.spinnerType).visibility = View.VISIBLE
            for (i in alistCate!!.indices) {
                val json = alistCate!![i]
                val jsonObject = JsonParser().parse(json) as JsonObject

                catelist.add(jsonObject.get("subject").asString)
                cateid.add(jsonObject.get("id").asString)
            }

            val adapter = ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, catelist)

            findViewById<Spinner>(R.id.spinnerType).adapter = adapter

            // Position indexes cateid directly because both lists share the placeholder at index
            // 0; choosing it sets type_choose to "".
            findViewById<Spinner>(R.id.spinnerType).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                    type_choose = cateid!![position]
                }

                override fun onNothingSelected(parent: AdapterView<*>) {

                }
            }

            // Restores the record's type; type_choose "7" with cateid ["", "3", "7"] selects
            // position 2.
            if (type_choose !== ""){
                findViewById<Spinner>(R.id.spinnerType).setSelection(cateid.indexOf(type_choose))
            }
        } else {
            findViewById<Spinner>(R.id.spinnerType).visibility = View.GONE
        }
    }

    private fun callGetSyncStatus() {
        gsobj.cmd = "informStatus"
        json = gson.toJson(gsobj)

        val httpService = HttpService("categoryList", json)
        doAsync {
            val resultHttp = httpService.execute()
            uiThread {
                if (resultHttp.length > 0) {
                    updateCateStatus(resultHttp)
                }
            }
        }
    }

    /**
     * A new catelist is created here, so the type spinner's adapter keeps the list it was built
     * with and the two spinners do not share labels.
     */
    internal fun updateCateStatus(result: String) {
        catelist = ArrayList()
        cateid2 = ArrayList()

        catelist.add("เลือกสถานะ")
        cateid2.add("")

        // Each entry is read for "subject" as the label and "id" as the value, as in
        // updateCateType.
        alistCate = JSArrayObject(result).getJSObject()!!

        if (alistCate!!.size > 0) {
            findViewById<Spinner>(R.id.spinnerStatus).visibility = View.VISIBLE
            for (i in alistCate!!.indices) {
                val json = alistCate!![i]
                val jsonObject = JsonParser().parse(json) as JsonObject

                catelist.add(jsonObject.get("subject").asString)
                cateid2.add(jsonObject.get("id").asString)
            }

            val adapter = ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, catelist)

            findViewById<Spinner>(R.id.spinnerStatus).adapter = adapter

            findViewById<Spinner>(R.id.spinnerStatus).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                    // Position indexes cateid2; the placeholder sets status_choose to "", which
                    // updateList then sends as the status.
                    status_choose = cateid2!![position]
                }

                override fun onNothingSelected(parent: AdapterView<*>) {

                }
            }

            // Restores the record's status by finding its id in cateid2, in the same way as the
            // type spinner.
            if (status_choose !== ""){
                findViewById<Spinner>(R.id.spinnerStatus).setSelection(cateid2.indexOf(status_choose))
            }
        } else {
            // An empty status list hides the spinner and leaves status_choose as read from the
            // record.
            findViewById<Spinner>(R.id.spinnerStatus).visibility = View.GONE
        }
    }
}
