package th.go.solnetix.app.travel

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.viewpager.widget.ViewPager

import com.google.gson.Gson
import com.google.gson.JsonObject

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import th.go.solnetix.app.R
import th.go.solnetix.app.library.Object.GsonObject
import th.go.solnetix.app.library.adapter.FullScreenImageAdapter
import th.go.solnetix.app.library.service.HttpService
import th.go.solnetix.app.library.service.JSArrayObject

/**
 * Full-screen image viewer of the detail screens, with an "n / N" counter.
 * With "one_img" it shows that single URL. Otherwise it loads the image set of the record named by
 * "table" (the detail's table_file) and "uploadkey" and opens it at "position".
 */
class FullscreenActivity : Activity() {

    private val fn_name = "imageList"
    private var table = ""
    private var uploadKey = ""
    private var startPosition = 0
    private lateinit var pager: ViewPager
    private lateinit var adapter: FullScreenImageAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fullscreen)

        pager = findViewById(R.id.pager)
        adapter = FullScreenImageAdapter(this)
        pager.adapter = adapter
        findViewById<View>(R.id.action_back).setOnClickListener { finish() }

        val extras = intent.extras ?: return
        val oneImg = extras.getString("one_img")
        if (oneImg != null) {
            showImages(arrayListOf(oneImg))
        } else {
            table = extras.getString("table", "")
            uploadKey = extras.getString("uploadkey", "")
            startPosition = extras.getInt("position", 0)
            loadImages()
        }
    }

    /**
     * The reply is a JSON array of image URLs, in the same order as the detail's "img" array, so
     * the tapped position points at the same picture.
     */
    private fun loadImages() {
        val gsobj = GsonObject()
        gsobj.table = table
        gsobj.uploadKey = uploadKey
        val service = HttpService(fn_name, Gson().toJson(gsobj))
        doAsync {
            val result = service.execute()
            uiThread {
                if (result.isNotEmpty() && result != "[]") {
                    showImages(JSArrayObject(result).jsObject)
                }
            }
        }
    }

    /**
     * FullScreenImageAdapter takes the {"id","img"} objects the other image viewers pass around.
     */
    private fun showImages(urls: ArrayList<String>) {
        val images = ArrayList<String>()
        for (i in urls.indices) {
            val jo = JsonObject()
            jo.addProperty("id", i)
            jo.addProperty("img", urls[i])
            images.add(jo.toString())
        }
        adapter.addDataArrayShowImage(images)
        if (startPosition >= adapter.count) startPosition = 0
        pager.currentItem = startPosition
        val pageImage = findViewById<TextView>(R.id.page_image)
        pageImage.text = "${startPosition + 1} / ${adapter.count}"
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                pageImage.text = "${position + 1} / ${adapter.count}"
            }
        })
    }
}
