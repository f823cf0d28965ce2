/*
 * Shows what ComplainActivity gathered and sends it to complainAdd as one multipart form. The JSON
 * from the "json_data" extra is parsed once into data. getField and getImagePaths read it both for
 * the on-screen summary and again at send time. A progress dialog covers the background upload.
 * Any non-empty reply other than "[]" counts as success and leads, through a non-cancelable
 * dialog, back to an existing MainActivity.
 */
package th.go.solnetix.app.complain

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.google.gson.JsonObject
import com.google.gson.JsonParser

import java.io.File

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import th.go.solnetix.app.MainActivity
import th.go.solnetix.app.R
import th.go.solnetix.app.library.service.HttpService
import th.go.solnetix.app.library.service.JSArrayObject

/**
 * Second step of a complaint: shows what ComplainActivity gathered (extra "json_data", a
 * GsonObject as JSON) and sends it to "complainAdd" as a multipart form. Every field of the JSON
 * goes as a form field under its own name; the images listed in img_path ([{"id","img"}]) go as
 * files "img0", "img1", ...
 */
class ComplainActivity2 : AppCompatActivity() {

    private val functionName = "complainAdd"
    /**
     * Parsed in onCreate before any getField call. Both the summary views and sendComplain read
     * from it.
     */
    private lateinit var data: JsonObject
    /**
     * Kept as a field so the upload callback can dismiss the dialog it opened.
     */
    private var pd: ProgressDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_complain_2)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setNavigationOnClickListener { finish() }

        // The extra is required: without it the !! throws and the activity does not start.
        data = JsonParser().parse(intent.getStringExtra("json_data")!!) as JsonObject

        findViewById<TextView>(R.id.text_subject).text = getField("sendName")
        findViewById<TextView>(R.id.text_desc).text = getField("sendText")

        val lat = getField("latitude")
        // The key is spelled "longtitude", exactly as it appears in the JSON.
        val lon = getField("longtitude")
        // The location block appears only when both coordinates are present and non-empty.
        if (lat.isNotEmpty() && lon.isNotEmpty()) {
            findViewById<TextView>(R.id.text_location).text = "$lat, $lon"
            findViewById<LinearLayout>(R.id.block_location).visibility = View.VISIBLE
        }

        val images = getImagePaths()
        // This counts the listed paths, including any whose file no longer exists at send time.
        findViewById<TextView>(R.id.text_images).text = "${images.size} รูป"

        findViewById<Button>(R.id.send_btn).setOnClickListener {
            sendComplain()
        }
    }

    private fun getField(key: String): String {
        val e = data.get(key)
        // A missing key or JSON null gives "". Other values go through asString, so a number such
        // as 13.7 becomes "13.7".
        return if (e == null || e.isJsonNull) "" else e.asString
    }

    private fun getImagePaths(): ArrayList<String> {
        val paths = ArrayList<String>()
        val imgPath = getField("img_path")
        if (imgPath.isNotEmpty()) {
            // img_path is read as a string holding a JSON array. Each element string is parsed
            // again and its "img" value taken as a file path.
            val alist = JSArrayObject(imgPath).getJSObject()!!
            for (item in alist) {
                paths.add((JsonParser().parse(item) as JsonObject)["img"].asString)
            }
        }
        return paths
    }

    private fun sendComplain() {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)

        val images = getImagePaths()
        // The part names follow list positions. If the second of three files is missing, the parts
        // are img0 and img2.
        for (i in images.indices) {
            val file = File(images[i])
            if (file.exists()) {
                body.addFormDataPart("img" + i, file.name, RequestBody.create(MediaType.parse(getMimeType(images[i])), file))
            } else {
                Log.d("upload", "file not exist ")
            }
        }

        // Every other non-null field goes in as text under its own key. img_path is left out
        // because its images are already sent as files.
        for ((key, value) in data.entrySet()) {
            if (key != "img_path" && !value.isJsonNull) {
                body.addFormDataPart(key, value.asString)
            }
        }

        // The data travels only in the multipart body passed to executeMultiType, so the service
        // is built with an empty parameter string.
        val service = HttpService(functionName, "")
        val rBody = body.build()
        // An indeterminate dialog shown before the background call starts; the callback dismisses
        // it whatever the outcome.
        pd = ProgressDialog.show(this, "", "กำลังส่งข้อมูล, กรุณารอสักครู่...", true)

        doAsync {
            val result = service.executeMultiType(rBody)
            uiThread {
                pd?.dismiss()
                if (result.isNotEmpty() && result != "[]") {
                    showDone()
                } else {
                    Toast.makeText(this@ComplainActivity2, "ส่งข้อมูลไม่สำเร็จ กรุณาลองใหม่อีกครั้ง", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun showDone() {
        val builder = AlertDialog.Builder(this)
        // Not cancelable, so leaving is possible only through the positive button.
        builder.setCancelable(false)
        builder.setMessage("ส่งเรื่องไปยังเจ้าหน้าที่ของเทศบาลเรียบร้อยแล้ว กรุณารอการติดต่อกลับจากเจ้าหน้าที่")
        builder.setPositiveButton("ตกลง") { _, _ ->
            val intent = Intent(this, MainActivity::class.java)
            // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the front and finishes
            // the screens above it, instead of creating a new home screen.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            startActivity(intent)
            finish()
        }
        builder.show()
    }

    private fun getMimeType(url: String): String {
        val extension = MimeTypeMap.getFileExtensionFromUrl(url)
        // The type is found from the path's extension: "/x/a.png" gives "png", then "image/png".
        // An unknown or absent extension falls back to image/jpeg.
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) ?: "image/jpeg"
    }
}
