/*
 * Shows one place's details from the extras of the Intent that started it. It reads a name, an
 * image URL, an optional description, an optional location text and coordinates. Glide loads the
 * image, centre-cropped and disk-cached. The description and location sections are revealed only
 * when their texts are not empty. The direction button hands the coordinates to a maps URL as the
 * destination, and geoAddress reverse-geocodes a coordinate pair into a short place string.
 */
package th.go.solnetix.app.service

import android.content.Intent
import android.location.Geocoder
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy

import java.util.Locale

import th.go.solnetix.app.R

class SeasonDetailActivity : AppCompatActivity() {

    /**
     * Default used when the lat or lng extra is absent; 999.0 lies outside every valid latitude
     * and longitude.
     */
    public val pointOver = 999.0


    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_location_detail)
        val name = intent.getStringExtra("name")
        val lat = intent.getDoubleExtra("lat",pointOver)
        val lng = intent.getDoubleExtra("lng",pointOver)
        val level = intent.getStringExtra("level")
        val image = intent.getStringExtra("image")
        val location = intent.getStringExtra("location")
        val description = intent.getStringExtra("description")

        val header_text = findViewById<TextView>(R.id.text_name)
        header_text.setText(name)

        Glide.with(this).load(image)
            .centerCrop()
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(findViewById<ImageView>(R.id.img))

        // A missing extra gives null, which also passes this test, so only an explicitly empty
        // string keeps the section hidden.
        if(description != ""){
            val show_desc = findViewById<LinearLayout>(R.id.show_desc)
            show_desc.visibility = LinearLayout.VISIBLE

            val desc = findViewById<TextView>(R.id.desc)
            desc.setText(description)
        }

        // Same rule as the description: an empty location keeps the address section hidden.
        if(location != ""){
            val show_location = findViewById<LinearLayout>(R.id.show_location)
            show_location.visibility = LinearLayout.VISIBLE
            val text_address = findViewById<TextView>(R.id.text_address)
            text_address.setText(location)

        }

        findViewById<ImageView>(R.id.img_direction)
            .setOnClickListener(object: View.OnClickListener{
                override fun onClick(v: View?) {

                    val intent = Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://maps.google.com/maps?" +
                                "daddr=" + lat + "," + lng));
                    startActivity(intent);
                }

            })

    }
    /**
     * Requests at most one match and reads only the first, so an empty result list throws on
     * address[0].
     */
    private fun geoAddress(lat: Double,lng: Double): String {

        val geocoder = Geocoder(this, Locale.getDefault())
        val address = geocoder.getFromLocation(lat, lng, 1)

        val this_address = address[0].getAddressLine(0).toString()
        val thoroughfare = address[0].getLocality().toString()
        val admin = address[0].getAdminArea().toString()
        val country = address[0].countryName.toString()
        val postalCode = address[0].postalCode.toString()

        // The parts are logged run together with no separators, while the return value keeps only
        // locality and admin area joined by a space.
        Log.i("geoAddress", this_address+thoroughfare+admin+country+postalCode)
        return thoroughfare+" "+admin
    }



}
