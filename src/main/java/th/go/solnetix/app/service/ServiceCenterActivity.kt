/*
 * Shows a map of service places, a two-column grid of categories under it, and a privacy-policy
 * panel, and tries to find the device's location. onCreate starts server requests through
 * HttpService inside doAsync, and their uiThread blocks update the views: the policy check, the
 * category grid, and later the pins once getMapAsync calls onMapReady. Choosing a grid item calls
 * onItemSelected, which reloads the pins for that category, and text_view_all brings back the full
 * set. Location comes from a settings check that leads to init, then getCurrentLocation and a
 * polling thread in updateView; ggAPIClient is connected in onStart and disconnected in onStop. A
 * tap on a marker's info window is matched back to the parsed places in mcl to open a detail
 * screen.
 */
package th.go.solnetix.app.service

import android.Manifest
import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageManager
import android.graphics.PorterDuff
import android.location.Location
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.GridLayoutManager

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import kotlinx.android.synthetic.main.activity_service_center.*

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.json.JSONException
import org.json.JSONObject

import th.go.solnetix.app.R
import th.go.solnetix.app.aboutus.InfoActivity
import th.go.solnetix.app.library.Object.GsonObject
import th.go.solnetix.app.library.Object.MapControlObject
import th.go.solnetix.app.library.adapter.ServiceCenterAdapter
import th.go.solnetix.app.library.module.CustomNavigationBottom
import th.go.solnetix.app.library.service.HttpService
import th.go.solnetix.app.library.service.JSArrayObject
import th.go.solnetix.app.library.utils.CustomDialog
import th.go.solnetix.app.library.utils.CustomInterface
import th.go.solnetix.app.library.utils.User
import th.go.solnetix.app.travel.DetailActivityTravel

/**
 * The activity registers itself as the map, camera and Google API client listener, so all those
 * callbacks arrive here. The three GoogleApiClient callbacks do nothing, and the code reads the
 * connection state only through isConnected.
 */
class ServiceCenterActivity : AppCompatActivity(), OnMapReadyCallback, CustomInterface.OnItemSelectedListener, GoogleMap.OnInfoWindowClickListener,
        GoogleMap.OnCameraMoveStartedListener,
        GoogleMap.OnCameraMoveListener
        , GoogleMap.OnCameraIdleListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, GoogleMap.OnCameraMoveCanceledListener {
    //ggmap
    private var mMap: GoogleMap? = null
    private var mapFragment: SupportMapFragment? = null
    private var ggAPIClient: GoogleApiClient? = null
    // Set on the UI thread by update() and read by the polling thread in updateView, so it is
    // volatile. Once it is true it stays true, and any later poll loop ends at once.
    @Volatile private var isUpdated = false
    private var txt_location: String? = null
    // Starts null and is filled from the fused provider's last known location, either in
    // getCurrentLocation or by a poll in updateView.
    var myLocation: Location? = null
    private lateinit var user: User
    //service center
    private lateinit var serviceCenterAdapter: ServiceCenterAdapter
    // Holds the raw item strings of the category list; updateServiceCenter replaces it with each
    // answer.
    private var serviceCenterList :ArrayList<String>? = ArrayList()
    // Server function name for the category request in setupServiceCenter, while funcName names
    // the pin request.
    private var serviceCenterFunction :String = "categoryList"
    // vars
    private var LOG = "ServiceCenterActivity"
    // Request code for the location settings dialog. onActivityResult handles it, and any other
    // request code there closes the screen.
    private val REQUEST_CHECK_SETTINGS = 1
    // Request code for the location permission prompt made in onMapReady and checked in
    // onRequestPermissionsResult.
    private val LOCATION_REQUEST_CODE = 200
    private lateinit var progress :ProgressDialog
    private val gson = Gson()
    private val funcName = "servicePlaceMarkers"
    // Places parsed by addMapMarker, kept in the order they arrive. Entries from earlier loads
    // stay when new ones are added, and onInfoWindowClick scans the list from the start.
    private val mcl = mutableListOf<MapControlObject>()
    private lateinit var loadingDialog: ProgressDialog
    private var jo: JSONObject? = null
    private var gsobj: GsonObject? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_service_center)
        // lock drawer menu
        drawer_layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        //tint menu bottom
        setTintMenuBottom()

        setup_progress()
        // The dialog stays up until a pin request ends, either in addMapMarker or in the empty
        // branch of getPins; setup_progress made it non-cancelable.
        showProgress(true)

        // get all pin
        text_view_all.setOnClickListener {
            // mMap is null until onMapReady runs, so this tap needs the map to be ready. An empty
            // cid asks for every pin, and the button hides until a category is chosen again.
            getPins(mMap!!)
            text_view_all.visibility = View.GONE
        }

        val context : Context  = this
        txt_location = ""
        progress = ProgressDialog(this)
        // Location settings are checked before the map is requested. If the check succeeds before
        // onMapReady, init runs with mMap still null, and getCurrentLocation then skips turning on
        // the my-location layer.
        displayLocationSettingsRequest(context)
        mapFragment = supportFragmentManager.findFragmentById(R.id.fragment_map) as SupportMapFragment
        mapFragment!!.getMapAsync(this)
        // This client is connected in onStart and is the one that getCurrentLocation and the poll
        // in updateView read from; displayLocationSettingsRequest builds a separate client of its
        // own.
        ggAPIClient = GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).build()
        user = User(context)
        poilcyText.setOnClickListener {
            var intent = Intent(this@ServiceCenterActivity, InfoActivity::class.java)
            intent.putExtra("menu", "contentPrivacyPolicy")
            startActivity(intent)
        }
        poilcyBtn.setOnClickListener {
            setAcceptPrivacyPolicy()
        }
        // Both requests start at once with no order between them; each updates only its own views
        // when its answer arrives.
        getAcceptPrivacyPolicy()
        setupServiceCenter()
    }

    private fun getAcceptPrivacyPolicy() {
        // Nothing is asked when no user is logged in, so the panel keeps the visibility set in the
        // layout.
        if (user.getLogInState()){
            val obj = GsonObject()
            obj.uid = user!!.getUserId()
            val dataString = gson.toJson(obj)
            val task = HttpService("getAcceptPrivacyPolicy", dataString)

            doAsync {
                val result = task.execute()
                uiThread {
                    jo = try { JSONObject(result) } catch (e: JSONException) { return@uiThread }
                    var status = jo!!.optString("status")
                    // A "failed" status shows the policy panel, and any other status hides it. No
                    // answer, or one that is not JSON, leaves the panel as it is.
                    if (status == "failed"){
                        policyView.visibility = View.VISIBLE
                    } else {
                        policyView.visibility = View.GONE
                    }

                }
            }
        }

    }

    private fun setAcceptPrivacyPolicy() {
        val obj = GsonObject()
        obj.uid = user!!.getUserId()
        val dataString = gson.toJson(obj)
        val task = HttpService("setAcceptPrivacyPolicy", dataString)

        doAsync {
            // The answer is not read: the panel is hidden once the request returns, whatever it
            // said.
            task.execute()
            uiThread {
                policyView.visibility = View.GONE
            }
        }

    }

    private fun setup_progress(){
        loadingDialog = ProgressDialog(this)
        loadingDialog.setCancelable(false)
        loadingDialog.setMessage("กรุณารอสักครู่... ")
        loadingDialog.isIndeterminate = true
    }
    // true shows loadingDialog and false dismisses it. onCreate shows it and the pin-loading paths
    // dismiss it.
    fun showProgress(boo: Boolean){
        if (boo){
            loadingDialog.show()
        } else {
            loadingDialog.dismiss()
        }
    }

    // Sends cmd "servicePlace" with rows set to 15 to the categoryList function. An empty answer
    // or "[]" leaves the grid unfilled.
    private fun setupServiceCenter() {
        val valObj = GsonObject()
        valObj.cmd = "servicePlace"
        valObj.rows = 15
        val valStr = gson.toJson(valObj)
        val serviceCenter = HttpService(serviceCenterFunction, valStr)
        doAsync{
            val result = serviceCenter.execute()
            uiThread{
                if (result.isNotEmpty()&& result != "[]"){
                    updateServiceCenter(result)
                }
            }
        }
    }

    fun updateServiceCenter(result: String?){
        val context : Context  = this
        // A new adapter is built on every call, with this activity as its second argument; the
        // activity's onItemSelected turns a grid position into a pin request.
        serviceCenterAdapter = ServiceCenterAdapter(context, this)
        serviceCenterAdapter.clearDataArray()
        serviceCenterList =
                JSArrayObject(result).getJSObject()
        serviceCenterAdapter.addDataArray(serviceCenterList!!)
        rv_pin_map.setNestedScrollingEnabled(false)
        // Two columns, with nested scrolling turned off on the list first.
        rv_pin_map.layoutManager = GridLayoutManager(context,2)
        rv_pin_map.adapter = serviceCenterAdapter
    }


    override fun onStart() {
        // Connects the location client each time the screen starts. onStop disconnects it, so
        // getLastLocation is only asked while the client is connected.
        ggAPIClient!!.connect()

        super.onStart()
    }

    override fun onStop() {
        if (ggAPIClient!!.isConnected) {
            ggAPIClient!!.disconnect()
        }
        super.onStop()

    }

    override fun onConnectionSuspended(cause: Int) {

    }

    override fun onConnectionFailed(connectionResult: ConnectionResult) {

    }

    override fun onConnected(bundle: Bundle?) {

    }

    // Runs once the location settings are satisfied, either straight from the settings check or
    // after the settings dialog returns RESULT_OK.
    private fun init() {
        Log.i(LOG, "init")
        getCurrentLocation()
    }

    // Stores the map and sends all four camera events to this activity. It asks for fine location
    // if that is missing, then loads every pin whatever the permission outcome.
    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap
        mMap?.setOnCameraIdleListener(this);
        mMap?.setOnCameraMoveStartedListener(this);
        mMap?.setOnCameraMoveListener(this);
        mMap?.setOnCameraMoveCanceledListener(this)
        if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.ACCESS_FINE_LOCATION)) {

            } else {
                // When no rationale is due, the system prompt is shown and its answer arrives in
                // onRequestPermissionsResult. When a rationale is due, nothing is shown and no
                // prompt is made.
                ActivityCompat.requestPermissions(this,
                        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                        LOCATION_REQUEST_CODE)
            }
        }
        getPins(googleMap)
    }
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Only a grant of the first permission under LOCATION_REQUEST_CODE goes on to
        // getCurrentLocation; a denial or an empty result does nothing.
        if ((requestCode == LOCATION_REQUEST_CODE) && !grantResults.isEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            getCurrentLocation()
        }
    }

    private fun updateMapPin() {
        // Stores the camera centre as "latitude,longitude", so a target at 13.75, 100.5 gives
        // "13.75,100.5". The camera callbacks below keep it current.
        txt_location = mMap!!.cameraPosition.target.latitude.toString() + "," + mMap!!.cameraPosition.target.longitude.toString()
    }

    fun update() {
        // Setting the flag first makes the poll loop in updateView stop after its current sleep.
        isUpdated = true
        updateMapPin()
    }

    private fun updateView() {
        // Each call starts a new background thread.
        object : Thread() {
            override fun run() {
                Log.i(LOG, "run : is running.")
                // This polls every 2 seconds until update() sets isUpdated, which happens once a
                // location is known, or until the screen is destroyed.
                while (!isUpdated && !isDestroyed) {
                    // The check and the location read run on the UI thread, while the sleep stays
                    // on the background thread, so the UI is not blocked.
                    runOnUiThread {
                        if (myLocation != null) {
                            Log.i(LOG, "run : update.")
                            update()
                        } else {
                            Log.i(LOG, "run : myLocation = null.")
                            if (ggAPIClient!!.isConnected && ContextCompat.checkSelfPermission(this@ServiceCenterActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                                // getLastLocation can return null when no fix is cached, so each
                                // poll retries it on the UI thread while the client is connected.
                                myLocation = LocationServices.FusedLocationApi.getLastLocation(ggAPIClient)
                                Log.i(LOG, "run : get myLocation")
                            }
                        }
                    }
                    try {
                        sleep(2000)
                    } catch (e: InterruptedException) {
                        e.printStackTrace()
                    }
                }
            }
        }.start()
    }

    private fun getCurrentLocation() {
        Log.i(LOG, "getCurrentLocation")
        // Without the fine-location grant nothing is read, the my-location layer stays off and no
        // polling thread starts; the next chance is a grant in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Until ggAPIClient has connected, the polling in updateView asks for the location.
            if (ggAPIClient!!.isConnected) myLocation = LocationServices.FusedLocationApi.getLastLocation(ggAPIClient)
            Log.i(LOG, "myLocation : success.$myLocation")
            // The ?. skips this when the map is not ready yet.
            mMap?.isMyLocationEnabled = true
            updateView()
        } else {
            Log.i(LOG, "myLocation : fail.")
        }
    }

    private fun displayLocationSettingsRequest(context: Context) {
        // A separate client used only for the settings check, kept apart from ggAPIClient.
        val googleApiClient = GoogleApiClient.Builder(context).addApi(LocationServices.API).build()
        googleApiClient.connect()
        val locationRequest = LocationRequest.create()
        locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        // Asks for high accuracy every 10000 ms, with a fastest rate of 10000 / 2 = 5000 ms.
        // setAlwaysShow asks that the settings dialog be shown.
        locationRequest.interval = 10000
        locationRequest.fastestInterval = (10000 / 2).toLong()
        val builder = LocationSettingsRequest.Builder().addLocationRequest(locationRequest)
        builder.setAlwaysShow(true)
        val result = LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build())
        result.setResultCallback { result ->
            val status = result.status
            // SUCCESS goes to init, and RESOLUTION_REQUIRED opens the system dialog whose answer
            // reaches onActivityResult under REQUEST_CHECK_SETTINGS. Any other status, or a failed
            // send, leaves location untried.
            when (status.statusCode) {
                LocationSettingsStatusCodes.SUCCESS -> init()
                LocationSettingsStatusCodes.RESOLUTION_REQUIRED -> try {
                    status.startResolutionForResult(this@ServiceCenterActivity, REQUEST_CHECK_SETTINGS)
                } catch (e: IntentSender.SendIntentException) {
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // RESULT_OK starts location and RESULT_CANCELED only logs; any result under another
        // request code finishes the activity.
        if (requestCode == REQUEST_CHECK_SETTINGS) {
            when (resultCode) {
                Activity.RESULT_OK -> init()
                Activity.RESULT_CANCELED -> Log.i(LOG, "User choose not to make required location settings changes.")
            }
        } else {
            finish()
        }
    }

    override fun onCameraMoveCanceled() {}
    // Idle, move and move-started all refresh txt_location, so it follows the camera both while
    // dragging and at rest.
    override fun onCameraIdle() {
        updateMapPin()
    }



    override fun onCameraMove() {
        updateMapPin()
    }

    override fun onCameraMoveStarted(reason: Int) {
        updateMapPin()
    }

    // The grid position is sent as the cid text, so position 3 asks for pins with cid "3".
    override fun onItemSelected(position: Int) {
        var id = position.toString()
        getPins(mMap!!, id)
    }

    // An empty cid asks for all pins, and a non-empty cid shows text_view_all so the user can
    // return to the full set. An empty answer or "[]" hides that button, shows the not-found
    // dialog and closes the progress dialog, leaving the current markers on the map.
    private fun getPins(gMap: GoogleMap, cid: String = ""){
        val obj = GsonObject()
        obj.cid = cid
        val dataString = Gson().toJson(obj)
        val task = HttpService(funcName, dataString)
        doAsync {
            val result = task.execute()
            uiThread {
                if (result.isNotEmpty()&& result != "[]"){
                    if (cid != ""){
                        text_view_all.visibility = View.VISIBLE
                    }
                    addMapMarker(gMap, result)
                } else {
                    text_view_all.visibility = View.GONE
                    CustomDialog().dialogNotFound(this@ServiceCenterActivity)
                    showProgress(false)
                }
            }
        }

    }

    fun addMapMarker(gMap: GoogleMap, result: String) {
        // Clears every marker first, so each load replaces the map's pins, though mcl keeps the
        // earlier places.
        gMap.clear()
        val jsObject = JSArrayObject(result).getJSObject()
        for (i in jsObject!!.indices) {
            val jo = jsObject[i]
            // Each item is parsed as a JSON object, and all eleven listed keys are read with no
            // null check, so an item missing one of them throws here.
            val jsonObject = JsonParser().parse(jo) as JsonObject
            val mco = MapControlObject()
            mco.setId(jsonObject["id"].asInt)
            mco.setCid(jsonObject["cid"].asInt)
            mco.setTid(jsonObject["tid"].asInt)
            mco.setSubject(jsonObject["subject"].asString)
            mco.setFn(jsonObject["fn"].asString)
            mco.setDisplay_image(jsonObject["display_image"].asString)
            mco.setLat(jsonObject["lat"].asDouble)
            mco.setLng(jsonObject["lng"].asDouble)
            mco.setLocation(jsonObject["location"].asString)
            mco.setDistance(jsonObject["distance"].asString)
            mco.setDescription(jsonObject["description"].asString)
            mcl.add(mco)

            // travel, hotel and eat places get their own pin categories
            val tid: Int? = mco.getTid()
            // The remap runs after mco is added to mcl, and the list holds the same object, so mcl
            // sees the new cid. For example, tid 2 with cid 5 becomes cid 998 and gets
            // pin_hotel_s; a tid other than 1 to 3 keeps its cid.
            if (tid == 1){
                mco.setCid(997)
            }else if (tid == 2){
                mco.setCid(998)
            }else if (tid == 3){
                mco.setCid(999)
            }

            val gMarker = BitmapDescriptorFactory.fromResource(getPinFromId(mco.getCid()!!))
            val gPoint = LatLng(mco.getLat()!!, mco.getLng()!!)
            val markerOptions = MarkerOptions().position(gPoint).title(mco.getSubject()).icon(gMarker)
            gMap.addMarker(markerOptions)
        }
        // Centres the camera at zoom 10 on the last place in mcl, which is this answer's last item
        // when the answer had any.
        gMap.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(mcl[mcl.size - 1].getLat()!!, mcl[mcl.size - 1].getLng()!!), 10f))
        gMap.setOnInfoWindowClickListener(this)
        // Dismisses the dialog shown in onCreate once the pins are on the map.
        showProgress(false)

    }

    override fun onInfoWindowClick(marker: Marker?) {
        // A marker is matched to a place only by exact position equality, and the first hit in mcl
        // wins. A null marker or no match opens nothing.
        val markerLatLng = marker?.position
        for (index in mcl.indices){
            var gPoint = LatLng(mcl[index].getLat()!!, mcl[index].getLng()!!)
            if (markerLatLng == gPoint){
                // Places whose fn is "servicePlaceDetail" open SeasonDetailActivity with their
                // fields passed as extras; every other fn opens DetailActivityTravel with only the
                // id and fn name.
                if (mcl[index].getFn() == "servicePlaceDetail"){
                    val intent = Intent(this, SeasonDetailActivity::class.java)
                    intent.putExtra("name", mcl[index].getSubject())
                    intent.putExtra("lat", mcl[index].getLat())
                    intent.putExtra("lng", mcl[index].getLng())
                    intent.putExtra("level",mcl[index].getLevel())
                    intent.putExtra("image", mcl[index].getDisplay_image())
                    intent.putExtra("location", mcl[index].getLocation())
                    intent.putExtra("description", mcl[index].getDescription())
                    startActivity(intent)
                    break
                }else {
                    val intent = Intent(this, DetailActivityTravel::class.java)
                    intent.putExtra("id", mcl[index].getId())
                    intent.putExtra("fn_name", mcl[index].getFn())
                    startActivity(intent)
                    break
                }
            }
        }

    }

    private fun setTintMenuBottom(){
        // Marks the "near" item of the bottom bar as the current screen by tinting its icon and
        // label with btm_tint.
        var img = findViewById<ImageView>(R.id.img_btm_nav_near)
        img.setColorFilter(ContextCompat.getColor(this, R.color.btm_tint), PorterDuff.Mode.MULTIPLY)
        var txt = findViewById<TextView>(R.id.text_btm_nav_near)
        txt.setTextColor(resources.getColor(R.color.btm_tint))
    }

    // Passes this activity and the tapped view's id to CustomNavigationBottom.
    fun customClickBottom(v : View){
        CustomNavigationBottom(this,v.id)
    }

    // Maps a cid to a pin drawable, with pin_id11_s as the default. For example, 11 gives
    // pin_id01_s, while 12 and any unlisted cid such as 1 or 10 give pin_id11_s. 997, 998 and 999
    // give the travel, hotel and eat pins set up in addMapMarker.
    private fun getPinFromId(cid: Int): Int {
        var pinId = R.drawable.pin_id11_s
        when (cid) {
            11 -> pinId = R.drawable.pin_id01_s
            2 -> pinId = R.drawable.pin_id02_s
            3 -> pinId = R.drawable.pin_id03_s
            4 -> pinId = R.drawable.pin_id04_s
            5 -> pinId = R.drawable.pin_id05_s
            6 -> pinId = R.drawable.pin_id06_s
            7 -> pinId = R.drawable.pin_id07_s
            8 -> pinId = R.drawable.pin_id08_s
            9 -> pinId = R.drawable.pin_id09_s
            12 -> pinId = R.drawable.pin_id11_s
            999 -> pinId = R.drawable.pin_eat_s
            997 -> pinId = R.drawable.pin_travel_s
            998 -> pinId = R.drawable.pin_hotel_s
        }
        return pinId
    }

}
