/*
 * Lets the user pick a point on a Google map by panning the camera, then returns the camera
 * centre's latitude and longitude as string extras to the calling activity. onCreate starts a
 * location-settings check, loads the map asynchronously and builds a GoogleApiClient that onStart
 * connects and onStop disconnects. When the settings check passes, either directly or after the
 * resolution dialog returns RESULT_OK, init reads the last known location. A background thread
 * then polls every two seconds until the camera has been moved to that fix. Each camera event
 * rewrites the coordinate label, and the send button acts only after that label has been set.
 */
package th.go.solnetix.app.library.result

import android.Manifest
import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageManager
import android.location.Location
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.ResultCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResult
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson
import kotlinx.android.synthetic.main.activity_maps_result.*
import th.go.solnetix.app.R
import th.go.solnetix.app.library.Object.GsonObject

class MapsResultActivity : FragmentActivity(),
    OnMapReadyCallback,
    GoogleMap.OnCameraMoveStartedListener,
    GoogleMap.OnCameraMoveListener,
    GoogleMap.OnCameraMoveCanceledListener,
    GoogleMap.OnCameraIdleListener,
    GoogleApiClient.ConnectionCallbacks ,
    GoogleApiClient.OnConnectionFailedListener {

    internal var LOG = "MapsResultActivity"
    private var gson: Gson? = null
    private var gsobj: GsonObject? = null
    private var json: String? = null
    private var progress: ProgressDialog?= null

    // GoogleMap
    private var mMap: GoogleMap? = null
    private var mapFragment: SupportMapFragment? = null
    /**
     * Holds the camera centre as "lat,lng" text. It is empty after onCreate, so send does nothing
     * until updateMapPin has run at least once.
     */
    private var txt_location: String? = null

    // GoogleApiClient สำหรับดึง location ปัจจุบัน
    internal var ggAPIClient: GoogleApiClient? = null
    /**
     * Request code for the settings resolution dialog, matched in onActivityResult; any other
     * request code reaching onActivityResult closes the screen.
     */
    private val REQUEST_CHECK_SETTINGS = 1

    // location
    private val LOCATION_REQUEST_CODE = 200
    /**
     * Last known fix; stays null until getLastLocation returns a location.
     */
    internal var myLocation: Location? = null
    /**
     * Volatile because update() writes it on the main thread while the polling thread reads it in
     * its loop condition.
     */
    @Volatile internal var isUpdated = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_maps_result)

        txt_location = ""
        progress = ProgressDialog(this)
        initButton()
        // The settings result arrives asynchronously, so init may run before or after onMapReady;
        // update() tolerates a missing map.
        displayLocationSettingsRequest(this)

        // SupportMapFragment
        mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        mapFragment!!.getMapAsync(this)

        // Built here so that the non-null assertions in onStart and onStop hold; connection state
        // is checked later through isConnected.
        ggAPIClient = GoogleApiClient.Builder(this)
            .addApi(LocationServices.API)
            .addConnectionCallbacks(this)
            .addOnConnectionFailedListener(this)
            .build()
    }

    // ปุ่มต่างๆ
    private fun initButton() {
        send.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                // txt_location only becomes non-empty inside updateMapPin, which dereferences
                // mMap, so the mMap!! calls below do not meet a null map.
                if (txt_location != "") {
                    gsobj = GsonObject()
                    gson = Gson()
                    // Values come from the camera target at click time, not from txt_location; a
                    // target of 13.75, 100.5 yields "13.75" and "100.5".
                    if (gsobj != null) gsobj!!.latitude = mMap!!.cameraPosition.target.latitude.toString()
                    if (gsobj != null) gsobj!!.longtitude = mMap!!.cameraPosition.target.longitude.toString()
                    json = gson!!.toJson(gsobj)
                    sendDataBack()
                }
            }
        })

        cancel.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                // Cancel returns an empty intent, so the caller receives no coordinates.
                setResult(Activity.RESULT_CANCELED, Intent())
                finish()
            }
        })
    }

    // ใน Phase นี้จะทำการ connect GoogleApiClient
    override fun onStart() {
        // onConnected is empty; code that needs the client checks isConnected instead.
        ggAPIClient!!.connect()
        super.onStart()
    }

    // disconnect เมื่อ onStop
    override fun onStop() {
        if (ggAPIClient!!.isConnected)
            ggAPIClient!!.disconnect()
        super.onStop()
    }

    // สร้างค่าเริ่มต้น
    private fun init() {
        Log.i(LOG, "init")
        getCurrentLocation()
    }

    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap
        mMap?.setOnCameraIdleListener(this)
        mMap?.setOnCameraMoveStartedListener(this)
        mMap?.setOnCameraMoveListener(this)
        mMap?.setOnCameraMoveCanceledListener(this)

        // When a rationale should be shown, the method returns without asking, and no location
        // fetch is started from here. When permission is granted, onRequestPermissionsResult calls
        // getCurrentLocation.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION))
                return
            else
                ActivityCompat.requestPermissions(this, arrayOf( Manifest.permission.ACCESS_FINE_LOCATION ), this.LOCATION_REQUEST_CODE)
        }
    }

    private fun sendDataBack() {
        val intent = Intent()
        // Both extras are Strings; the value stored in longtitude goes out under the key
        // "longitude".
        intent.putExtra("latitude", gsobj?.latitude)
        intent.putExtra("longitude", gsobj?.longtitude)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == this.LOCATION_REQUEST_CODE) {
            // grantResults can be empty if the prompt was interrupted; only index 0 is checked
            // because only one permission is requested.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.getCurrentLocation()
            }
        }
    }

    // แสดงพิกัดกึ่งกลาง Map
    private fun updateMapPin() {
        // Uses Double.toString on each axis, e.g. "13.7563,100.5018".
        txt_location = mMap!!.cameraPosition.target.latitude.toString() + "," + mMap!!.cameraPosition.target.longitude.toString()
        location.text = txt_location
    }

    // update ตำแหน่ง Camera ไปยัง LatLng
    internal fun update() {
        // Callers only invoke this when myLocation is non-null.
        val latLng = LatLng(myLocation!!.latitude, myLocation!!.longitude)
        // Until the map is ready, the next pass of updateView tries again.
        if (mMap == null) return
        // Zoom 17 frames streets.
        mMap!!.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17f))
        // Set only after the camera has actually moved, so the polling loop keeps running while
        // the map is still loading.
        isUpdated = true
        updateMapPin()
    }

    // รอจนได้ location แล้วเลื่อน Camera
    private fun updateView() {
        // Polls every 2 s until update() sets isUpdated, or until the screen is destroyed. The work
        // runs through runOnUiThread, so myLocation, the map and the label are only touched on the
        // main thread. getLastLocation can return null, so the fetch is retried on each pass until
        // a fix arrives.
        object : Thread() {
            override fun run() {
                Log.i(LOG, "run : is running.")
                // isDestroyed is read from this worker thread, so a destroyed activity also ends
                // the loop.
                while (!isUpdated && !isDestroyed) {
                    runOnUiThread {
                        if (myLocation != null) {
                            Log.i(LOG, "run : update.")
                            update()
                        } else {
                            Log.i(LOG, "run : myLocation = null.")
                            if (ggAPIClient!!.isConnected && ContextCompat.checkSelfPermission(this@MapsResultActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                                // The result may still be null; in that case the next pass two
                                // seconds later tries again, and once a fix is stored, the
                                // following pass calls update().
                                myLocation = LocationServices.FusedLocationApi.getLastLocation(ggAPIClient)
                                Log.i(LOG, "run : get myLocation")
                            }
                        }
                    }
                    try {
                        Thread.sleep(2000)
                    } catch (e: InterruptedException) {
                        e.printStackTrace()
                    }

                }
            }
        }.start()
    }

    // ค้นหา location ปัจจุบัน
    private fun getCurrentLocation() {
        Log.i(LOG, "getCurrentLocation")
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED){
            // If the client is not yet connected, myLocation stays null and the polling thread
            // fetches it later.
            if (ggAPIClient!!.isConnected) myLocation = LocationServices.FusedLocationApi.getLastLocation(ggAPIClient)
            Log.i(LOG, "myLocation : success.$myLocation")
            // The my-location layer is turned on here only if the map is already ready at this
            // moment.
            if (mMap != null)
                mMap!!.isMyLocationEnabled = true
            // Every call starts a new polling thread, so both init and a permission grant can
            // start one; each thread stops once isUpdated is true.
            updateView()
        } else {
            Log.i(LOG, "myLocation : fail.")
        }
    }

    //เช็ค location settings ว่า เปิด location ไว้หรือไม่
    private fun displayLocationSettingsRequest(context: Context) {
        // A separate client, used only for the settings check; it is connected just before the
        // check is issued.
        val googleApiClient = GoogleApiClient.Builder(context)
            .addApi(LocationServices.API)
            .build()
        googleApiClient.connect()

        val locationRequest = LocationRequest.create()
        locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        // Interval 10000 ms and fastest interval 5000 ms; this request only describes the accuracy
        // needs for the settings check, and no updates are requested with it.
        locationRequest.interval = 10000
        locationRequest.fastestInterval = (10000 / 2).toLong()

        val builder = LocationSettingsRequest.Builder().addLocationRequest(locationRequest)
        // Marks location as required for the settings check.
        builder.setAlwaysShow(true)

        val result = LocationServices.SettingsApi.checkLocationSettings(
            googleApiClient,
            builder.build()
        )
        result.setResultCallback(object : ResultCallback<LocationSettingsResult> {

            override fun onResult(result: LocationSettingsResult) {
                val status = result.status
                when (status.statusCode) {
                    LocationSettingsStatusCodes.SUCCESS -> {
                        Log.i(LOG, "All location settings are satisfied.")
                        init()  // เรียกค่าเริ่มต้น
                    }

                    LocationSettingsStatusCodes.RESOLUTION_REQUIRED -> {
                        Log.i(LOG, "Location settings are not satisfied. Show the user a dialog to upgrade location settings ")
                        try {
                            // The user's answer to this dialog comes back through onActivityResult
                            // with REQUEST_CHECK_SETTINGS.
                            status.startResolutionForResult(this@MapsResultActivity, this@MapsResultActivity.REQUEST_CHECK_SETTINGS)
                        } catch (e: IntentSender.SendIntentException) {
                            Log.i(LOG, "PendingIntent unable to execute request.")
                        }

                    }

                    // No fetch is started in this case; the user can still pick a point by
                    // panning.
                    LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE -> Log.i(LOG, "Location settings are inadequate, and cannot be fixed here. Dialog not created.")
                }
            }
        })
    }

    /**
     * RESULT_CANCELED leaves the screen open without a current location, and the map stays on its
     * initial view.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            REQUEST_CHECK_SETTINGS -> when (resultCode) {
                Activity.RESULT_OK -> {
                    Log.i(LOG, "User agreed to make required location settings changes.")
                    init() // เรียกค่าเริ่มต้น
                }
                Activity.RESULT_CANCELED -> Log.i(LOG, "User choose not to make required location settings changes.")
            }
            else -> finish()
        }
    }

    /**
     * Refreshing on start, move and idle keeps the label in step with the centre during a drag.
     */
    override fun onCameraMoveStarted(reason: Int) { updateMapPin() }
    override fun onCameraMove() { updateMapPin() }
    override fun onCameraIdle() { updateMapPin() }
    override fun onCameraMoveCanceled() {}
    /**
     * These callbacks are required by the interfaces; connection readiness is polled through
     * isConnected instead.
     */
    override fun onConnected(bundle: Bundle?) {}
    override fun onConnectionSuspended(cause: Int) {}
    override fun onConnectionFailed(connectionResult: ConnectionResult) {}
}
