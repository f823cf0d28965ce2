/*
 * Shows a paged guide list from a remote service, filtered by a category spinner, with a
 * horizontal row of recommended services above it. onCreate checks the connection, then init wires
 * the list, infinite scroll and pull-to-refresh, and fetches the categories. Choosing a category
 * (or having none) starts callGetSync, which sends cid, start and rows as JSON off the main
 * thread. updateList then appends the page, moves start on and reloads the recommendations. The
 * fields start, isLoadMore, calls and cid_choose are shared by all these steps, and each is read
 * or written only on the main thread.
 */
package th.go.solnetix.app.citizenGuide

import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.navigation.NavigationView
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import jp.wasabeef.recyclerview.animators.FadeInAnimator

import kotlinx.android.synthetic.main.activity_citizen_guide.*

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import th.go.solnetix.app.R
import th.go.solnetix.app.library.Object.GsonObject
import th.go.solnetix.app.library.adapter.CitizenGuideAdapter
import th.go.solnetix.app.library.adapter.ServiceAdapter2
import th.go.solnetix.app.library.module.CustomNavigation
import th.go.solnetix.app.library.module.CustomNavigationBottom
import th.go.solnetix.app.library.module.GridSpacingItemDecoration
import th.go.solnetix.app.library.service.ConnectionServices
import th.go.solnetix.app.library.service.HttpService
import th.go.solnetix.app.library.service.JSArrayObject
import th.go.solnetix.app.library.utils.User

class CitizenGuideActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {

    private val functionName = "citizenGuideList"
    private val functionNameCate = "iconCitizenList"

    private val gsobj = GsonObject()
    private val gson = Gson()

    private var json = ""
    /**
     * Page size: sent as rows, and a page of exactly this many items means more may follow.
     */
    private var maxRows = 15
    private lateinit var lm: LinearLayoutManager
    private lateinit var wa: CitizenGuideAdapter
    /**
     * Page counter sent as start; it goes up by one per full page and is reset to 0 by
     * refreshItems and resend.
     */
    private var start = 0
    private var visibleItemCount: Int = 0
    private var totalItemCount: Int = 0
    private var pastVisiblesItems: Int = 0
    /**
     * True while a request is out, and left true after a short page, so scrolling stops asking for
     * more.
     */
    private var isLoadMore = false
    // Counts the list requests; an answer to one that a newer request replaced is dropped.
    private var calls = 0
    private val iService = ConnectionServices()
    private var alist: ArrayList<String>? = null
    private var user: User? = null

    private var alistCate : ArrayList<String> = ArrayList()
    /**
     * catelist holds spinner labels and cateid the matching ids at the same index; index 0 pairs a
     * fixed label with an empty id.
     */
    private var catelist : ArrayList<String> = ArrayList()
    private var cateid : ArrayList<String> = ArrayList()
    /**
     * Category sent as cid; empty means no filter.
     */
    private var cid_choose : String = ""

    private var header: View? = null

    private var serviceList: ArrayList<String>? = ArrayList()
    private val serviceAdapter = ServiceAdapter2(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_citizen_guide)

        findViewById<DrawerLayout>(R.id.drawer_layout).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)

        if(intent.hasExtra("cid")){
            // A "cid" extra preselects that category once the spinner is filled.
            cid_choose = intent.extras!!.getString("cid")
        }

        findViewById<Button>(R.id.retry).setOnClickListener { checkInternet() }
        checkInternetAlert()
    }

    private fun checkInternetAlert() {

        if (iService != null && !iService.isInternetConnected(this)) {
            val str = resources.getString(R.string.no_internet)
            show_status(true, str)
        } else {
            init()
        }

    }

    private fun checkInternet() {
        if (iService != null && !iService.isInternetConnected(this)) {
            checkInternetAlert()
        } else {
            init()
        }
    }

    /**
     * The retry button is shown only when str equals the no_internet text, so other messages hide
     * it.
     */
    private fun show_status(is_show: Boolean, str: String = "") {
        if (is_show) {
            recyclerview.visibility = View.GONE
            findViewById<LinearLayout>(R.id.show_status).visibility = View.VISIBLE
            findViewById<TextView>(R.id.text_status).text = str
        } else {
            recyclerview.visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.show_status).visibility = View.GONE
        }

        if (str == resources.getString(R.string.no_internet)) {
            findViewById<Button>(R.id.retry).visibility = View.VISIBLE
        } else {
            findViewById<Button>(R.id.retry).visibility = View.GONE
        }

    }

    private fun init() {
        show_status(false)
        findViewById<Button>(R.id.retry).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                checkInternet()
            }
        })

        lm = GridLayoutManager(this, 1)
        wa = CitizenGuideAdapter(this)
        recyclerview.addItemDecoration(GridSpacingItemDecoration(1, dpToPx(5), false))
        recyclerview.setItemAnimator(FadeInAnimator())
        (recyclerview.itemAnimator as FadeInAnimator).addDuration = 200
        (recyclerview.itemAnimator as FadeInAnimator).removeDuration = 200
        (recyclerview.itemAnimator as FadeInAnimator).moveDuration = 200
        (recyclerview.itemAnimator as FadeInAnimator).changeDuration = 200
        recyclerview.layoutManager = lm
        recyclerview.adapter = wa
        // Loads the next page when scrolling down reaches the end, e.g. 5 visible children from
        // position 10 with 15 items gives 15 >= 15, and 15 >= maxRows allows the call.
        recyclerview.addOnScrollListener(object : RecyclerView.OnScrollListener() {

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (dy > 0) {
                    visibleItemCount = lm!!.childCount
                    totalItemCount = lm!!.itemCount
                    pastVisiblesItems = lm!!.findFirstVisibleItemPosition()

                    if (!isLoadMore) {
                        if (visibleItemCount + pastVisiblesItems >= totalItemCount && totalItemCount >= maxRows) {
                            callGetSync()
                        }
                    }
                }
            }
        })

        // onRefresh only starts reloading from the first page, with the same steps as
        // refreshItems.
        swipeRefreshLayout.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                refreshItems()
            }
        })

        callGetSyncCate()

    }

    private fun callGetSyncCate() {
        // isLoadMore is set here so the scroll listener cannot request list pages while categories
        // load.
        isLoadMore = true
        toggleProcessing("show")
        doAsync {
            val result = runLongTaskCate()
            uiThread {
                // An empty reply is treated as a lost connection and shows the retry message.
                if (result.length > 0) {
                    updateCate(result)
                } else {
                    toggleProcessing("hide")
                    isLoadMore = false
                    show_status(true, resources.getString(R.string.no_internet))
                }
            }
        }
    }

    fun runLongTaskCate(): String {
        val function = HttpService(functionNameCate,"")
        return function.execute()
    }

    fun updateCate(result: String) {
        catelist = ArrayList()
        cateid = ArrayList()

        catelist.add("ทั้งหมด")
        cateid.add("")

        // Each array element is a JSON object string whose subject and id fill the two parallel
        // lists.
        alistCate = JSArrayObject(result).getJSObject()!!

        if(alistCate.size > 0){
            findViewById<LinearLayout>(R.id.spinner_block).visibility = View.VISIBLE
            for(i in 0 until alistCate.size){
                val item = alistCate[i]
                val jo = JsonParser().parse(item) as JsonObject
                catelist.add(jo.get("subject").asString)
                cateid.add(jo.get("id").asString)
            }

            val adapter = ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, catelist)
            findViewById<Spinner>(R.id.spinner).adapter = adapter

            // The spinner reports its first selection once it lays out, so when categories exist
            // the first list request comes from this listener through resend.
            findViewById<Spinner>(R.id.spinner).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onNothingSelected(parent: AdapterView<*>) {
                }

                override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                    cid_choose = cateid[position]
                    resend()
                }
            }

            // Moves the selection to the preselected id, so the request that follows uses that
            // category.
            if(cid_choose != ""){
                findViewById<Spinner>(R.id.spinner).setSelection(cateid.indexOf(cid_choose))
            }
        }else{
            findViewById<LinearLayout>(R.id.spinner_block).visibility = View.GONE
            // With no categories there is no spinner to trigger a load, so the first page is
            // requested directly.
            callGetSync()
        }

    }

    private fun toggleProcessing(param: String) {
        if (param == "show") {
            progressBar?.visibility = View.VISIBLE
        } else {
            progressBar?.visibility = View.GONE
        }

    }

    private fun callGetSync() {
        isLoadMore = true
        toggleProcessing("show")
        // Taking a new number here makes any answer still pending from an earlier call fail the
        // check below.
        val call = ++calls
        doAsync {
            val result = runLongTask()
            uiThread {
                if (call != calls) return@uiThread
                if (result.length > 0) {
                    updateList(result)
                } else {
                    toggleProcessing("hide")
                    isLoadMore = false
                    // A failed first page with nothing shown gives the retry screen; a failed
                    // later page leaves the list as it is.
                    if (start == 0 && wa.itemCount == 0) show_status(true, resources.getString(R.string.no_internet))
                }
            }
        }
    }

    fun runLongTask(): String {
        json = initSync()
        Log.e("json", json)
        val function = HttpService(functionName, json)
        return function.execute()
    }

    /**
     * Fills the shared gsobj from the current cid_choose, start and maxRows, so it must run just
     * before each request.
     */
    private fun initSync(): String {
        gsobj.cid = cid_choose
        gsobj.start = start
        gsobj.rows = maxRows
        return gson.toJson(gsobj)
    }

    /**
     * Loads up to 20 recommended items for the current category, hiding the row (INVISIBLE) while
     * loading and removing it (GONE) when the reply is empty or "[]".
     */
    private fun setupRecomment(){

        serviceAdapter.clearDataArray()
        findViewById<RecyclerView>(R.id.rv_icon_service2).visibility = View.INVISIBLE


        val obj = GsonObject()
        obj.start = 0
        obj.rows = 20
        obj.recomment = "1"
        obj.cid = cid_choose


        val json = gson.toJson(obj)

        val function = HttpService("documentList?cmd=app_service",json)
        doAsync {
            val result = function.execute()
            uiThread {
                if (result.length > 0 && result != "[]") {
                    updateService(result)
                } else {
                    findViewById<RecyclerView>(R.id.rv_icon_service2).visibility = View.GONE
                }
            }
        }
    }

    /**
     * Sets a new horizontal layout manager and the adapter on every call, then shows the row.
     */
    fun updateService(result: String) {
        serviceList = JSArrayObject(result).getJSObject()

        serviceAdapter.addDataArray(serviceList!!)

        val layoutManager = LinearLayoutManager(this@CitizenGuideActivity, LinearLayoutManager.HORIZONTAL, false)

        findViewById<RecyclerView>(R.id.rv_icon_service2).layoutManager = layoutManager
        findViewById<RecyclerView>(R.id.rv_icon_service2).adapter = serviceAdapter
        findViewById<RecyclerView>(R.id.rv_icon_service2).visibility = View.VISIBLE

    }

    /**
     * Runs once per received page, so the recommendation row is fetched again each time.
     */
    fun updateList(result: String) {

        setupRecomment()

        Log.e("updateList", result)
        toggleProcessing("hide")
        alist = JSArrayObject(result).getJSObject()
        wa.addDataArray(alist!!)
        // Only a full page moves start on and allows the next scroll load; e.g. 15 rows gives
        // start 0 to 1, while 8 rows leaves isLoadMore true and paging stops.
        if (alist != null && alist!!.size == maxRows) {
            ++start
            isLoadMore = false
        }

        // With start still 0 and no items, the page held nothing, so the not-found message
        // replaces the list.
        if (start == 0) {
            if (wa.itemCount == 0) {
                val str = "ไม่พบข้อมูล"
                show_status(true, str)
                return
            }

        }
        show_status(false)


    }

    /**
     * Clears the list and reloads from the first page; the refresh spinner is stopped right after
     * the request starts, not when it answers.
     */
    private fun refreshItems() {
        start = 0
        wa.clearDataArray()
        callGetSync()
        onItemsLoadComplete()
    }

    private fun onItemsLoadComplete() {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.isRefreshing = false
        }

    }

    /**
     * The drawer is locked closed in onCreate, so back normally falls through to super.
     */
    override fun onBackPressed() {
        if (findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(GravityCompat.START)) {
            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        CustomNavigation(this, item.itemId)
        // The simple name here is CitizenGuideActivity, so finish() always runs after
        // CustomNavigation is called.
        if (this.javaClass.simpleName != "MainActivity")
            finish()
        findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        return true
    }

    /**
     * Converts dp to whole pixels for the screen density, e.g. 5 dp at density 2.0 gives 10 px.
     */
    private fun dpToPx(dp: Int): Int {
        val r = resources
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), r.displayMetrics))
    }

    /**
     * Used on a category change: the list restarts at page 0 for the new cid_choose, and the new
     * call number makes any older answer be dropped.
     */
    private fun resend() {
        start = 0
        wa.clearDataArray()
        callGetSync()
    }

    /**
     * Delegates a bottom-bar tap to CustomNavigationBottom with the tapped view's id.
     */
    fun customClickBottom(v: View) {
        CustomNavigationBottom(this, v.id)
    }

}
