/*
 * Reads an id and a function name from the starting intent and checks the network. It then posts
 * the id to that function in the background and fills the screen from the JSON object that comes
 * back. The layout has three states: show_progress while loading, show_detail on success, and
 * show_status with a message when there is no network or no data. updateDetail shows each optional
 * field or hides its view, and takes the pager's images from img first and from display_image
 * second.
 */
package th.go.solnetix.app.main

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager

import com.google.gson.Gson

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.json.JSONObject

import th.go.solnetix.app.R
import th.go.solnetix.app.library.Object.GsonObject
import th.go.solnetix.app.library.adapter.TopDetailImageAdapter
import th.go.solnetix.app.library.service.ConnectionServices
import th.go.solnetix.app.library.service.HttpService
import th.go.solnetix.app.library.utils.LinkUtils

/**
 * Shows one record: the extra "fn_name" names the detail function, which is called with the extra
 * "id"; "title" is the toolbar text.
 */
class DetailActivity : AppCompatActivity() {
    private val iService = ConnectionServices()
    private var id = 0
    private var fn_name = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_detail)

        // A missing extra leaves id at 0 and fn_name at "", and these are still sent as they are.
        id = intent.getIntExtra("id", 0)
        fn_name = intent.getStringExtra("fn_name") ?: ""

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = intent.getStringExtra("title") ?: ""
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Without a connected network no request is made, and the status message stays on screen.
        if (!iService.isInternetConnected(this)) {
            show_status(resources.getString(R.string.no_internet))
        } else {
            setupDetail()
        }
    }

    /**
     * Finishing makes the up arrow act like back and return to the screen underneath.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    private fun show_status(text: String) {
        findViewById<View>(R.id.show_progress).visibility = View.GONE
        findViewById<View>(R.id.show_detail).visibility = View.GONE
        findViewById<View>(R.id.show_status).visibility = View.VISIBLE
        findViewById<TextView>(R.id.text_status).text = text
    }

    private fun setupDetail() {
        val gsobj = GsonObject()
        gsobj.id = id
        // Gson serializes gsobj, with its id set, as the request body.
        val service = HttpService(fn_name, Gson().toJson(gsobj))
        doAsync {
            val result = service.execute()
            uiThread {
                // HttpService gives "" on any failure, and the server may answer "[]"; both show
                // nodata instead of the detail.
                if (result.length > 0 && result != "[]") {
                    updateDetail(result)
                } else {
                    show_status(resources.getString(R.string.nodata))
                }
            }
        }
    }

    /**
     * subject is required; create_date, description, img (an array of URLs) and display_image
     * are shown when present. A record with a link_video opens it from its image.
     */
    private fun updateDetail(result: String) {
        val jo = JSONObject(result)
        findViewById<View>(R.id.show_progress).visibility = View.GONE
        findViewById<View>(R.id.show_detail).visibility = View.VISIBLE

        findViewById<TextView>(R.id.subject).text = jo.get("subject").toString()

        val createDate = jo.optString("create_date")
        val dateView = findViewById<TextView>(R.id.create_date)
        // optString gives "" for a missing key and the text "null" for a JSON null, so both count
        // as absent here and in the checks below.
        if (createDate.isNotEmpty() && createDate != "null") {
            dateView.text = createDate
        } else {
            dateView.visibility = View.GONE
        }

        // A missing description yields "", which renders as empty text.
        LinkUtils(this).setTextViewHTML(findViewById(R.id.desc), jo.optString("description"))

        val imgList = ArrayList<String>()
        val img = jo.optJSONArray("img")
        if (img != null) {
            for (i in 0 until img.length()) {
                imgList.add(img.getString(i))
            }
        }
        val displayImage = jo.optString("display_image")
        // display_image is only a fallback. With img ["a","b"] and display_image "c", the pager
        // shows a and b; with no img and "c", it shows c alone; with neither, the pager is hidden.
        if (imgList.isEmpty() && displayImage.isNotEmpty() && displayImage != "null") {
            imgList.add(displayImage)
        }

        val pager = findViewById<ViewPager>(R.id.detail_image)
        if (imgList.isNotEmpty()) {
            pager.adapter = TopDetailImageAdapter(this, imgList)
        } else {
            pager.visibility = View.GONE
        }

        val linkVideo = jo.optString("link_video")
        // Only when there is a link is the play button made visible and given a click that opens
        // the link with ACTION_VIEW.
        if (linkVideo.isNotEmpty() && linkVideo != "null") {
            val play = findViewById<View>(R.id.play_video)
            play.visibility = View.VISIBLE
            play.setOnClickListener { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(linkVideo))) }
        }
    }
}
