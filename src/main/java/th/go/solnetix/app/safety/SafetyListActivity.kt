/*
 * Runs a screen of the safety section that shows a two-column grid of inform categories fetched
 * from the server, marks the safety tab in the bottom bar and handles a privacy-policy banner.
 * Network calls go through HttpService on an Anko background task, and each result is applied to
 * views on the UI thread. The logged-in user's id is sent to ask whether the policy was accepted,
 * which shows or hides the banner; tapping its button records acceptance and hides it. Drawer
 * items and bottom-bar taps are handed to the shared navigation helpers.
 */
package th.go.solnetix.app.safety

import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.navigation.NavigationView
import com.google.gson.Gson

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.json.JSONException
import org.json.JSONObject

import th.go.solnetix.app.R
import th.go.solnetix.app.aboutus.InfoActivity
import th.go.solnetix.app.library.Object.GsonObject
import th.go.solnetix.app.library.Object.InformObject
import th.go.solnetix.app.library.adapter.AttachImageAdapter
import th.go.solnetix.app.library.adapter.InformCateAdapter
import th.go.solnetix.app.library.adapter.NewsAdapter
import th.go.solnetix.app.library.module.CustomNavigation
import th.go.solnetix.app.library.module.CustomNavigationBottom
import th.go.solnetix.app.library.service.ConnectionServices
import th.go.solnetix.app.library.service.HttpService
import th.go.solnetix.app.library.service.JSArrayObject
import th.go.solnetix.app.library.utils.User

class SafetyListActivity : AppCompatActivity(),NavigationView.OnNavigationItemSelectedListener {

    private var pd: ProgressDialog? = null
    private var visibleItemCount: Int = 0
    private var totalItemCount: Int = 0
    private var pastVisiblesItems: Int = 0
    private var start = 0
    private var sl: AttachImageAdapter? = null
    private var wa: NewsAdapter? = null
    private val functionName = "complainAdd"

    var jo: JSONObject? = null
    private var lm: LinearLayoutManager? = null
    private var isLoadMore = false
    private var header: View? = null
    private var alist: ArrayList<String>? = null
    private var gsobj: GsonObject = GsonObject()
    private var gson: Gson = Gson()
    private var json = ""
    protected var fn_name_cate = "categoryList/?cmd=complain"
    private var maxRows = 10
    protected var fn_name_division = "divisionList"
    private val iService = ConnectionServices()
    private lateinit var user: User
    // constant Request Code for Camera & Gallery
    private val REQUEST_GELERRY = 901
    private val REQUEST_TAKE_PHOTO = 902
    private val REQUEST_MAP = 903
    private val ifo = InformObject()
    private var mCurrentPhotoPath: String = ""
    // Icon Inform Services
    private var iconServiceFunction = "iconList"
    private var iconServiceList = arrayListOf<String>()
    /**
     * Created once with the activity as its context; every updateInformList call hands its new
     * list to this same adapter.
     */
    private var iconServiceAdapter = InformCateAdapter(this@SafetyListActivity)
    private val iconServiceMaxRows: Int = 15

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_safety_list)


        // Lock the navigation drawer closed
        val mDrawerLayout = findViewById<DrawerLayout>(R.id.drawer_layout)
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)

        // BottomNavigationBar
        setTintMenuBottom()


        setupInformList()

        // Must run before getAcceptPrivacyPolicy, because that method and both click handlers read
        // the lateinit user, which would throw if still unset.
        user = User(this@SafetyListActivity)

        // Show Policy Text
        findViewById<TextView>(R.id.poilcyText).setOnClickListener {
            val infoIntent = Intent(this, InfoActivity::class.java)
            infoIntent.putExtra("menu", "contentPrivacyPolicy")
            startActivity(infoIntent)
        }

        // Policy Text Button
        findViewById<Button>(R.id.poilcyBtn).setOnClickListener {

            setAcceptPrivacyPolicy()
        }

        getAcceptPrivacyPolicy()
    }

    @SuppressLint("ResourceType")
    private fun getAcceptPrivacyPolicy() {

        // Logged-out users never send the check, so the banner keeps whatever visibility the
        // layout gives it.
        if(user.logInState) {

            // A fresh local object carrying only the user id, so the request never includes values
            // held by the gsobj field.
            val gsobj = GsonObject().apply { uid = user.userId }
            val gsJson = gson.toJson(gsobj)
            val asyncTask = HttpService("getAcceptPrivacyPolicy", gsJson)

            doAsync {
                val result = asyncTask.execute()

                uiThread {
                    // The parsed answer is kept in jo; a JSONException returns from the UI block
                    // before any view is touched.
                    jo = try { JSONObject(result) } catch (e: JSONException) { return@uiThread }

                    // Only a status of exactly "failed" shows the policy banner; any other status
                    // hides it. No answer, or one that is not JSON, leaves the banner as it is.
                    if(jo!!.optString("status") == "failed")
                        findViewById<LinearLayout>(R.id.policyView).visibility = View.VISIBLE
                    else
                        findViewById<LinearLayout>(R.id.policyView).visibility = View.GONE
                }
            }
        }
    }

    /**
     * The banner is hidden once the request returns, whatever the server answered, since the
     * result of execute is not read.
     */
    private fun setAcceptPrivacyPolicy() {

        val gsobj = GsonObject().apply { uid = user.userId }
        val gsJson = gson.toJson(gsobj)
        val asyncTask = HttpService("setAcceptPrivacyPolicy", gsJson)

        doAsync {
            asyncTask.execute()

            uiThread {
                findViewById<LinearLayout>(R.id.policyView).visibility = View.GONE
            }
        }
    }

    /**
     * Asks for one page of inform types, 20 rows from offset 0; no further pages are requested
     * here.
     */
    private fun setupInformList() {
        // Request parameters
        val gsonobj = GsonObject().apply {
            start = 0
            rows = 20
        }

        // JSON Paramiter
        val json = gson.toJson(gsonobj)

        // Async Connection
        val service = HttpService("categoryList?cmd=informType", json)
        doAsync {
            val result = service.execute()
            uiThread {
                // An empty string or an empty JSON array "[]" leaves the grid without an adapter,
                // so nothing is drawn.
                if (result.isNotEmpty() && result != "[]")
                    updateInformList(result)
            }
        }

    }

    /**
     * Each call replaces iconServiceList, passes it to the shared adapter and sets a new
     * two-column GridLayoutManager on rv_inform.
     */
    fun updateInformList(result: String) {

        iconServiceList  = JSArrayObject(result).jsObject
        iconServiceAdapter.addDataArray(iconServiceList)

        val glm = GridLayoutManager(this,2)
        findViewById<RecyclerView>(R.id.rv_inform).layoutManager = glm
        findViewById<RecyclerView>(R.id.rv_inform).adapter = iconServiceAdapter
    }
    @SuppressLint("ResourceAsColor")
    fun customClickBottom(v: View) {
        CustomNavigationBottom(this,v.id)
    }
    @SuppressLint("ResourceAsColor")
    private fun setTintMenuBottom() {
        findViewById<ImageView>(R.id.img_btm_nav_safety)
            .setColorFilter(ContextCompat.getColor(this, R.color.btm_tint), PorterDuff.Mode.MULTIPLY)
        findViewById<TextView>(R.id.text_btm_nav_safety).setTextColor(resources.getColor(R.color.btm_tint))
    }
    /**
     * The class is final, so simpleName is always "SafetyListActivity" and this screen always
     * finishes after the chosen destination is started.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        CustomNavigation(this,item.itemId)

        if(javaClass.simpleName!="MainActivity") finish()

        findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(Gravity.START)
        return true
    }
    /**
     * Converts dp to pixels with the screen density and rounds, e.g. 3 dp at density 1.5 gives
     * 4.5, rounded to 5 px.
     */
    private fun dpToPx(dp: Int): Int {
        val r = resources
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), r.displayMetrics))
    }

    /**
     * super is not called, so the system back button neither closes this screen nor returns to the
     * previous one.
     */
    override fun onBackPressed() {

        // Protect from back press
    }
}
