/*
 * Shows a paged list of pets fetched from the "petList" service, with a register button that
 * routes by account type and login state. onCreate builds the loading dialog and checks
 * connectivity, and init wires the RecyclerView and listeners before fetching the first page off
 * the UI thread. Every response goes through updateView, which appends rows and advances
 * startPage. The shared isLoadMore flag blocks overlapping requests and is cleared only when a
 * full page of maxRows comes back. Pull-to-refresh empties the adapter and restarts from page
 * zero.
 */
package th.go.solnetix.app.pet

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.navigation.NavigationView
import com.google.gson.Gson

import kotlinx.android.synthetic.main.activity_pet.*

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import th.go.solnetix.app.R
import th.go.solnetix.app.library.Object.GsonObject
import th.go.solnetix.app.library.adapter.PetAdapter
import th.go.solnetix.app.library.module.CustomNavigation
import th.go.solnetix.app.library.module.CustomNavigationBottom
import th.go.solnetix.app.library.service.ConnectionServices
import th.go.solnetix.app.library.service.HttpService
import th.go.solnetix.app.library.service.JSArrayObject
import th.go.solnetix.app.library.utils.User
import th.go.solnetix.app.main.LoginActivity
import th.go.solnetix.app.tax.TaxLoginActivity

/**
 * Also acts as the drawer's item listener, so drawer choices go through onNavigationItemSelected.
 */
class PetActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {

    private val iService = ConnectionServices()
    private lateinit var loadingDialog: ProgressDialog
    private lateinit var user : User
    /**
     * True while a request is in flight or after a short or empty page; the scroll listener
     * fetches only while it is false.
     */
    private var isLoadMore:Boolean = false
    /**
     * Page size sent as rows; a reply holding exactly this many items is taken to mean more may
     * follow.
     */
    protected var maxRows = 10
    private var visibleItemCount = 0
    private var totalItemCount = 0
    private var pastVisiblesItems = 0
    /**
     * Sent as start and raised by one per non-empty reply, so it counts pages appended, not items:
     * after two pages it is 2.
     */
    private var startPage = 0
    private var header : View? = null
    private val gson = Gson()
    private val fn_name = "petList"
    /**
     * Request body shared by both fetch paths; it must be re-serialized after gsobj changes or the
     * old paging values are sent.
     */
    private var json : String = ""
    private lateinit var tfa : PetAdapter
    /**
     * Any non-empty extra switches requests to sort by vaccine, whatever the extra's actual text.
     */
    private var sort_by: String = ""

    private val gsobj = GsonObject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pet)

        drawer_layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        if(intent.extras != null){
            sort_by = intent.extras!!.getString("sort_by", "")
        }

        user = User(this)

        setup_progress()
        checkInternetAlert()

        btnRegisPet.setOnClickListener {
            // Admin and superadmin accounts only get a toast; logged-in users go to
            // TaxLoginActivity for the pet menu, and everyone else to LoginActivity with a
            // redirect extra.
            if(user.getUserClass() != "superadmin" && user.getUserClass() != "admin") {
                if (user.getLogInState()) {
                    val intent = Intent(this, TaxLoginActivity::class.java)
                    intent.putExtra("menu", "pet")
                    startActivity(intent)
                } else {
                    val intent = Intent(this, LoginActivity::class.java)
                    intent.putExtra("redirect", "PetLoginActivity")
                    startActivity(intent)
                }
            }else{
                Toast.makeText(this,"User ดังกล่าวไม่สามารถใช้งานส่วนนี้ได้ หากต้องใช้งานกรุณาออกจากระบบ Admin ก่อน", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * When offline it only shows the alert, and init is not retried from here, so the list stays
     * unloaded.
     */
    private fun checkInternetAlert() {
        if (!iService.isInternetConnected(this)) {
            val str = resources.getString(R.string.no_internet)
            showAlert(str)
        } else {
            init()
        }
    }

    private fun checkInternet() {
        if (!iService.isInternetConnected(this)) {
            checkInternetAlert()
        } else {
            init()
        }
    }

    /**
     * Resets paging and builds a fresh adapter, so anything loaded earlier is dropped.
     */
    private fun init() {
        swipeRefreshLayout.visibility = View.GONE
        startPage = 0
        gsobj.start = startPage
        gsobj.rows = maxRows
        gsobj.uid = user.getUserId()
        if(sort_by != ""){
            gsobj.sort_by = "vaccine"
        }
        json = gson.toJson(gsobj)
        tfa = PetAdapter(this)
        val layoutManager = LinearLayoutManager(this)
        recyclerview.layoutManager  = layoutManager
        recyclerview.adapter = tfa

        swipeRefreshLayout.visibility = View.VISIBLE
        recyclerview.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (dy > 0) { //check for scroll down
                    visibleItemCount = layoutManager.childCount
                    totalItemCount = layoutManager.itemCount
                    pastVisiblesItems = layoutManager.findFirstVisibleItemPosition()
                    if (isLoadMore == false) {
                        // Example: 10 items, 4 visible from position 6 gives 4 + 6 >= 10, so the
                        // next page loads; the totalItemCount >= maxRows check keeps a short first
                        // page from triggering it.
                        if (visibleItemCount + pastVisiblesItems >= totalItemCount && totalItemCount >= maxRows) {
                            initLoadMore()
                        }
                    }
                }
            }
        })


        swipeRefreshLayout.setOnRefreshListener { refreshItems() }

        callGetSync()
    }

    private fun callGetSync() {
        // Set before the request so scrolling cannot start a second fetch; on an empty reply it
        // stays true and paging stops.
        isLoadMore = true
        showProgress(true)

        val services = HttpService(fn_name, json)
        doAsync {
            val result = services.execute()
            uiThread {
                Log.e("result",result)
                showProgress(false)
                if (result.length > 0 && result != "[]") {
                    updateView(result)
                } else {
                    // The not-found view appears only when nothing was ever loaded, so an empty
                    // later page keeps the current rows.
                    if (tfa.itemCount == 0) {
                        swipeRefreshLayout.visibility = View.GONE
                        not_found.visibility = View.VISIBLE
                    }
                }

            }
        }
    }

    fun updateView(result: String) {
        swipeRefreshLayout.visibility = View.VISIBLE
        val jsObject = JSArrayObject(result)
        // The non-null assertion throws if the reply could not be parsed into an array.
        val tmp = jsObject.jsObject!!

        // append the page; more can be loaded only after a full page came back
        if (tmp.size > 0) {
            tfa.addDataArray(tmp)
            startPage += 1
            if (tmp.size == maxRows) {
                isLoadMore = false
            }
        } else {
            // An empty array stops further paging until a refresh.
            isLoadMore = true
        }
    }

    private fun initLoadMore() {
        if (!isLoadMore) {
            gsobj.start = startPage
            json = gson.toJson(gsobj)
            callGetSyncLoadmore()
        }
    }

    /**
     * Same flow as callGetSync, but it shows the inline progressing2 indicator instead of the
     * blocking dialog.
     */
    private fun callGetSyncLoadmore() {
        isLoadMore = true
        progressing2.visibility = View.VISIBLE
        val services = HttpService(fn_name,json)
        doAsync {
            val result: String = services.execute()

            uiThread {
                Log.e("result",result)
                progressing2.visibility = View.GONE
                if(!result.isEmpty() && result != "[]"){
                    updateView(result)
                }else{
                    if(tfa.itemCount == 0){
                        swipeRefreshLayout.visibility = View.GONE
                        not_found.visibility = View.VISIBLE
                    }
                }
            }
        }
    }

    private fun reSendJson() {
        // Clearing first keeps the re-fetched first page from being appended after the old rows.
        tfa.clearDataArray()

        maxRows = 10
        startPage = 0

        gsobj.start = startPage
        gsobj.rows = maxRows
        gsobj.uid = user.getUserId()
        if(sort_by != ""){
            gsobj.sort_by = "vaccine"
        }
        json = gson.toJson(gsobj)
        callGetSync()
    }

    private fun refreshItems() {
        reSendJson()
        // Stops the swipe spinner straight away; the dialog from callGetSync shows progress for
        // the real request.
        onItemsLoadComplete()
    }

    private fun onItemsLoadComplete(){
        swipeRefreshLayout.isRefreshing = false
    }
    fun showProgress(boo: Boolean) {
        if(boo){
            loadingDialog.show()
        }else{
            loadingDialog.dismiss()
        }
    }

    private fun setup_progress() {
        loadingDialog = ProgressDialog(this)
        loadingDialog.setCancelable(false)
        loadingDialog.setMessage("กรุณารอสักครู่... ")
        loadingDialog.isIndeterminate = true
    }

    private fun showAlert(str: String) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(str)
        // The OK button also dismisses the loading dialog in case it is showing.
        builder.setPositiveButton("ตกลง") { dialog, which -> showProgress(false) }
        val dialog = builder.create()
        dialog.show()
    }

    override fun onBackPressed() {
        if(drawer_layout.isDrawerOpen(GravityCompat.START)) {
            drawer_layout.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        CustomNavigation(this, item.getItemId())

        // The class is final, so its simple name is never MainActivity and the activity always
        // finishes after handing off navigation.
        if(javaClass.simpleName != "MainActivity")
            finish()

        drawer_layout.closeDrawer(GravityCompat.START)
        return true
    }

    private fun dpToPx(dp: Int): Int {
        val r = resources
        // Converts density-independent pixels using the screen density, rounding: 8 dp at density
        // 2.0 gives 16 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), r.displayMetrics))
    }
    /**
     * Public with a View parameter so a layout can bind it as a click handler; the view id picks
     * the bottom-bar destination.
     */
    fun customClickBottom(v: View) {
        CustomNavigationBottom(this, v.getId())
    }
}
