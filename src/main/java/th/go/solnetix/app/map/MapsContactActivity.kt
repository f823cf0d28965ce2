/*
 * Shows one contact location on a Google map inside a screen with a navigation drawer. onCreate
 * sets up the drawer, requests the map asynchronously, fills the drawer header from the stored
 * login state and sets which panels start visible from the connectivity check. When the map is
 * ready, the camera moves to a default point and callGetSync fetches on a background thread. A
 * non-empty response is parsed as a JSON object: the map panel appears, one marker is placed at
 * its lat/lng and its img is loaded into an image view. Tapping the marker's info window opens
 * InfoActivity, and tapping the image opens FullscreenInternalActivity with the image list
 * serialized by Gson.
 */
package th.go.solnetix.app.map

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.recyclerview.widget.LinearLayoutManager

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.facebook.login.LoginManager
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.navigation.NavigationView
import com.google.gson.Gson

import de.hdodenhof.circleimageview.CircleImageView

import kotlinx.android.synthetic.main.activity_maps_contact.*

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.json.JSONObject

import th.go.solnetix.app.R
import th.go.solnetix.app.aboutus.InfoActivity
import th.go.solnetix.app.library.Object.GsonObject
import th.go.solnetix.app.library.Object.ImageListObject
import th.go.solnetix.app.library.adapter.NewsAdapter
import th.go.solnetix.app.library.helper.MapWrapperLayout
import th.go.solnetix.app.library.module.CustomNavigation
import th.go.solnetix.app.library.module.CustomNavigationBottom
import th.go.solnetix.app.library.service.ConnectionServices
import th.go.solnetix.app.library.service.HttpService
import th.go.solnetix.app.library.service.JSArrayObject
import th.go.solnetix.app.library.utils.User
import th.go.solnetix.app.main.FullscreenInternalActivity
import th.go.solnetix.app.main.LoginActivity

class MapsContactActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener,OnMapReadyCallback, GoogleMap.OnInfoWindowClickListener {

    /**
     * Registered on the map only in setupMapMarker, so it fires only after a marker has come from
     * the response. The marker argument is ignored, so InfoActivity opens whichever marker was
     * tapped.
     */
    override fun onInfoWindowClick(marker: Marker?) {
        startActivity( Intent(this, InfoActivity::class.java))
    }

    protected var LOG = "MapsActivity"
    private var mMap: GoogleMap? = null
    private var mapFragment: SupportMapFragment? = null

    private var lm: LinearLayoutManager? = null
    private var isLoadMore: Boolean = false
    private var visibleItemCount: Int = 0
    private var totalItemCount: Int = 0
    private var pastVisiblesItems: Int = 0
    private var start = 0
    private var alist: ArrayList<String>? = null
    private var maxRows = 10
    private lateinit var wa: NewsAdapter
    private lateinit var user: User
    private lateinit var header: View
    protected var fn_name = "contactusLocation"
    /**
     * Used only by checkInternetAlert to choose between the offline panel and init.
     */
    private val iService = ConnectionServices()

    private var mapWrapperLayout : MapWrapperLayout? = null
    private var ggAPIClient : GoogleApiClient? = null
    /**
     * Camera target for onMapReady before any response arrives; setupMapMarker overwrites it with
     * the response's coordinates.
     */
    private var googlemap = LatLng(7.166754, 100.609072)
    private var gsobj = GsonObject()
    private var gson = Gson()
    /**
     * Scratch field shared by runLongTask and getDataToString; each call overwrites it.
     */
    private var json = ""
    var jo : JSONObject? = null
    /**
     * Images passed to the fullscreen viewer; every setupMapMarker call appends one entry, so a
     * second response would add a second image.
     */
    private val slo = ArrayList<ImageListObject>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_maps_contact)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        val toggle = ActionBarDrawerToggle(this, drawer_layout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        drawer_layout.addDrawerListener(toggle)
        toggle.syncState()

        nav_view.setNavigationItemSelectedListener(this)
        // The layout must host a SupportMapFragment under R.id.map, or this cast throws.
        mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        mapWrapperLayout = findViewById<MapWrapperLayout>(R.id.map_relative_layout)
        // onMapReady arrives later on the main thread, so mMap stays null until then; the fetch
        // that needs mMap starts only from onMapReady.
        mapFragment!!.getMapAsync(this)
        ggAPIClient = GoogleApiClient.Builder(this).addApi(LocationServices.API).build()
        // This must run in onCreate because it assigns header, which the checkLogin call in
        // onResume reads. onCreate always runs before onResume, so header is set by then.
        setupNavigationUser()
        // This only sets which panels start visible. The fetch is started by onMapReady whether or
        // not a connection was found.
        checkInternetAlert()

    }

    // Returning from LoginActivity (the drawer's login) or a logout elsewhere refreshes the header.
    override fun onResume() {
        super.onResume()
        checkLogin()
    }

    /**
     * Its single View parameter is the shape an XML onClick attribute needs; the clicked view's id
     * picks the bottom-bar destination.
     */
    fun customClickBottom(view: View){
        CustomNavigationBottom(this,view.id)
    }

    private fun setupNavigationUser() {
        nav_view.setNavigationItemSelectedListener(this)

        // disable color of menu images
        val navigationView = findViewById<NavigationView>(R.id.nav_view)
        navigationView.itemIconTintList = null
        // The login button, logout text, avatar and full-name views are all looked up inside this
        // first header.
        header = nav_view.getHeaderView(0)
        setLoginButton()
        setLogOut()
        checkLogin()
    }

    private fun setLoginButton(){
        header.findViewById<Button>(R.id.login).setOnClickListener(object :View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent(this@MapsContactActivity, LoginActivity::class.java)
                startActivity(intent)
            }

        })
    }

    private fun setLogOut(){
        header.findViewById<TextView>(R.id.logout).setOnClickListener (object :View.OnClickListener {
            override fun onClick(v: View?) {
                val dialog = AlertDialog.Builder(this@MapsContactActivity)
                dialog.setMessage("ยืนยันการออกจากระบบ?")
                // Only the positive button logs out and shows the toast; the negative button just
                // dismisses.
                dialog.setPositiveButton("ยืนยัน", DialogInterface.OnClickListener { dialog, which ->
                    logout()
                    Toast.makeText(applicationContext,"ออกจากระบบแล้ว", Toast.LENGTH_SHORT).show()
                })

                dialog.setNegativeButton("ยกเลิก", DialogInterface.OnClickListener {
                        dialog, which -> dialog.dismiss()
                })
                dialog.show()
            }
        })
    }

    private fun checkLogin(){
        // Built again on each call so the state is read fresh after a login screen returns or
        // after clearUserData.
        user = User(this)
        if(user.getLogInState()){
            header.findViewById<LinearLayout>(R.id.not_login).visibility = View.GONE
            header.findViewById<LinearLayout>(R.id.loged_in).visibility = View.VISIBLE
            setLogInNav()
        } else{
            header.findViewById<LinearLayout>(R.id.not_login).visibility = View.VISIBLE
            header.findViewById<LinearLayout>(R.id.loged_in).visibility = View.GONE
        }
    }

    private fun setLogInNav(){
        Log.e("userAvatar",user.getUserAvatar())
        Glide.with(this).load(user.getUserAvatar()).centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(header.findViewById<CircleImageView>(R.id.avatar))
        header.findViewById<TextView>(R.id.fullname).text = user.getUserFullname()
    }

    fun logout(){
        // For login type "fb" the Facebook session is also ended; other types only have local data
        // cleared.
        if(user.getLogInType() == "fb") LoginManager.getInstance().logOut()
        user.clearUserData()
        // Re-running checkLogin switches the header back to the not-logged-in layout.
        checkLogin()
    }

    private fun checkInternetAlert() {

        if (!iService.isInternetConnected(this)) {
            val msg = resources.getString(R.string.no_internet)
            show_status(true, msg)
        } else {
            init()
        }
    }

    private fun show_status(is_show: Boolean, text: String = "") {
        // Only the not_found panel is toggled; show_map is left as it was.
        if (is_show) {
            findViewById<LinearLayout>(R.id.not_found).visibility = View.VISIBLE
        } else {
            findViewById<LinearLayout>(R.id.not_found).visibility = View.GONE
        }
    }

    private fun init() {
        // "both" matches neither named case of showMap, so its else branch hides both panels until
        // a response arrives.
        showMap("both")
    }

    /**
     * "map" shows only the map panel and "not_found" shows only the message panel; any other value
     * hides both.
     */
    fun showMap(stage: String){
        when(stage){
            "map" -> {
                findViewById<LinearLayout>(R.id.show_map).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.not_found).visibility = View.GONE
            }
            "not_found" -> {
                findViewById<LinearLayout>(R.id.show_map).visibility = View.GONE
                findViewById<LinearLayout>(R.id.not_found).visibility = View.VISIBLE
            }
            else -> {
                findViewById<LinearLayout>(R.id.show_map).visibility = View.GONE
                findViewById<LinearLayout>(R.id.not_found).visibility = View.GONE
            }
        }
    }

    private fun toggleProcessing(act : String) {
        // Any value other than "show" hides the bar; the ?. skips the change if the layout has no
        // progressBar.
        if (act == "show") {
            findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.VISIBLE
        } else{
            findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
        }
    }


    /**
     * Manipulates the map once available.
     * This callback is triggered when the map is ready to be used.
     * Moves the camera to the default location and loads the contact location.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap
        mMap!!.moveCamera(CameraUpdateFactory.newLatLngZoom(googlemap, 17F))
        callGetSync()
    }

    private fun callGetSync(){
        toggleProcessing("show")
        // runLongTask runs off the main thread; the uiThread block does all view and map changes
        // on the main thread.
        doAsync {
            val result = runLongTask()
            uiThread {
                toggleProcessing("hide")
                // The map section is made visible only for a non-empty response; otherwise it
                // stays as init left it, with no marker.
                if(result.length == 0) return@uiThread
                showMap("map")
                // A non-empty result must be a JSON object with lat, lng, subject and img keys;
                // the JSONObject constructor and each get call throw JSONException otherwise.
                jo = JSONObject(result)
                setupMapMarker(jo!!)
            }
        }
    }

    fun setupMapMarker(jo: JSONObject){

        // Going through toString accepts lat/lng sent as JSON numbers or as numeric strings, e.g.
        // 7.1 and "7.1" both give 7.1.
        googlemap = LatLng(jo.get("lat").toString().toDouble(), jo.get("lng").toString().toDouble())
        // mMap is non-null here because this path starts only from onMapReady.
        mMap!!.addMarker(MarkerOptions().position(googlemap).title(jo.get("subject").toString()))
        mMap!!.moveCamera(CameraUpdateFactory.newLatLngZoom(googlemap, 17F))
        mMap!!.setOnInfoWindowClickListener(this)

        // The same img URL is loaded into map_image and stored in slo for the fullscreen viewer.
        Glide.with(this).load(jo.get("img").toString()).diskCacheStrategy(DiskCacheStrategy.ALL).into(findViewById<ImageView>(R.id.map_image))
        val image = ImageListObject()
        image.setImg(jo.get("img").toString())
        slo.add(image)
        // Each call replaces the previous listener; the viewer always opens at the first image.
        findViewById<ImageView>(R.id.map_image).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                openImage()
            }
        })

    }

    private fun openImage(){
        val intent = Intent(this, FullscreenInternalActivity::class.java)
        intent.putExtra("images", getDataToString() )
        intent.putExtra("position", 0)
        startActivity( intent)
    }

    /**
     * Gson turns slo into a JSON array of ImageListObject, which openImage passes as the "images"
     * string extra.
     */
    fun getDataToString(): String {
        gson = Gson()
        json = gson.toJson(slo)
        Log.e("getDataToString",json)
        return json
    }

    /**
     * Runs on the doAsync background thread. It returns HttpService's result for fn_name with an
     * empty second argument, and callGetSync treats an empty string as nothing to show.
     */
    fun runLongTask(): String {
        json = initSync()
        return HttpService(fn_name, "").execute()
    }

    private fun initSync(): String {
        gsobj.start = start
        gsobj.rows = maxRows
        return gson.toJson(gsobj)
    }

    private fun updateList(result: String){
        Log.e("updateList","updateList")
        toggleProcessing("hide")
        alist = JSArrayObject(result).getJSObject()
        wa.addDataArray(alist!!)

        if (alist != null) {
            if (alist!!.size == maxRows) {
                start++
                isLoadMore = false
            }
        }
        if(start == 0){
            if(wa.getItemCount() == 0) {
                show_status(true, "ไม่พบข้อมูล")
            }
        }

    }

    private fun onItemsLoadComplete() {
    }

    private fun refreshItems() {
        start = 0

        wa.clearDataArray()
        callGetSync()
        onItemsLoadComplete()
    }

    override fun onBackPressed() {
        // Back first closes an open drawer and leaves the activity only when the drawer is already
        // closed.
        if (drawer_layout.isDrawerOpen(GravityCompat.START)) {
            drawer_layout.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        CustomNavigation(this, item.itemId)
        // This class's simple name is never "MainActivity", so the activity finishes after every
        // selection. Returning true marks the item as handled.
        if (this::class.java.simpleName != "MainActivity") {
            finish()
        }
        drawer_layout.closeDrawer(GravityCompat.START)
        return true
    }
}
