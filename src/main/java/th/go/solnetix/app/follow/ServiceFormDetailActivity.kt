/*
 * Loads one service form record by id, shows it, and lets the user send a status change, a
 * notification choice and new images back. onCreate passes the "id" extra to callGetSync, which
 * posts it on a background thread. Its reply reaches updateDetail on the UI thread. updateDetail
 * fills the text views, starts the status list load (callGetSyncStatus, then updateCateStatus) and
 * the attached-image load (initImage, then showImage), and wires the picker, switch and update
 * button. updateList uploads the picked files with the record's uploadKey, then posts the update
 * whose reply completeUpdate shows. status_choose is shared state: it is set from the record,
 * changed by the spinner and read when sending.
 */
package th.go.solnetix.app.follow

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.darsh.multipleimageselect.activities.AlbumSelectActivity
import com.darsh.multipleimageselect.models.Image
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonParser

import java.io.File
import java.util.ArrayList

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

class ServiceFormDetailActivity : AppCompatActivity() {
    protected var LOG = ""
    /**
     * HttpService function name that callGetSync posts the record id to.
     */
    protected var fn_name = "serviceFormList"

    /**
     * Shared by callGetSync and callGetSyncStatus, so the status request carries the id set by the
     * record request plus its own cmd.
     */
    var gsobj = GsonObject()
    var gson = Gson()
    var json = ""

    private lateinit var progressing: ProgressDialog
    /**
     * JSON object strings from the record reply; updateDetail reads only the first one.
     */
    private var alist: ArrayList<String>? = null

    private var alistCate:ArrayList<String> = ArrayList()
    private var catelist:ArrayList<String> = ArrayList()

    private var cateid:ArrayList<String> = ArrayList()
    private var cateid2:ArrayList<String> = ArrayList()

    private lateinit var user: User
    /**
     * Status id sent by updateList; starts as the record's status_int and is replaced whenever the
     * spinner reports a selection.
     */
    private var status_choose: String = ""


    /**
     * Request codes that onActivityResult matches to tell the album picker's result from the photo
     * result.
     */
    private val REQUEST_GELERRY: Int = 901
    private val REQUEST_TAKE_PHOTO: Int = 902
    private var mCurrentPhotoPath: String = ""
    private val sl = AttachImageAdapter(this)


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_service_form_detail)

        val drawer_layout = findViewById(R.id.drawer_layout) as DrawerLayout
        drawer_layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)

        val id = intent.getStringExtra("id")

        gsobj = GsonObject()
        gson = Gson()

        progressing = ProgressDialog.show(this, "Please wait.",
            "Loading...", true, false)

        // Throws if the starting intent has no "id" extra.
        callGetSync(id!!)

        progressing.dismiss()
    }

    /**
     * The id must be a decimal integer string, since toInt runs on the background thread; an empty
     * reply leaves every view unchanged.
     */
    fun callGetSync(id: String){
        doAsync {
            gsobj.id = id.toInt()

            json = gson.toJson(gsobj); // Converting to Json String
            var service: HttpService = HttpService(fn_name, json)
            var result = service.execute()
            uiThread {
                if (result.length > 0) {
                    updateDetail(result)
                }
            }
        }
    }

    /**
     * Expects a JSON array whose first object has create_date, subject, description, fullname,
     * phone, id, uploadKey and status_int; an empty array or a missing key throws, since Gson's
     * get returns null for an absent key.
     */
    fun updateDetail(result: String){
        alist = JSArrayObject(result).getJSObject()
        var jo: JsonObject = JsonParser().parse(alist!!.get(0)) as JsonObject

        findViewById<TextView>(R.id.create_date).setText(jo.get("create_date").asString)
        findViewById<TextView>(R.id.subject).setText(jo.get("subject").asString)
        findViewById<TextView>(R.id.detail).setText(jo.get("description").asString)
        findViewById<TextView>(R.id.fullname).setText(jo.get("fullname").asString)
        findViewById<TextView>(R.id.phone).setText(jo.get("phone").asString)

         val id = jo.get("id").asString
         val uploadKey = jo.get("uploadKey").asString

        user = User(this)
        val userId = user!!.getUserId()

         status_choose = jo.get("status_int").asString

        Log.e("status_choose", status_choose)

        if(status_choose !== ""){
            callGetSyncStatus()
        }

        initImage(uploadKey)

        var imgBtn = findViewById<Button>(R.id.choose_img)
        imgBtn.setOnClickListener(View.OnClickListener {
            setChooseImage()
        })


        // Captured by both lambdas: it starts at "0" whatever the switch shows and only changes
        // when the switch is toggled, and the update button reads its value at click time.
        var noti = "0"
        var switch = findViewById<Switch>(R.id.switch_button)
        switch.setOnCheckedChangeListener({ button, isChecked ->
            if (isChecked) {
                noti = "1"

            } else {
                noti = "0"

            }
        })


        // uploadKey, id and userId are fixed when the record loads, so later clicks resend the
        // same record's keys.
        var btn_update = findViewById<Button>(R.id.btn_update)
        btn_update.setOnClickListener(View.OnClickListener {
            updateList(uploadKey, id, userId, noti)
        })

    }

    /**
     * Sends the picked images as one multipart request and then, separately, the status and
     * notification update; both run in background threads and neither waits for the other.
     */
    private fun updateList(uploadKey: String, id: String, userId: String, noti: String) {

        var reqBuilder: MultipartBody.Builder = MultipartBody.Builder().setType(MultipartBody.FORM)

        try {
            // The string from sl.getDataToString() is read as a JSON array whose entries have an
            // "img" file path.
            val result = sl.getDataToString()!!
            val alist = JSArrayObject(result).getJSObject()

            val count = alist!!.size
            // Part names use the array index, not a running count, so with paths [missing, b.jpg]
            // the only image part is "img1".
            for (x in 0..(count - 1)) {
                var jo: JsonObject = JsonParser().parse(alist.get(x)) as JsonObject
                val imgPath = jo.get("img").asString
                var file: File = File(imgPath)
                if (file.exists()) {

                    var mime = getMimeType(imgPath)
                    // Falls back to image/jpeg when the path has no known extension; "a.png" gives
                    // image/png, and a path with no extension gives null, so image/jpeg is used.
                    val mediaType = MediaType.parse(mime ?: "image/jpeg")

                    reqBuilder.addFormDataPart("img$x", file.name, RequestBody.create(mediaType, file))
                }
            }



        } catch (e: JSONException) {
            // Only JSONException is caught; after it the request still goes out with just the
            // uploadKey part.
            e.printStackTrace()
        }

        // Added after the image loop, so the body has this part even when no image was picked or
        // every file was missing.
        reqBuilder.addFormDataPart("uploadKey", uploadKey)

       val reqBody = reqBuilder.build()

        if(reqBody.toString() != "") {
            val upload = HttpService("informAdminReply", "")
            // The upload's reply is not read.
            doAsync { upload.executeMultiType(reqBody) }
        }

        // Local object, separate from the gsobj field used for loading.
        val gsobj: InformObject = InformObject()
        gsobj.setId(id.toInt())
        gsobj.setUid(userId)
        // Whatever the spinner last selected, or the record's own status if it never reported a
        // selection.
        gsobj.setStatus(status_choose)
        gsobj.setNoti(noti)

        val json = Gson().toJson(gsobj)

        var service: HttpService = HttpService("serviceFormUpdate", json)

        doAsync {

            var result = service.execute()
            uiThread {

                // Runs on the UI thread because completeUpdate shows a Toast or dialog.
                completeUpdate(result)

            }
        }
    }

    /**
     * A JSON object reply must contain "status" and "msg", or the get calls throw; the message is
     * shown whatever the status value is.
     */
    fun completeUpdate(result: String){
        Log.i("completeUpdate", result)

              val parser = JsonParser()
              // An empty reply, or one that is not a JSON object, is reported as a failed send.
              val jo = try { parser.parse(result) as? JsonObject } catch (e: JsonParseException) { null }
              if (jo == null) {
                  Toast.makeText(this, "ส่งข้อมูลไม่สำเร็จ กรุณาลองใหม่อีกครั้ง", Toast.LENGTH_SHORT).show()
                  return
              }

              val status = jo.get("status").asString
              val msg = jo.get("msg").asString

                val uniBuilder = AlertDialog.Builder(this)
                // Not cancelable, so the only way out is the button, which returns RESULT_OK to
                // the starting activity and closes this screen.
                uniBuilder.setCancelable(false)
                uniBuilder.setMessage(msg)
                uniBuilder.setPositiveButton("ปิด") { dialog, which ->
                    dialog.dismiss()
                    setResult(Activity.RESULT_OK)
                    finish()
                }

                val dialog = uniBuilder.create()
                dialog.show()

    }

    /**
     * getFileExtensionFromUrl gives the text after the last dot, e.g. "/sdcard/a.jpg" gives "jpg"
     * and image/jpeg, and gives an empty string when there is none, which maps to null.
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
     * Asks "informImage" for files stored under this record's upload key; an empty or "[]" reply
     * leaves the image views unchanged.
     */
    private fun initImage(uploadKey: String) {

        var gsobj: InformObject = InformObject()
        gsobj.setUpload_key(uploadKey)
        gsobj.setCmd("service_form")

        val json = Gson().toJson(gsobj)

        var service: HttpService = HttpService("informImage", json)

        doAsync {
            var result = service.execute()
            Log.i("result", result);
            uiThread {

                if (result.length > 0 && result != "[]") {
                    showImage(result)
                }


            }
        }
    }

    /**
     * Sorts the returned attachments by attact_type into "i" and "i_reply" lists and ignores any
     * other type.
     */
    fun showImage(result: String) {

        val context = this

        var sla = ShowImageAdapter(context)

        var alistImg = ArrayList<ShowImageAdapter.ImageListObject>()
        var alistImg2 = ArrayList<ShowImageAdapter.ImageListObject>()

        val alist = JSArrayObject(result).getJSObject()

        val count = alist!!.size
        for (x in 0..(count - 1)) {

            val jo : JsonObject = JsonParser().parse(alist.get(x)) as JsonObject

            when (jo.get("attact_type").asString)
            {
                "i" -> {
                    val io = ShowImageAdapter.ImageListObject()
                    // Ids are positions within each list, so the types i, i_reply, i give ids 0
                    // and 1 in the first list and 0 in the second.
                    io.setId(alistImg.size)
                    io.setImg(jo.get("filepath").asString)
                    alistImg.add(io)
                }
                "i_reply" -> {
                    val io = ShowImageAdapter.ImageListObject()
                    io.setId(alistImg2.size)
                    io.setImg(jo.get("filepath").asString)
                    alistImg2.add(io)
                }
            }
        }


        // The horizontal image list and its containers are made visible only when at least one "i"
        // entry exists.
        if (alistImg.size > 0) {
            sla.clearDataArray();
            sla.addUrlImage(alistImg)

            val goRecycler = findViewById<RecyclerView>(R.id.recycler_image2)
            goRecycler.setAdapter(sla)
            goRecycler.setLayoutManager(LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false))

            val show_img2 = findViewById<LinearLayout>(R.id.show_img2)
            show_img2.setVisibility(View.VISIBLE)

            val showPic = findViewById<LinearLayout>(R.id.showPic)
            showPic.setVisibility(View.VISIBLE)
        }

    }

    private fun setChooseImage() {
        // The album picker is limited to 5 images per pick, and its result returns in
        // onActivityResult under REQUEST_GELERRY.
        val intent = Intent(this, AlbumSelectActivity::class.java)
        intent.putExtra("limit", 5);
        startActivityForResult(intent, REQUEST_GELERRY)
    }

    private fun addImages(al: ArrayList<Image>) {
        sl.addDataArray(al)
        checkHaveImage()

        sl.getDataToString()
    }

    private fun addImagesPath(al: ArrayList<String>) {
        sl.addDataArrayPath(al)
        checkHaveImage()

        sl.getDataToString()
    }

    private fun checkHaveImage() {
        Log.e("itemCountitemCount", sl.getItemCount().toString())
        if (sl.getItemCount() > 0) {
        }
    }

    private fun galleryAddPic() {
        // Broadcasts a media scan of mCurrentPhotoPath so that file is indexed by the media store.
        val mediaScanIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
        val f = File(mCurrentPhotoPath)
        val contentUri = Uri.fromFile(f)
        mediaScanIntent.data = contentUri
        this.sendBroadcast(mediaScanIntent)
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        // Cancelled or failed results are ignored; a gallery result must carry the "images" extra,
        // since a null data intent throws.
        if (resultCode == Activity.RESULT_OK) {
           if (requestCode == REQUEST_GELERRY) {

                val images = data!!.getParcelableArrayListExtra<Image>("images")
                addImages(images)

               Log.i("REQUEST_GELERRY", images.size.toString())

            } else if (requestCode == REQUEST_TAKE_PHOTO) {
                val openImgPath: ArrayList<String> = ArrayList<String>()
                openImgPath.add(mCurrentPhotoPath!!)
                galleryAddPic()

                addImagesPath(openImgPath)

            }
       }

    }


    /**
     * Reuses gsobj, which still holds the record id, and adds cmd before posting to
     * "categoryList".
     */
    private fun callGetSyncStatus(){

        gsobj.cmd = "serviceFormStatus"

        json = gson.toJson(gsobj) ; // Converting to Json String

        var service: HttpService = HttpService("categoryList", json)
        doAsync {
            var result = service.execute()
            uiThread {
                if (result.length > 0) {
                    updateCateStatus(result)
                }
            }
        }

    }

    /**
     * Fills two parallel lists, labels in catelist and ids in cateid2, so a spinner position maps
     * straight to a status id.
     */
    fun updateCateStatus(result: String){

        catelist = ArrayList<String>()
        cateid2 = ArrayList<String>()

        alistCate = JSArrayObject(result).getJSObject()

        // An empty status list hides the spinner, and status_choose keeps the record's value.
        if (alistCate.size > 0) {

            val spinner = findViewById<Spinner>(R.id.spinnerStatus)

            spinner.setVisibility(View.VISIBLE)

            val count = alistCate!!.size
            for (x in 0..(count - 1)) {
                val jo : JsonObject = JsonParser().parse(alistCate.get(x)) as JsonObject

                // For a reply with id "3" named A and id "5" named B, picking position 1 sets
                // status_choose to "5".
                catelist.add(jo.get("subject").asString)
                cateid2.add(jo.get("id").asString)


            }

            val adapter = ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, catelist)
            spinner.setAdapter(adapter)

            // Set before setSelection, so the spinner's first reported selection also updates
            // status_choose.
            spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>, v: View, position: Int, id: Long) {
                    status_choose = cateid2[position]
                    Log.e("status_choose", status_choose)
                }

                override fun onNothingSelected(parent: AdapterView<*>) {}
            }

            // update selected postion
            if (status_choose !== "") {
                // Preselects the record's current status, so an untouched spinner sends that same
                // status back.
                spinner.setSelection((cateid2!!.indexOf(status_choose)) )
            }

        }
        else{

            val spinner = findViewById<Spinner>(R.id.spinnerStatus)
            spinner.setVisibility(View.GONE)

        }

    }

}
