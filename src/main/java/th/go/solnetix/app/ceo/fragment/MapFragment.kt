/*
 * Shows points from a server as markers on a Google map, filtered by a type and a status picked in
 * two spinners, and opens a detail screen when a marker's info window is tapped. Setup starts in
 * onViewCreated: an internet check gates init(), which fills both spinners from two concurrent
 * requests, while the MapView is started, location settings are checked and a GoogleApiClient is
 * connected. onMapReady loads every pin unfiltered, and the submit button reloads them with the
 * chosen type_choose and status_choose. Once location settings succeed and permission is held,
 * getCurrentLocation starts a polling thread that runs until myLocation is known. Parsed markers
 * collect in mcl, which onInfoWindowClick searches by position.
 */
package th.go.solnetix.app.ceo.fragment

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageManager
import android.location.Location
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import th.go.solnetix.app.R
import th.go.solnetix.app.ceo.MapDetailActivity
import th.go.solnetix.app.library.Object.GsonObject
import th.go.solnetix.app.library.Object.MapControlObject
import th.go.solnetix.app.library.service.ConnectionServices
import th.go.solnetix.app.library.service.HttpService
import th.go.solnetix.app.library.service.JSArrayObject
import th.go.solnetix.app.library.utils.CustomInterface

/**
 * Acts as its own map, camera, info-window, spinner-item and Play services client listener, so
 * every callback lands in this one object and shares its fields.
 */
class MapFragment : Fragment(),
    OnMapReadyCallback,
    CustomInterface.OnItemSelectedListener,
    GoogleMap.OnInfoWindowClickListener,
    GoogleMap.OnCameraMoveStartedListener,
    GoogleMap.OnCameraMoveListener,
    GoogleMap.OnCameraMoveCanceledListener,
    GoogleMap.OnCameraIdleListener,
    GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener {

    override fun onCameraMoveCanceled() {

    }

    private var v: View? = null

    protected var LOG = "MapFragmentCEO"
    /**
     * Passed to startResolutionForResult in displayLocationSettingsRequest and matched in
     * onActivityResult.
     */
    protected val REQUEST_CHECK_SETTINGS = 1
    /**
     * Passed to requestPermissions in onMapReady and matched in onRequestPermissionsResult.
     */
    protected val LOCATION_REQUEST_CODE = 200

    private var googleMap: GoogleMap? = null
    private var mapView: MapView? = null
    /**
     * Set either by the fused client's success listener or by the polling fallback in updateView;
     * update() dereferences it with !!.
     */
    internal var myLocation: Location? = null
    /**
     * Volatile because update() writes it on the UI thread while the polling thread reads it.
     * Nothing resets it to false, so any later updateView() thread exits without polling.
     */
    @Volatile internal var isUpdated = false
    /**
     * Built and connected in onViewCreated. Its connection callbacks do nothing; the polling
     * fallback checks isConnected instead.
     */
    internal var ggAPIClient: GoogleApiClient? = null

    /**
     * Holds the camera target as "lat,lng" text, rewritten by updateMapPin on every camera event.
     */
    private var txt_location: String? = null

    private var startPage = 0
    protected var maxRows = 10
    private var isLoadMore = false
    private var visibleItemCount = 0
    private var totalItemCount = 0
    private var pastVisiblesItems = 0

    /**
     * Shared by both category requests: cmd is overwritten per call. Each call serializes before
     * its background work starts, so each request still carries its own cmd.
     */
    private var gsobj = GsonObject()
    private var gson = Gson()
    private var json = ""
    private var alistCate: ArrayList<String> = arrayListOf()

    /**
     * Reassigned to a new list by each update method, so each spinner's adapter keeps its own
     * list.
     */
    private var catelist = ArrayList<String>()
    /**
     * Type ids aligned with spinnerType positions. Index 0 is "" for the placeholder row.
     */
    private var cateid = ArrayList<String>()
    /**
     * Status ids aligned with spinnerStatus positions, with "" at index 0 in the same way.
     */
    private var cateid2 = ArrayList<String>()
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    /**
     * Stay "" until a spinner selection is made, and stay "" if that spinner's reply is an empty
     * list.
     */
    private var type_choose = ""
    private var status_choose = ""
    private var iServ = ConnectionServices()

    private val funcName = "mangerMapMarker"
    /**
     * Gains one entry per parsed marker. addMapMarker clears the map but not this list, so entries
     * from earlier replies remain.
     */
    private val mcl: MutableList<MapControlObject> = arrayListOf()
    private var cid = ""
    private var status = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.tab_fragment_safety_map, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val progressBar: ProgressBar = view.findViewById(R.id.progressBar)
        progressBar.visibility = View.GONE

        iServ = ConnectionServices()
        txt_location = ""
        this.checkInternetAlert()

        // Requires onMapReady to have run, since googleMap is null until then. A status id of "0"
        // is sent as "4".
        requireView().findViewById<TextView>(R.id.submitBTN).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                if(status_choose == "0"){
                    status_choose = "4"
                }
                Log.e("type_choose", type_choose)
                Log.e("status_choose", status_choose)
                // cid and status record the last submitted filter; neither is read elsewhere in
                // this class.
                cid = type_choose
                status = status_choose
                getPins(googleMap!!, type_choose, status_choose)
            }
        })

        // Forwards the fragment lifecycle to the MapView by hand: it is created and resumed here,
        // before getMapAsync asks for the map.
        requireView().findViewById<MapView>(R.id.map).onCreate(savedInstanceState)
        requireView().findViewById<MapView>(R.id.map).onResume()

        displayLocationSettingsRequest(this.context!!)

        requireView().findViewById<MapView>(R.id.map).getMapAsync(this)

        // Kept in ggAPIClient so updateView's fallback can call getLastLocation once it is
        // connected.
        ggAPIClient = GoogleApiClient.Builder(this.context!!)
            .addApi(LocationServices.API)
            .addConnectionCallbacks(this)
            .addOnConnectionFailedListener(this)
            .build()
        ggAPIClient?.connect()
    }

    /**
     * All four camera listeners only refresh txt_location through updateMapPin.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        this.googleMap = googleMap
        this.googleMap?.setOnCameraIdleListener(this)
        this.googleMap?.setOnCameraMoveStartedListener(this)
        this.googleMap?.setOnCameraMoveListener(this)
        this.googleMap?.setOnCameraMoveCanceledListener(this)


        if (ContextCompat.checkSelfPermission(
                this.context!!,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {

            // Permission is requested only when no rationale is due. Otherwise nothing is asked
            // here, and pins load either way.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(
                    this.activity!!,
                    Manifest.permission.ACCESS_FINE_LOCATION
                )
            ) {
                ActivityCompat.requestPermissions(
                    this.activity!!,
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                    LOCATION_REQUEST_CODE
                )
            }

        }
        // Loads the unfiltered pin set: cid and status both default to "".
        getPins(googleMap)
    }

    /**
     * Uses its own short-lived client, separate from ggAPIClient. SUCCESS goes straight to
     * initMap. RESOLUTION_REQUIRED shows the system dialog, whose result returns through
     * onActivityResult. Any other status code is ignored, so no location is fetched.
     */
    private fun displayLocationSettingsRequest(context: Context) {

        val googleApiClient = GoogleApiClient.Builder(context)
            .addApi(LocationServices.API).build()
        googleApiClient.connect()

        val locationRequest = LocationRequest.create()
        locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        locationRequest.interval = 10000
        // Half the 10000 ms interval, so 5000 ms.
        locationRequest.fastestInterval = (10000 / 2).toLong()


        val builder = LocationSettingsRequest.Builder().addLocationRequest(locationRequest)
        // Asks the settings dialog to be shown even when location is only partly off.
        builder.setAlwaysShow(true)

        val result =
            LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build())

        result.setResultCallback { result ->
            val status = result.status
            when (status.statusCode) {
                LocationSettingsStatusCodes.SUCCESS -> initMap()
                LocationSettingsStatusCodes.RESOLUTION_REQUIRED -> try {
                    // Show the dialog by calling startResolutionForResult(), and check the result
                    // in onActivityResult().
                    status.startResolutionForResult(this.activity, REQUEST_CHECK_SETTINGS)
                } catch (e: IntentSender.SendIntentException) {
                    //failed to show
                }
            }

        }
    }

    private fun initMap() {
        getCurrentLocation()
    }

    /**
     * Does nothing without fine-location permission; onRequestPermissionsResult calls it again
     * once the permission is granted.
     */
    private fun getCurrentLocation() {
        if (ContextCompat.checkSelfPermission(
                this.context!!,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            fusedLocationClient =
                LocationServices.getFusedLocationProviderClient(this.context!!)
            // The success listener runs later on the main thread, so the log below shows the value
            // myLocation held before this call.
            fusedLocationClient.lastLocation.addOnSuccessListener { location ->
                if (location != null) {
                    myLocation = location
                }
            }
            Log.i(LOG, "myLocation : success.$myLocation")
            if (googleMap != null) {
                // Safe to enable here because the permission check above passed.
                googleMap?.isMyLocationEnabled = true
            }

            // Starts polling even though the listener above may not have fired yet.
            updateView()

        } else {
            Log.i(LOG, "myLocation : fail.")
        }

    }

    /**
     * Callers must ensure myLocation is non-null. Setting isUpdated here ends the polling loop in
     * updateView().
     */
    internal fun update() {

        // Also requires googleMap to be set, since updateMapPin dereferences its camera position
        // with !!.
        val curPos = LatLng(myLocation!!.latitude, myLocation!!.longitude)
        Log.e("curPoscurPos", curPos.toString())

        isUpdated = true

        updateMapPin()
    }

    /**
     * Polls every 2000 ms on a background thread, doing each pass on the UI thread, until update()
     * sets isUpdated or the fragment leaves its activity.
     */
    private fun updateView() {
        object : Thread() {
            override fun run() {
                while (!isUpdated) {
                    // A null activity means the fragment has left its activity, so the loop ends.
                    val activity = activity ?: break
                    // Each pass is posted without waiting for it to run, and isUpdated is only
                    // read again after the sleep. A pass that finds a location ends the loop at
                    // the next check.
                    activity.runOnUiThread {
                        if (myLocation != null) update()
                        else if (ggAPIClient?.isConnected == true && ContextCompat.checkSelfPermission(
                                activity,
                                Manifest.permission.ACCESS_FINE_LOCATION
                            ) == PackageManager.PERMISSION_GRANTED
                        ) {
                            // Fallback when the fused client's listener has not yet supplied a
                            // location; it reads from ggAPIClient once that is connected.
                            myLocation = LocationServices.FusedLocationApi.getLastLocation(ggAPIClient)

                        }
                    }
                    // An interrupt is only logged; the loop keeps polling.
                    try {
                        sleep(2000)
                    } catch (e: InterruptedException) {

                        e.printStackTrace()
                    }

                }
            }
        }.start()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.e("resultCode", resultCode.toString())
        // A cancelled settings dialog leaves location untouched, and the polling thread is never
        // started.
        if (requestCode == REQUEST_CHECK_SETTINGS && resultCode == Activity.RESULT_OK) {
            initMap()
        }
    }

    override fun onConnected(bundle: Bundle?) {

    }

    override fun onConnectionSuspended(i: Int) {

    }

    override fun onConnectionFailed(connectionResult: ConnectionResult) {

    }

    override fun onCameraIdle() {
        updateMapPin()
    }

    override fun onCameraMove() {
        updateMapPin()
    }

    override fun onCameraMoveStarted(reason: Int) {
        updateMapPin()
    }

    /**
     * Sends the item position itself as the cid, with an empty status.
     */
    override fun onItemSelected(position: Int) {
        getPins(googleMap!!, position.toString())
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == LOCATION_REQUEST_CODE) {
            // The grant array can be empty when the request is interrupted, hence the size check
            // before index 0.
            if (grantResults.size != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                getCurrentLocation()
            }
        }
    }

    /**
     * For example, a camera target of 13.75, 100.5 gives "13.75,100.5". Throws if googleMap is
     * still null.
     */
    private fun updateMapPin(){
        txt_location = googleMap?.cameraPosition!!.target.latitude.toString() + "," + googleMap?.cameraPosition!!.target.longitude.toString()
    }

    /**
     * cid and status are sent as given, "" included. A non-empty reply other than "[]" redraws,
     * and an empty list clears the markers.
     */
    private fun getPins(googleMap : GoogleMap, cid : String = "", status: String = "") {
        // The request is built on the calling thread, execute() runs in the background, and the
        // reply is handled on the UI thread. A reply of "" changes nothing, so the previous
        // markers stay.
        val gsonRequest = GsonObject()
        gsonRequest.cid = cid
        gsonRequest.status = status
        val jsonRequest = Gson().toJson(gsonRequest)
        val httpService = HttpService(funcName, jsonRequest)
        doAsync {
            val result = httpService.execute()
            uiThread {
                if (result.length > 0 && result != "[]") {
                    if(cid == ""){

                    }
                    addMapMarker(googleMap, result)
                } else if (result == "[]") {
                    googleMap.clear()
                }
            }
        }
    }

    /**
     * Each array element is a JSON object string. All ten keys must be present: a missing key
     * makes get() return null, and the conversion then throws.
     */
    internal fun addMapMarker(googleMap : GoogleMap, result: String) {
        googleMap.clear()
        Log.e("resultresult", result)
        val array = JSArrayObject(result).jsObject!!
        for (i in array.indices) {
            val jsonObject = JsonParser().parse(array[i]) as JsonObject
            val mapControlObject = MapControlObject()
            mapControlObject.id = jsonObject.get("id").asInt
            mapControlObject.cid = jsonObject.get("cid").asInt
            mapControlObject.subject = jsonObject.get("subject").asString
            mapControlObject.fn = jsonObject.get("fn").asString
            mapControlObject.display_image = jsonObject.get("display_image").asString
            mapControlObject.lat = jsonObject.get("lat").asDouble
            mapControlObject.lng = jsonObject.get("lng").asDouble
            mapControlObject.location = jsonObject.get("location").asString
            mapControlObject.distance = jsonObject.get("distance").asString
            mapControlObject.description = jsonObject.get("description").asString
            mcl.add(mapControlObject)
            // The category id picks the icon through getPinFromId.
            val icon = BitmapDescriptorFactory.fromResource(getPinFromId(mapControlObject.cid!!))
            val latLng = LatLng(mapControlObject.lat!!, mapControlObject.lng!!)
            val markerOptions = MarkerOptions().position(latLng).title(mapControlObject.subject).icon(icon)
            googleMap.addMarker(markerOptions)
        }

        // Centres the camera at zoom 10 on the last element of mcl, which is the last item of this
        // reply.
        val lat = mcl[mcl.size - 1].lat!!
        val lng = mcl[mcl.size - 1].lng!!
        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(
            lat,
            lng
        ), 10.0f))
        // Registered again on every redraw. onInfoWindowClick relies on mcl, not on the marker
        // objects.
        googleMap.setOnInfoWindowClickListener(this)
    }


    /**
     * Matches the marker by exact coordinate equality, scanning mcl from its oldest entry, and
     * opens the first match with its id as a string extra. If no entry matches, or the marker is
     * null, nothing opens.
     */
    override fun onInfoWindowClick(marker: Marker?) {
        val tempLatlng = marker?.position
        for (i in mcl.indices) {
            val lat = mcl[i].lat!!
            val lng = mcl[i].lng!!
            val latLng = LatLng(lat, lng)
            if (tempLatlng == latLng){
                val intent = Intent(
                    this.context, MapDetailActivity::class.java
                )
                intent.putExtra("id", mcl[i].id.toString())
                startActivity(intent)
                break
            }
        }

    }

    /**
     * While offline, each press of the dialog button re-checks through checkInternet, which shows
     * a fresh alert until a connection exists. init() runs once a check passes.
     */
    private fun checkInternetAlert(){
        if(!iServ.isInternetConnected(this.context!!)){
            val builder = AlertDialog.Builder(this.context!!)
            builder.setMessage(R.string.no_internet)
            builder.setPositiveButton(R.string.accept,DialogInterface.OnClickListener { dialog, id ->
                checkInternet()
            })
            builder.show()
        }else{
            init()
        }
    }

    private fun checkInternet() {
        if (!iServ.isInternetConnected(this.context!!)) {
            this.checkInternetAlert()
        } else {
            init()
        }
    }

    /**
     * Only "show" makes the bar visible; any other value hides it. Both requests show the bar, and
     * whichever reply is handled first hides it. An empty reply never calls an update method, so
     * the bar stays shown.
     */
    private fun toggleProcessing(state: String) {
        if (state == "show") {
            requireView().findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.VISIBLE
        } else {
            requireView().findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
        }
    }

    /**
     * The two requests run concurrently, and their replies can be handled in either order.
     */
    private fun init(){
        this.callGetSyncType()
        this.callGetSyncStatus()
    }

    private fun callGetSyncType(){
        this.toggleProcessing("show")
        gsobj.cmd = "informType"
        json = gson.toJson(gsobj)
        val httpServ = HttpService("categoryList", json)
        doAsync {
            val resultTask = httpServ.execute()
            uiThread {
                if (resultTask.length > 0) {
                    updateCateType(resultTask)
                }
            }
        }
    }

    /**
     * Builds parallel label and id lists with a placeholder at position 0. For example, a reply
     * with ids 5 and 7 gives cateid ["", "5", "7"], so picking position 2 sets type_choose to "7".
     * An empty array hides the spinner.
     */
    internal fun updateCateType(result: String){
        this.toggleProcessing("hide")
        catelist = arrayListOf()
        cateid = arrayListOf()
        catelist.add("เลือกประเภท")
        cateid.add("")
        alistCate = JSArrayObject(result).jsObject!!
        if (alistCate.size > 0) {
            requireView().findViewById<Spinner>(R.id.spinnerType).visibility = View.VISIBLE
            for (i in 0 until alistCate.size) {
                val jsonObject = JsonParser().parse(alistCate[i]) as JsonObject
                catelist.add(jsonObject.get("subject").asString)
                cateid.add(jsonObject.get("id").asString)
            }
            val adapter: ArrayAdapter<String> = ArrayAdapter(this.context, android.R.layout.simple_dropdown_item_1line, catelist)
            requireView().findViewById<Spinner>(R.id.spinnerType).adapter = adapter
            requireView().findViewById<Spinner>(R.id.spinnerType).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                    type_choose = cateid[position]
                    Log.e("type_choose", type_choose)
                }
                override fun onNothingSelected(parent: AdapterView<*>) {
                }
            }
        } else {
            requireView().findViewById<Spinner>(R.id.spinnerType).visibility = View.GONE
        }
    }

    private fun callGetSyncStatus(){
        this.toggleProcessing("show")
        gsobj.cmd = "informStatus"
        json = gson.toJson(gsobj)
        val httpServ = HttpService("categoryList", json)
        doAsync {
            val resultTask = httpServ.execute()
            uiThread {
                if (resultTask.length > 0) {
                    updateCateStatus(resultTask)
                }
            }
        }
    }

    /**
     * Mirrors updateCateType for statuses, filling cateid2 and status_choose.
     */
    internal fun updateCateStatus(result: String){
        this.toggleProcessing("hide")
        catelist = arrayListOf()
        cateid2 = arrayListOf()
        catelist.add("เลือกสถานะ")
        cateid2.add("")
        alistCate = JSArrayObject(result).jsObject!!
        if (alistCate.size > 0) {
            requireView().findViewById<Spinner>(R.id.spinnerStatus).visibility = View.VISIBLE
            for (i in 0 until alistCate.size) {
                val jsonObject = JsonParser().parse(alistCate[i]) as JsonObject
                catelist.add(jsonObject.get("subject").asString)
                cateid2.add(jsonObject.get("id").asString)
            }
            val adapter: ArrayAdapter<String> =
                ArrayAdapter(this.context, android.R.layout.simple_dropdown_item_1line, catelist)
            requireView().findViewById<Spinner>(R.id.spinnerStatus).adapter = adapter
            requireView().findViewById<Spinner>(R.id.spinnerStatus).onItemSelectedListener =
                object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(
                        parent: AdapterView<*>,
                        view: View?,
                        position: Int,
                        id: Long
                    ) {
                        status_choose = cateid2[position]
                        Log.e("status_choose", status_choose)
                    }

                    override fun onNothingSelected(parent: AdapterView<*>) {
                    }
                }
        } else {
            requireView().findViewById<Spinner>(R.id.spinnerStatus).visibility = View.GONE
        }
    }

    /**
     * Ids 1 and 3 pick pin_map_2 and pin_map_1, and 4 picks pin_map_3. Any other id, such as 2,
     * falls back to pin_map_2.
     */
    private fun getPinFromId(cid: Int) : Int {
        var res = R.drawable.pin_map_2
        when (cid) {
            1 -> {
                res = R.drawable.pin_map_2
            }
            3 -> res = R.drawable.pin_map_1
            4 -> res = R.drawable.pin_map_3
        }
        return res
    }
}
