/*
 * onCreate styles the toolbar and reads the contact id and server function from the extras. It
 * then either fetches the contact or shows the no-internet text. setupDetail sends the id on a
 * background thread and hands a non-empty reply to updateDetail on the UI thread. updateDetail
 * fills the views, loads the photo with Glide and wires the call button. The detail panel stays
 * hidden behind the progress view until updateDetail finishes.
 */
package th.go.solnetix.app.telephone

import android.content.Intent
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.gson.Gson

import kotlinx.android.synthetic.main.activity_contact_detail_phone.*

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.json.JSONObject

import th.go.solnetix.app.R
import th.go.solnetix.app.library.Object.GsonObject
import th.go.solnetix.app.library.service.ConnectionServices
import th.go.solnetix.app.library.service.HttpService

/**
 * One contact of the phone directory: photo, name, position and number, with a button that opens
 * the dialer on that number. Started by ContactList and StickyContactVolx with "id" (Int) and
 * "fn_name" ("callDetail"), the server function that returns the contact as one JSON object.
 */
class ContactDetailPhoneActivity : AppCompatActivity() {

    /**
     * Stays 0 when no extras arrive, and is still sent as the id.
     */
    private var id = 0
    private var fn_name = "callDetail"
    private val iService = ConnectionServices()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contact_detail_phone)

        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        toolbar.setTitleTextAppearance(this, R.style.TitleFont)
        // Tints the up arrow with the whiteList colour; SRC_ATOP keeps the icon's shape and
        // replaces its colour.
        toolbar.navigationIcon?.setColorFilter(
            ContextCompat.getColor(this, R.color.whiteList),
            PorterDuff.Mode.SRC_ATOP)

        if (intent.extras != null) {
            id = intent.extras!!.getInt("id")
            // The default keeps callDetail when the extra is absent.
            fn_name = intent.extras!!.getString("fn_name", fn_name)
        }

        if (iService.isInternetConnected(this)) {
            setupDetail()
        } else {
            // No retry is offered here; the text replaces the progress bar.
            showStatus(resources.getString(R.string.no_internet))
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    private fun setupDetail() {
        val gsobj = GsonObject()
        gsobj.id = id
        val service = HttpService(fn_name, Gson().toJson(gsobj))
        doAsync {
            val result = service.execute()
            uiThread {
                if (result.isNotEmpty() && result != "[]") {
                    updateDetail(result)
                } else {
                    showStatus(resources.getString(R.string.nodata))
                }
            }
        }
    }

    /**
     * Used for both no internet and no data, and the detail panel stays hidden.
     */
    private fun showStatus(text: String) {
        progressBar.visibility = View.GONE
        text_status.visibility = View.VISIBLE
        text_status.text = text
    }

    internal fun updateDetail(result: String) {
        // optString returns an empty string for a missing key, so absent fields show blank instead
        // of throwing.
        val jo = JSONObject(result)
        subject.text = jo.optString("subject")
        val positionText = jo.optString("position")
        // An empty value or a lone dash hides the row instead of showing it.
        if (positionText == "" || positionText == "-") {
            position.visibility = View.GONE
        } else {
            position.text = positionText
        }
        // DiskCacheStrategy.ALL keeps both the original and the resized image on disk, so
        // reopening the contact can read from the cache.
        Glide.with(this)
            .load(jo.optString("display_image"))
            .centerCrop()
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(img)

        val number = jo.optString("tel")
        tel.text = number
        // With no usable number the button is hidden, but the text view still shows the value, for
        // example a dash.
        if (number == "" || number == "-") {
            call.visibility = View.GONE
        } else {
            call.setOnClickListener {
                // ACTION_DIAL fills in the number and leaves the call to the user, so no call
                // permission is needed.
                startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$number")))
            }
        }

        // The detail is revealed only after every field has been filled.
        show_progress.visibility = View.GONE
        show_detail.visibility = View.VISIBLE
    }
}
