/*
 * Fetches the site's contact details from siteDetail and shows them, hiding each value that is
 * empty. checkInternet runs on start and on every retry tap: offline it shows the status block,
 * otherwise it calls setDetail. setDetail fetches in the background, then either fills the views
 * through setupDetail or shows the no-data status.
 */
package th.go.solnetix.app.contactus

import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy

import kotlinx.android.synthetic.main.activity_contact_city.*

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.json.JSONObject

import th.go.solnetix.app.R
import th.go.solnetix.app.library.module.CustomNavigationBottom
import th.go.solnetix.app.library.service.ConnectionServices
import th.go.solnetix.app.library.service.HttpService

/**
 * The municipality's contact card, opened from MenuAllActivity's contact_dev tile: name, address,
 * phone/fax, email, emblem and map picture from the server function "siteDetail" (empty request
 * body), the same data ContactusOtpActivity shows above its form. Empty values stay hidden.
 */
class ContactCityActivity : AppCompatActivity() {

    private val iService = ConnectionServices()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contact_city)
        drawer_layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)

        // Retry repeats the connection check and, when online, the whole fetch.
        retry.setOnClickListener { checkInternet() }
        checkInternet()
    }

    private fun checkInternet() {
        if (!iService.isInternetConnected(this)) {
            show_status(true, resources.getString(R.string.no_internet))
        } else {
            show_status(false)
            setDetail()
        }
    }

    private fun show_status(is_show: Boolean, text: String = "") {
        if (is_show) {
            detail_layout.visibility = View.GONE
            show_status.visibility = View.VISIBLE
            text_status.text = text
        } else {
            detail_layout.visibility = View.VISIBLE
            show_status.visibility = View.GONE
        }
    }

    private fun setDetail() {
        progressBar.visibility = View.VISIBLE
        doAsync {
            // Sent with an empty parameter string, so the request carries no filter.
            val result = HttpService("siteDetail", "").execute()
            uiThread {
                progressBar.visibility = View.GONE
                if (result.isNotEmpty() && result != "[]") {
                    // Any reply other than empty or "[]" is parsed as a single JSON object.
                    setupDetail(JSONObject(result))
                } else {
                    show_status(true, resources.getString(R.string.nodata))
                }
            }
        }
    }

    private fun setupDetail(jo: JSONObject) {
        // optString gives "" for a missing key, so an absent field is hidden by showText just like
        // an empty one.
        showText(siteName, jo.optString("name"))
        showText(siteAddress, jo.optString("address"))
        showText(siteFaxPhone, jo.optString("faxphone"))
        showText(siteMail, jo.optString("email"))

        val iconUrl = jo.optString("icon")
        // Without an icon URL, the icon view keeps whatever the layout puts there.
        if (iconUrl != "") {
            Glide.with(this).load(iconUrl).centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL).into(icon)
        }
        val mapUrl = jo.optString("map")
        if (mapUrl != "") {
            // The map image is visible only when a URL is given; with none it is hidden.
            mapDesign.visibility = View.VISIBLE
            Glide.with(this).load(mapUrl).diskCacheStrategy(DiskCacheStrategy.ALL).into(mapDesign)
        } else {
            mapDesign.visibility = View.GONE
        }
    }

    private fun showText(view: android.widget.TextView, text: String) {
        view.text = text
        // An empty value hides its view, so no blank line is left in the card.
        view.visibility = if (text != "") View.VISIBLE else View.GONE
    }

    override fun onBackPressed() {
        if (drawer_layout.isDrawerOpen(GravityCompat.START)) {
            drawer_layout.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    fun customClickBottom(v: View) {
        CustomNavigationBottom(this, v.id)
    }
}
