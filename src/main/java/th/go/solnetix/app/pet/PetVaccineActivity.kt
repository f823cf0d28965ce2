/*
 * Shows one pet's vaccine records in a paged, scrollable list fetched from a remote service.
 * onCreate reads the pet's id, name, cid and image from the intent extras, fills the header and
 * builds the progress dialog, then calls init only when a connection is present. init serializes
 * gsobj (page counter, page size, pet id) into json, attaches a fresh adapter and a scroll
 * listener, and requests the first page; every response passes through updateView, which appends
 * rows and advances the page counter. The isLoadMore flag gates fetching: it is set when a request
 * starts and cleared only when a full page arrives. Swipe-to-refresh clears the list and starts
 * again from page zero.
 */
package th.go.solnetix.app.pet

import android.app.ProgressDialog
import android.content.DialogInterface
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.android.material.navigation.NavigationView
import com.google.gson.Gson
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import th.go.solnetix.app.R
import th.go.solnetix.app.library.Object.GsonObject
import th.go.solnetix.app.library.adapter.PetVaccineAdapter
import th.go.solnetix.app.library.module.CustomNavigation
import th.go.solnetix.app.library.module.CustomNavigationBottom
import th.go.solnetix.app.library.service.ConnectionServices
import th.go.solnetix.app.library.service.HttpService
import th.go.solnetix.app.library.service.JSArrayObject
import th.go.solnetix.app.library.utils.User

class PetVaccineActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {
    private var header: View? = null
    private var user: User? = null
    internal lateinit var tfa: PetVaccineAdapter
    private val iService = ConnectionServices()
    /**
     * Page counter sent as gsobj.start; updateView increments it once per non-empty response, and
     * init and reSendJson reset it to 0.
     */
    private var startPage: Int = 0
    private var visibleItemCount: Int = 0
    private var totalItemCount: Int = 0
    private var pastVisiblesItems: Int = 0
    /**
     * True while a request is in flight or once a short or empty page has arrived;
     * scroll-triggered loads run only while it is false.
     */
    private var isLoadMore = false
    /**
     * Page size sent as rows, and also the test for more data: a response of exactly maxRows rows
     * means another page may follow.
     */
    protected var maxRows = 10
    private val gson = Gson()
    private var fn_name = "petVaccineList"
    /**
     * Request body handed to HttpService; it must be rebuilt from gsobj whenever start changes,
     * because changing gsobj alone does not update it.
     */
    private var json = ""
    private var petId = ""
    private var name = ""
    private var cid = ""
    private var img = ""
    private val gsobj = GsonObject()
    private lateinit var loadingDialog: ProgressDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pet_vaccine)

        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)

        // When extras exist, all four keys must be present, since each !! throws on a missing
        // string; without extras the fields keep their initial values.
        if (intent.extras != null) {
            val extras = intent.extras!!
            petId = extras.getString("id")!!
            name = extras.getString("name")!!
            cid = extras.getString("cid")!!
            img = extras.getString("img")!!
        }
        val myTextView = findViewById<TextView>(R.id.nametext)
        myTextView.text = name
        val cidTextView = findViewById<TextView>(R.id.cidtext)
        cidTextView.text = cid
        Glide.with(this).load(img).centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(findViewById<ImageView>(R.id.imgtext))

        user = User(this)
        // The dialog must be built before checkInternetAlert, because init leads to showProgress,
        // which reads the lateinit loadingDialog.
        setup_progress()
        checkInternetAlert()
    }

    private fun checkInternetAlert() {
        // Offline, only an alert is shown: the list, adapter and listeners are never set up.
        if (!iService.isInternetConnected(this)) {
            val msg = resources.getString(R.string.no_internet)
            showAlert(msg)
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

    private fun init() {
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).visibility = View.GONE
        startPage = 0
        gsobj.start = startPage
        gsobj.rows = maxRows
        gsobj.tid = petId
        json = gson.toJson(gsobj)
        // A new adapter per init starts the list empty.
        tfa = PetVaccineAdapter(this)
        val layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recyclerview).layoutManager = layoutManager
        findViewById<RecyclerView>(R.id.recyclerview).adapter = tfa
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).visibility = View.VISIBLE
        // Request the next page once the list is scrolled to its end
        findViewById<RecyclerView>(R.id.recyclerview).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Only downward scrolls are checked. Example: 10 items loaded, first visible
                // position 4, 6 children on screen: 6 + 4 >= 10, so the next page is requested.
                if (dy > 0) {
                    visibleItemCount = layoutManager.childCount
                    totalItemCount = layoutManager.itemCount
                    pastVisiblesItems = layoutManager.findFirstVisibleItemPosition()
                    if (visibleItemCount + pastVisiblesItems >= totalItemCount) {
                        // Requiring at least maxRows items skips load-more when the first page was
                        // already short.
                        if (!isLoadMore && totalItemCount >= maxRows) {
                            initLoadMore()
                        }
                    }
                }
            }
        })
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener { this@PetVaccineActivity.refreshItems() }
        callGetSync()
    }

    private fun callGetSync() {
        // Set before the request starts so the scroll listener cannot launch a second overlapping
        // request.
        isLoadMore = true
        showProgress(true)
        val service = HttpService(fn_name, json)
        // The request runs on a background thread; uiThread posts the result back to the main
        // thread, where views may be changed.
        doAsync {
            val result = service.execute()
            uiThread {
                Log.e("result", result)
                showProgress(false)
                // An empty body or "[]" counts as no rows; the not-found panel appears only if the
                // adapter is still empty, so an empty later page keeps existing rows and leaves
                // isLoadMore true.
                if (result.length > 0 && result != "[]") {
                    updateView(result)
                } else {
                    if (tfa.itemCount == 0) {
                        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).visibility = View.GONE
                        findViewById<LinearLayout>(R.id.not_found).visibility = View.VISIBLE
                    }
                }
            }
        }
    }

    internal fun updateView(result: String) {
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).visibility = View.VISIBLE
        val jsa = JSArrayObject(result)
        // The !! throws if the parsed jsObject is null.
        val obj = jsa.jsObject!!
        if (obj.size > 0) {
            tfa.addDataArray(obj)
            // Example: page 0 returns 10 rows, so startPage becomes 1 and isLoadMore turns false;
            // page 1 returns 4 rows, so startPage becomes 2 and isLoadMore stays true, ending
            // further fetches.
            startPage++
            if (obj.size == maxRows) {
                isLoadMore = false
            }
        } else {
            isLoadMore = true
        }
    }

    private fun initLoadMore() {
        // This check repeats the one in the scroll listener.
        if (!isLoadMore) {
            gsobj.start = startPage
            json = gson.toJson(gsobj)
            callGetSyncLoadmore()
        }
    }

    /**
     * Follows the same flow as callGetSync, but shows the inline progress bar instead of the
     * blocking dialog.
     */
    private fun callGetSyncLoadmore() {
        isLoadMore = true
        findViewById<ProgressBar>(R.id.progressing2).visibility = View.VISIBLE
        val service = HttpService(fn_name, json)
        doAsync {
            val result = service.execute()
            uiThread {
                Log.e("result", result)
                findViewById<ProgressBar>(R.id.progressing2).visibility = View.GONE
                if (result.length > 0 && result != "[]") {
                    updateView(result)
                } else {
                    if (tfa.itemCount == 0) {
                        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).visibility = View.GONE
                        findViewById<LinearLayout>(R.id.not_found).visibility = View.VISIBLE
                    }
                }
            }
        }
    }

    private fun reSendJson() {
        // The adapter is cleared first so that restarting at page 0 does not append rows already
        // shown.
        tfa.clearDataArray()
        maxRows = 10
        startPage = 0
        gsobj.start = startPage
        gsobj.rows = maxRows
        gsobj.tid = petId
        json = gson.toJson(gsobj)
        callGetSync()
    }

    private fun refreshItems() {
        reSendJson()
        // The refresh spinner is turned off as soon as the request is started, not when its
        // response arrives.
        onItemsLoadComplete()
    }

    private fun onItemsLoadComplete() {
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
    }

    internal fun showProgress(boo: Boolean) {
        if (boo) {
            loadingDialog.show()
        } else {
            loadingDialog.dismiss()
        }
    }

    private fun setup_progress() {
        // Not cancelable, so the user cannot dismiss it; only showProgress(false) closes it.
        loadingDialog = ProgressDialog(this)
        loadingDialog.setCancelable(false)
        loadingDialog.setMessage("กรุณารอสักครู่... ")
        loadingDialog.isIndeterminate = true
    }

    private fun showAlert(str: String) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(str)
        // The OK button only hides the progress dialog and does not retry the connection check.
        builder.setPositiveButton("ตกลง") { dialog: DialogInterface, which: Int ->
            showProgress(false)
        }
        val alertDialog = builder.create()
        alertDialog.show()
    }

    override fun onBackPressed() {
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        CustomNavigation(this, item.itemId)
        // The simple name here is PetVaccineActivity and the class is final, so the check is
        // always true and the activity finishes after CustomNavigation handles the item.
        if (javaClass.simpleName != "MainActivity") finish()
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        drawer.closeDrawer(GravityCompat.START)
        return true
    }

    private fun dpToPx(dp: Int): Int {
        val r = resources
        // Converts dp to pixels using the display density and rounds to the nearest whole pixel,
        // e.g. 8 dp at density 2.0 gives 16 px.
        val px = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp.toFloat(), r.displayMetrics))
        return px
    }

    /**
     * Public and taking a View, so it can serve as a click handler; it passes the clicked view's
     * id to CustomNavigationBottom.
     */
    fun customClickBottom(v: View) {
        CustomNavigationBottom(this, v.id)
    }
}
