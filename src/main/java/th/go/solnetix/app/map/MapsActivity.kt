/*
 * Lets the user pick a point by panning a Google map. getMapAsync delivers the map to onMapReady,
 * which stores it in mMap, registers this class for camera-idle events and jumps to startPoint.
 * Until then mMap is null and the send button does nothing. Each camera stop rewrites the location
 * label, and send reads the same camera target, so the label and the returned point agree.
 * Location permission only enables the my-location layer; picking works without it.
 */
package th.go.solnetix.app.map

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng

import kotlinx.android.synthetic.main.activity_maps.*

import th.go.solnetix.app.R

/**
 * Location picker: the user pans the map, and the camera centre is the chosen point. Send returns
 * it with RESULT_OK as String extras "latitude" and "longitude"; cancel returns RESULT_CANCELED.
 */
class MapsActivity : FragmentActivity(), OnMapReadyCallback, GoogleMap.OnCameraIdleListener {

    /**
     * Tags the permission request so onRequestPermissionsResult can match its answer.
     */
    private val LOCATION_REQUEST_CODE = 200
    private var mMap: GoogleMap? = null
    // The map opens on the office position until the user moves it.
    private var startPoint = LatLng(7.166754, 100.609072)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_maps)

        // The cast throws if the layout's map fragment is missing or of another type.
        val mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        mapFragment.getMapAsync(this)

        send.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Nothing is sent before the map is ready, since there is no centre to read yet.
                if (mMap != null) {
                    val target = mMap!!.cameraPosition.target
                    val intent = Intent()
                    intent.putExtra("latitude", target.latitude.toString())
                    intent.putExtra("longitude", target.longitude.toString())
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                }
            }
        })

        cancel.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                setResult(Activity.RESULT_CANCELED, Intent())
                finish()
            }
        })
    }

    /**
     * mMap is stored before the idle listener is registered and the camera is moved, so the first
     * camera stop can already read it.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap
        mMap!!.setOnCameraIdleListener(this)
        mMap!!.moveCamera(CameraUpdateFactory.newLatLngZoom(startPoint, 17f))

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mMap!!.isMyLocationEnabled = true
        } else {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), LOCATION_REQUEST_CODE)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first entry is checked, because just one permission is asked for; a denial
        // leaves the map usable without the my-location layer.
        if (requestCode == LOCATION_REQUEST_CODE && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // The my-location button lets the user jump to the device position.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                mMap?.isMyLocationEnabled = true
            }
        }
    }

    // Shows the centre as "lat,lng" each time the map stops moving.
    override fun onCameraIdle() {
        // mMap is assigned in onMapReady before this listener is registered, so the !! cannot fail
        // here.
        val target = mMap!!.cameraPosition.target
        // Full Double text is shown; the start point gives "7.166754,100.609072".
        location.text = target.latitude.toString() + "," + target.longitude.toString()
    }
}
