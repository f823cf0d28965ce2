/*
 * Shows a paged list of documents fetched from a remote service, optionally filtered by a category
 * id and a command taken from the launching intent. onCreate reads those extras and checks
 * connectivity, then either shows a status panel with a retry button or runs init. init wires the
 * RecyclerView, scroll-based paging and swipe refresh, then starts the first fetch. Each fetch
 * serializes the shared GsonObject on a background thread and hands the response to the UI thread,
 * where updateList appends rows. The start counter and isLoadMore flag are the paging state shared
 * by scrolling, refresh and category changes.
 */
package th.go.solnetix.app.document

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.facebook.login.LoginManager
import com.google.android.material.navigation.NavigationView
import com.google.gson.Gson
import com.google.gson.JsonParser

import de.hdodenhof.circleimageview.CircleImageView

import jp.wasabeef.recyclerview.animators.FadeInAnimator

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import th.go.solnetix.app.R
import th.go.solnetix.app.library.Object.GsonObject
import th.go.solnetix.app.library.module.CustomNavigation
import th.go.solnetix.app.library.module.CustomNavigationBottom
import th.go.solnetix.app.library.module.GridSpacingItemDecoration
import th.go.solnetix.app.library.service.ConnectionServices
import th.go.solnetix.app.library.service.HttpService
import th.go.solnetix.app.library.service.HttpServiceCompetition
import th.go.solnetix.app.library.service.JSArrayObject
import th.go.solnetix.app.library.utils.User
import th.go.solnetix.app.main.LoginActivity

class DocumentActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {
    private val functionName = "documentList"
    private val functionNameCate = "categoryList"
    private var pastVisiblesItems: Int = 0
    private var visibleItemCount: Int = 0
    private var totalItemCount: Int = 0
    /**
     * Counts full pages received, not rows: updateList adds one only when a page of exactly
     * maxRows items arrives, and initSync sends it as start.
     */
    private var start: Int = 0
    /**
     * True while a request is in flight, and left true after a short page, which stops the scroll
     * listener from asking for more.
     */
    private var isLoadMore = false
    private var alist: ArrayList<String>? = null
    private lateinit var header: View
    private lateinit var user: User

    private val gsobj = GsonObject()
    private val gson = Gson()
    private var json: String = ""


    private lateinit var lm: LinearLayoutManager
    /**
     * Page size sent as rows, and also the minimum item count before scrolling may request another
     * page.
     */
    private var maxRows = 15
    private val iService = ConnectionServices()
    private lateinit var wa: th.go.solnetix.app.library.adapter.TaxListAdapter

    /**
     * catelist and cateid are parallel: index i of the spinner label matches index i of the id,
     * with index 0 the "all" entry.
     */
    private var alistCate = ArrayList<String>()
    private var catelist = ArrayList<String>()
    private var cateid = ArrayList<String>()
    private var cid_choose = ""
    private var cmd = "news_download"

    override
    fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_document)
        header = findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)
        user = User(this)
        findViewById<DrawerLayout>(R.id.drawer_layout).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)

        // A missing extra leaves the category empty, the same id that updateCate pairs with the
        // first spinner entry.
        cid_choose = if (intent.hasExtra("cid")) intent.extras!!.getString("cid")!! else ""
        // Without a cmd extra, cmd becomes an empty string, replacing the field's initial value.
        cmd = if (intent.hasExtra("cmd")) intent.extras!!.getString("cmd")!! else ""

        // init sets this listener again, so retry works both before and after the first successful
        // connectivity check.
        findViewById<Button>(R.id.retry).setOnClickListener { checkInternet() }
        checkInternetAlert()
    }


    private fun setupNavigationUser() {
        setLoginButton()
        setLogOut()
        checkLogin()
    }

    private fun setLoginButton() {
        header.findViewById<Button>(R.id.login).setOnClickListener {
            val intent = Intent(this@DocumentActivity, LoginActivity::class.java)
            startActivity(intent)
        }
    }

    private fun setLogOut() {
        header.findViewById<TextView>(R.id.logout).setOnClickListener {

            var builder = androidx.appcompat.app.AlertDialog.Builder(this@DocumentActivity)
            builder.setMessage("ยืนยันการออกจากระบบ?")

            builder.setPositiveButton("ยืนยัน") { dialog, which ->
                logout()
                Toast.makeText(applicationContext, "ออกจากระบบแล้ว", Toast.LENGTH_SHORT).show()
            }

            builder.setNegativeButton("ยกเลิก") { dialog, which ->
                dialog.dismiss()
            }


            builder.show()
        }
    }

    private fun checkLogin() {
        // Re-creates User so the header reflects state stored by a login or logout since the last
        // check.
        user = User(this)
        val logInState = user.getLogInState()
        if (logInState) {
            header.findViewById<LinearLayout>(R.id.not_login).visibility = View.GONE
            header.findViewById<LinearLayout>(R.id.loged_in).visibility = View.VISIBLE
            setLogInNav()
        } else {
            header.findViewById<LinearLayout>(R.id.not_login).visibility = View.VISIBLE
            header.findViewById<LinearLayout>(R.id.loged_in).visibility = View.GONE
        }
    }

    private fun setLogInNav() {
        Log.e("userAvatar", user.getUserAvatar())

        Glide.with(this).load(user.getUserAvatar()).centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL).into(header.findViewById<CircleImageView>(R.id.avatar))
        header.findViewById<TextView>(R.id.fullname).text = user.getUserFullname()
    }

    /**
     * Ends the Facebook session only for "fb" logins, then clears stored data and redraws the
     * header as logged out.
     */
    fun logout() {
        if (user.getLogInType() == "fb") {
            LoginManager.getInstance().logOut()
        }
        user.clearUserData()
        checkLogin()
    }

    /**
     * Offline shows the no_internet text, which show_status treats as the signal to reveal the
     * retry button.
     */
    private fun checkInternetAlert() {
        if (iService != null && !iService.isInternetConnected(this)) {
            val no_internet = resources.getString(R.string.no_internet)
            show_status(true, no_internet)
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

    private fun show_status(show: Boolean, text: String = "") {
        if (show) {
            findViewById<RecyclerView>(R.id.recyclerview).visibility = View.GONE
            findViewById<LinearLayout>(R.id.show_status).visibility = View.VISIBLE
            findViewById<TextView>(R.id.text_status).text = text
        } else {
            findViewById<RecyclerView>(R.id.recyclerview).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.show_status).visibility = View.GONE
        }

        // Retry visibility is decided by comparing the text itself, so any caller passing the
        // no_internet string gets the button, including a failed fetch.
        if (text == resources.getString(R.string.no_internet)) {
            findViewById<Button>(R.id.retry).visibility = View.VISIBLE
        } else {
            findViewById<Button>(R.id.retry).visibility = View.GONE
        }
    }

    private fun init() {
        show_status(false)
        findViewById<Button>(R.id.retry).setOnClickListener {
            checkInternet()
        }


        // A one-column grid lays out like a vertical list; it is held as LinearLayoutManager for
        // findFirstVisibleItemPosition in the scroll listener.
        lm = GridLayoutManager(this,1)
        wa = th.go.solnetix.app.library.adapter.TaxListAdapter(this)

        // One column with 5dp spacing converted to pixels for the current screen density.
        findViewById<RecyclerView>(R.id.recyclerview).addItemDecoration(GridSpacingItemDecoration(1, dpToPx(5), false))
        findViewById<RecyclerView>(R.id.recyclerview).itemAnimator = FadeInAnimator()
        (findViewById<RecyclerView>(R.id.recyclerview)!!.itemAnimator as FadeInAnimator).addDuration = 200
        (findViewById<RecyclerView>(R.id.recyclerview)!!.itemAnimator as FadeInAnimator).removeDuration = 200
        (findViewById<RecyclerView>(R.id.recyclerview)!!.itemAnimator as FadeInAnimator).moveDuration = 200
        (findViewById<RecyclerView>(R.id.recyclerview)!!.itemAnimator as FadeInAnimator).changeDuration = 200

        findViewById<RecyclerView>(R.id.recyclerview)!!.layoutManager = lm
        findViewById<RecyclerView>(R.id.recyclerview)!!.adapter = wa
        findViewById<RecyclerView>(R.id.recyclerview)!!.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Only downward scrolls are checked, so scrolling back up never starts a request.
                if (dy > 0) {
                    visibleItemCount = lm.childCount
                    totalItemCount = lm.itemCount
                    pastVisiblesItems = lm.findFirstVisibleItemPosition()
                    // Load the next page once the end of a full page is reached
                    if (!isLoadMore) {
                        // Example: 5 children visible, first visible at 10, 15 items in total
                        // gives 15 >= 15, so the last item is on screen.
                        if (visibleItemCount + pastVisiblesItems >= totalItemCount) {
                            // A list shorter than one page was already complete, so it never pages
                            // further.
                            if (totalItemCount >= maxRows) {
                                callGetSync()
                            }
                        }
                    }
                }
            }
        })

        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener { refreshItems() }

        callGetSync()
    }

    private fun callGetSyncCate() {
        isLoadMore = true
        toggleProcessing("show")
        // The network call runs off the main thread; uiThread posts the result back before any
        // view is touched.
        doAsync {
            val result = runLongTaskCate()

            uiThread {
                // An empty response leaves isLoadMore true and the progress bar shown.
                if (result.length > 0) {
                    updateCate(result)
                }
            }
        }
    }

    internal fun runLongTaskCate(): String {
        gsobj.cmd = cmd
        json = gson.toJson(gsobj)

        return HttpService(functionNameCate, json).execute()
    }

    internal fun updateCate(result: String) {

        catelist = ArrayList<String>()
        cateid = ArrayList<String>()

        catelist!!.add("ทั้งหมด")
        cateid!!.add("")
        // Each element is a JSON object string read below for its subject label and id.
        alistCate = JSArrayObject(result).getJSObject()!!

        if (alistCate!!.size > 0) {
            findViewById<LinearLayout>(R.id.spinner_block).visibility = View.VISIBLE
           for (i in alistCate!!)
            {
                val jsonObj = JsonParser().parse(i).asJsonObject
                catelist!!.add(jsonObj["subject"].asString)
                cateid!!.add(jsonObj["id"].asString)
            }

            val adapter = ArrayAdapter<String>(this,
                    android.R.layout.simple_dropdown_item_1line, catelist!!)
            findViewById<Spinner>(R.id.spinner).adapter = adapter
            // A Spinner also reports its initial selection, so attaching this listener leads to a
            // resend for position 0.
            findViewById<Spinner>(R.id.spinner).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onNothingSelected(parent: AdapterView<*>?) {
                }

                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    cid_choose = cateid!![position]
                    resend()
                }

            }

            // Restores the category passed in the intent by finding its position in the id list;
            // selecting it triggers resend through the listener.
            if (cid_choose != "") {
                findViewById<Spinner>(R.id.spinner).setSelection(cateid.indexOf(cid_choose))
            }
        } else
        {
            findViewById<LinearLayout>(R.id.spinner_block).visibility = View.GONE
            // With no categories the spinner stays hidden and the list is fetched directly.
            callGetSync()
        }
    }

    private fun toggleProcessing(s: String) {
        if (s == "show") {
            findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.VISIBLE
        } else {
            findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
        }
    }

    private fun callGetSync() {
        isLoadMore = true
        toggleProcessing("show")
        doAsync {
            val result = runLongTask()

            uiThread {
                // An empty string is treated as a failed request: paging unlocks so a later scroll
                // can retry.
                if (result.length > 0) {
                    updateList(result)
                } else {
                    toggleProcessing("hide")
                    isLoadMore = false
                    // The offline panel is shown only when nothing has been loaded yet; a failed
                    // later page keeps the rows already shown.
                    if (start == 0 && wa.itemCount == 0) show_status(true, resources.getString(R.string.no_internet))
                }
            }
        }
    }

    internal fun runLongTask(): String {
        json = initSync()
        Log.e("json", json)
        return HttpServiceCompetition(functionName, json).execute()
    }

    /**
     * gsobj is shared with runLongTaskCate and keeps its fields between calls; every field the
     * list request needs is written here before serializing.
     */
    private fun initSync(): String {
        gsobj.cid = cid_choose
        gsobj.cmd = cmd
        gsobj.start = start
        gsobj.rows = maxRows
        return gson.toJson(gsobj)
    }


    /**
     * Example with maxRows 15: a page of 15 moves start from 0 to 1 and unlocks paging, while a
     * page of 9 is appended but leaves start unchanged and paging locked.
     */
    internal fun updateList(result: String) {

        Log.e("updateList", result);

        toggleProcessing("hide")

        alist = JSArrayObject(result).getJSObject()

        wa.addDataArray(alist!!)

        if (alist != null && alist!!.size == maxRows) {
            start++
            isLoadMore = false
        }

        // The "not found" message appears only for the first page when the adapter is still empty.
        if (start == 0) {
            if (wa.itemCount == 0) {
                show_status(true, "ไม่พบข้อมูล")
                return
            }
        }

        show_status(false)
    }

    /**
     * Resets paging and clears the adapter before fetching, so the new first page does not append
     * to old rows.
     */
    private fun refreshItems() {
        start = 0
        wa.clearDataArray()
        callGetSync()
        // Stops the swipe indicator right away rather than on completion; the progress bar covers
        // the wait.
        onItemsLoadComplete()
    }

    private fun onItemsLoadComplete() {
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)?.setRefreshing(false)
    }

    override fun onBackPressed() {
        if (findViewById<DrawerLayout>(R.id.drawer_layout)!!.isDrawerOpen(GravityCompat.START)) {
            findViewById<DrawerLayout>(R.id.drawer_layout)!!.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Handle navigation view item clicks here.
        CustomNavigation(this, item.itemId)
        // The simple name here is DocumentActivity, so this activity closes after handing the
        // selection to CustomNavigation.
        if (this.javaClass.simpleName != "MainActivity")
            finish()
        findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        return true
    }

    /**
     * Example: 5dp on a screen with density 2.0 gives 10 pixels after rounding.
     */
    private fun dpToPx(dp: Int): Int {
        val r = resources
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), r.displayMetrics))
    }

    /**
     * Same reset as refreshItems without the swipe indicator; the category listener calls it after
     * changing cid_choose.
     */
    private fun resend() {
        start = 0
        wa.clearDataArray()
        callGetSync()
    }


    /**
     * Public with a View parameter so a layout onClick attribute can call it; the clicked view's
     * id picks the bottom navigation target.
     */
    fun customClickBottom(v: View) {
        CustomNavigationBottom(this, v.id)
    }
}
