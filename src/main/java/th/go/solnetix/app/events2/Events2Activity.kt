/*
 * Shows a featured event above a paged, month-by-month event list, with a side drawer and a status
 * panel for when there is no connection or no data. Startup checks connectivity and only then runs
 * init, which wires the list, pull-to-refresh and the month arrows, and asks the "eventsMain"
 * service for one featured item. That answer fills the header card and sets the month label and
 * start_date, which then drive "events2List" requests built from start, maxRows and start_date.
 * Each request runs on a background thread via doAsync and is applied on the UI thread. There, the
 * calls counter, isLoadMore and start decide whether an answer is used and whether scrolling may
 * fetch another page.
 */
package th.go.solnetix.app.events2

import android.app.DatePickerDialog
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.facebook.login.LoginManager
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import de.hdodenhof.circleimageview.CircleImageView

import jp.wasabeef.recyclerview.animators.FadeInAnimator

import kotlinx.android.synthetic.main.activity_events2.*

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import th.go.solnetix.app.R
import th.go.solnetix.app.library.Object.GsonObject
import th.go.solnetix.app.library.Object.ShowListObject
import th.go.solnetix.app.library.adapter.Events2ListAdapter
import th.go.solnetix.app.library.module.CustomNavigationBottom
import th.go.solnetix.app.library.module.GridSpacingItemDecoration
import th.go.solnetix.app.library.service.ConnectionServices
import th.go.solnetix.app.library.service.HttpServiceCompetition
import th.go.solnetix.app.library.service.JSArrayObject
import th.go.solnetix.app.library.utils.User
import th.go.solnetix.app.travel.DetailActivityTravel

class Events2Activity : AppCompatActivity() {
    private val iService = ConnectionServices()
    private var visibleItemCount: Int = 0
    private var totalItemCount: Int = 0
    private var pastVisiblesItems: Int = 0
    /**
     * Gate checked by the scroll listener before it asks for another page.
     */
    private var isLoadMore = false
    // Counts the list requests; an answer to one that a newer request replaced is dropped.
    private var calls = 0
    private lateinit var header: View
    /**
     * Page size sent as rows. updateList treats an answer of exactly this many items as a sign
     * that another page may follow, and the scroll listener never pages while the list holds fewer
     * items.
     */
    private var maxRows: Int = 10
    private lateinit var user: User
    /**
     * Month filter sent with each list request, written as month-year such as "12-2023".
     * updateMain seeds it from curr_date1 and the arrow handlers recompute it.
     */
    private var start_date = ""
    private var tmpStartdate = ""
    private lateinit var wa: Events2ListAdapter
    private lateinit var lm: LinearLayoutManager
    private val functionName: String = "eventsMain"

    private var json: String = ""
    private var gsobj: GsonObject = GsonObject()
    private var gson = Gson()
    private var slo: List<ShowListObject> = ArrayList<ShowListObject>()
    private var alist : ArrayList<String>? = null
    /**
     * Page index sent as start. It is reset to 0 on a month change or refresh and raised by 1
     * after each full page, so it counts pages rather than items.
     */
    private var start: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_events2)
        header = nav_view.getHeaderView(0)
        drawer_layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        user = User(this@Events2Activity)

        retry.setOnClickListener { checkInternet() }
        checkInternetAlert()
    }

    private var mDateSetListener: DatePickerDialog.OnDateSetListener? = null

    /**
     * Maps a month number from "1" to "12" to the label shown in setmonth, and getMonthNum below
     * is its inverse. Both fall back to month 1 for input they do not know.
     */
    private fun getMonthName(m: String): String {
        return when (m) {
            "1" -> "ม.ค."
            "2" -> "ก.พ."
            "3" -> "มี.ค."
            "4" -> "เม.ย."
            "5" -> "พ.ค."
            "6" -> "มิ.ย."
            "7" -> "ก.ค."
            "8" -> "ส.ค."
            "9" -> "ก.ย."
            "10" -> "ต.ค."
            "11" -> "พ.ย."
            "12" -> "ธ.ค."
            else -> "ม.ค."
        }
    }

    private fun getMonthNum(m: String): String {
        return when (m) {
            "ม.ค." -> "1"
            "ก.พ." -> "2"
            "มี.ค." -> "3"
            "เม.ย." -> "4"
            "พ.ค." -> "5"
            "มิ.ย." -> "6"
            "ก.ค." -> "7"
            "ส.ค." -> "8"
            "ก.ย." -> "9"
            "ต.ค." -> "10"
            "พ.ย." -> "11"
            "ธ.ค." -> "12"
            else -> "1"
        }
    }

    //button bottom nav
    fun customClickBottom(v: View) {
        CustomNavigationBottom(this@Events2Activity, v.id)
    }

    private fun checkLogin() {
        // Reads User afresh so the header reflects data that was just cleared or saved, then shows
        // exactly one of the not_login and loged_in sections.
        user = User(this@Events2Activity)
        if (user.logInState) {
            header.findViewById<LinearLayout>(R.id.not_login).visibility = View.GONE
            header.findViewById<LinearLayout>(R.id.loged_in).visibility = View.VISIBLE
            this.setLogInNav()
        } else {
            header.findViewById<LinearLayout>(R.id.not_login).visibility = View.VISIBLE
            header.findViewById<LinearLayout>(R.id.loged_in).visibility = View.GONE
        }
    }

    private fun setLogInNav() {
        Log.e("userAvatar", user.userAvatar)
        Glide.with(this)
                .load(user.userAvatar)
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(header.findViewById<CircleImageView>(R.id.avatar))
        header.findViewById<TextView>(R.id.fullname).text = user.userFullname
    }

    fun logout() {
        // A Facebook sign-in also needs the LoginManager session ended, while other login types
        // only need the stored user data cleared.
        if (user.logInType == "fb") {
            LoginManager.getInstance().logOut()
        }

        user.clearUserData()
        checkLogin()
    }

    private fun checkInternetAlert() {
        // Offline shows the no-connection message in the status panel, whose retry button leads
        // back here through checkInternet. Online goes straight to init.
        if (iService != null && !(iService?.isInternetConnected(this@Events2Activity) ?: true)) {
            val msg = resources.getString(R.string.no_internet)
            this.show_status(true, msg)
        } else {
            init()
        }
    }

    private fun checkInternet() {
        if (iService != null && !(iService?.isInternetConnected(this@Events2Activity) ?: true)) {
            checkInternetAlert()
        } else {
            init()
        }
    }

    fun show_status(is_show: Boolean, str: String = "") {
        // The status panel and the swipe-refresh area replace each other, so a message always
        // hides the list and clearing it shows the list again.
        if (is_show) {
            swipeRefreshLayout.visibility = View.GONE
            show_status.visibility = View.VISIBLE
            text_status.text = str
        } else {
            swipeRefreshLayout.visibility = View.VISIBLE
            show_status.visibility = View.GONE
        }
    }

    private fun init() {

        show_status(false)

        retry.setOnClickListener {
            checkInternet()
        }

        // A one-column grid, held as a LinearLayoutManager so the scroll listener can read the
        // first visible position.
        lm = GridLayoutManager(this, 1)
        wa = Events2ListAdapter(this)

        recyclerview.addItemDecoration(GridSpacingItemDecoration(1, dpToPx(5), false))
        recyclerview.itemAnimator = FadeInAnimator()
        (recyclerview.itemAnimator as FadeInAnimator).addDuration = 200
        (recyclerview.itemAnimator as FadeInAnimator).removeDuration = 200
        (recyclerview.itemAnimator as FadeInAnimator).moveDuration = 200
        (recyclerview.itemAnimator as FadeInAnimator).changeDuration = 200

        recyclerview.layoutManager = lm
        recyclerview.adapter = wa

        recyclerview.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (dy > 0) //check for scroll down
                {
                    visibleItemCount = lm.childCount
                    totalItemCount = lm.itemCount
                    pastVisiblesItems = lm.findFirstVisibleItemPosition()

                    if (!isLoadMore) {
                        // Pages when the last visible row reaches the end: with 10 items, 4
                        // visible and the first at position 6, 4 + 6 >= 10, so callGetSync runs.
                        // With fewer than maxRows items the first page was short, so no request is
                        // made.
                        if (visibleItemCount + pastVisiblesItems >= totalItemCount) {
                            if (totalItemCount >= maxRows) {
                                callGetSync()
                            }

                        }
                    }
                }
            }
        })

        swipeRefreshLayout.setOnRefreshListener { refreshItems() }
        // setupMain must come after the adapter is set, since its answer leads to callGetSync and
        // updateList, which write to wa.
        setupMain()
        setArrow()

    }

    private fun setArrow() {
        // Reads the label and year from setmonth, which must hold a known label, a space and a
        // whole-number year, as updateMain and these handlers write it. An unknown label counts as
        // month 1.
        imageView21.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                val cmt: CharSequence = setmonth.text
                val temp = cmt.split(" ")
                val curMonth = getMonthNum(temp[0])
                var curYear = Integer.parseInt(temp[1])
                var setM = Integer.parseInt(curMonth) - 1
                var setY = Integer.parseInt(temp[1])
                Log.e("curMonth", curMonth)

                // Month 1 rolls back to month 12 of the year before; any other month drops by one
                // within the same year.
                if (curMonth == "1") {
                    setM = 12
                    setY = curYear - 1
                }

                setmonth.text = getMonthName(setM.toString()).toString() + " " + setY.toString()
                // The request uses the shown year minus 543, so going back from month 1 of 2567
                // shows month 12 of 2566 and sets start_date to "12-2023".
                start_date = setM.toString() + "-" + (setY - 543).toString()
                start = 0
                // The list and page index are reset before the request so the new month starts
                // from an empty list at page 0.
                wa.clearDataArray()
                callGetSync()
            }
        })
        imageView27.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                val cmt: CharSequence = setmonth.text
                val temp = cmt.split(" ")
                val curMonth = getMonthNum(temp[0])
                var curYear = Integer.parseInt(temp[1])
                var setM = Integer.parseInt(curMonth) + 1
                var setY = Integer.parseInt(temp[1])
                Log.e("curMonth", curMonth)

                // Month 12 rolls over to month 1 of the next year, so month 12 of 2566 becomes
                // month 1 of 2567 with start_date "1-2024".
                if (curMonth == "12") {
                    setM = 1
                    setY = curYear + 1
                }
                setmonth.text = getMonthName(setM.toString()).toString() + " " + setY.toString()

                start_date = setM.toString() + "-" + (setY - 543).toString()
                start = 0
                wa.clearDataArray()
                callGetSync()
            }
        })
    }

    private fun setupMain() {
        // Asks the featured-item service for a single row from position 0.
        var obj: GsonObject = GsonObject()
        obj.start = 0
        obj.rows = 1

        var json: String = gson.toJson(obj)

        val service = HttpServiceCompetition(functionName, json)
        doAsync {
            val result = service.execute()
            uiThread {
                // An empty string or "[]" means there is no featured item, so the status panel
                // replaces the list and no list request is made.
                if (result.length > 0 && result != "[]") {
                    Log.e("HaveData", result)
                    updateMain(result)
                } else {
                    Log.e("NoData", "NoData")
                    show_status(true, "ไม่พบข้อมูล")
                }
            }
        }
    }

    fun updateMain(result: String) {
        // Expects the answer to be one JSON object. Each field read below must be present, since
        // get returns null for a missing key.
        var jo: JsonObject = JsonParser().parse(result) as JsonObject
        subject.setText(jo.get("subject").getAsString())
        detail.setText(jo.get("description").getAsString())
        date.setText(jo.get("event_date").getAsString())
        Glide.with(this)
                .load(jo.get("display_image").getAsString())
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .fitCenter()
                .into(img)
        // The click captures jo, so the detail screen gets the id and title of the item shown when
        // this ran.
        main.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent(this@Events2Activity, DetailActivityTravel::class.java)
                intent.putExtra("id", jo.get("id").getAsInt())
                intent.putExtra("title", jo.get("title_detail").getAsString())
                intent.putExtra("fn_name", "events2Detail")
                startActivity(intent)
            }
        })
        // curr_date fills the month label that the arrow handlers later parse, and curr_date1
        // becomes the request filter. The first list page for that month is then loaded.
        setmonth.text = jo.get("curr_date").getAsString()
        start_date = jo.get("curr_date1").getAsString()
        callGetSync()
    }

    private fun refreshItems() {
        // Load items
        // setupMain loads page 0 of the month once the featured item is back.
        start = 0
        wa.clearDataArray()
        setupMain()
        // Runs right after setupMain starts its background request, so the refresh spinner stops
        // before the new data arrives.
        onItemsLoadComplete()
    }

    private fun onItemsLoadComplete() {
        swipeRefreshLayout.isRefreshing = false
    }

    private fun toggleProcessing(show: String) {
        // Any value other than "show" hides the bar.
        if (show == "show") {
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE)
            }
        } else {
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE)
            }
        }
    }

    private fun callGetSync() {
        // This stays true until updateList gets a full page, or until an empty response clears
        // it.
        isLoadMore = true
        Log.e("start_date02", start_date)
        toggleProcessing("show")
        // The number taken here is compared on the UI thread. If the month changes while a page is
        // loading, the older page is discarded instead of being mixed into the new month.
        val call = ++calls
        doAsync {
            // runLongTask blocks on the network, which is why it runs inside doAsync. It reads
            // start and start_date as they are when the background task runs.
            val result: String = runLongTask()
            Log.e("result", result.toString())
            uiThread {
                if (call != calls) return@uiThread
                // An empty string ends the load with nothing added and lets scrolling try again.
                if (result.length > 0) {
                    updateList(result)
                } else {
                    toggleProcessing("hide")
                    isLoadMore = false
                }
            }
        }
    }

    fun updateList(result: String) {
        Log.e("updateList", "updateList")
        toggleProcessing("hide")
        // Appends the parsed rows, keeping those from earlier pages of the same month.
        alist = JSArrayObject(result).getJSObject()
        wa.addDataArray(alist!!)
        // Only an answer of exactly maxRows items advances start and reopens paging. With 7 items,
        // start stays put and isLoadMore stays true, so scrolling asks for nothing more until a
        // month change or refresh starts a new request.
        if (alist?.size == maxRows) {
            start += 1
            isLoadMore = false
        }
    }

    fun runLongTask(): String {
        // Stores the request body in json, then blocks until the list service answers.
        json = initSync()
        return HttpServiceCompetition("events2List", json).execute()
    }

    private fun initSync(): String {
        // gsobj is reused, so each body carries the current page index, page size and month
        // filter.
        gsobj.start = start
        gsobj.rows = maxRows
        gsobj.start_date = start_date

        return gson.toJson(gsobj)
    }

    override fun onBackPressed() {
        // An open drawer is closed first, and back leaves the screen only when the drawer is
        // already closed.
        if (drawer_layout.isDrawerOpen(GravityCompat.START)) {
            drawer_layout.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    private fun dpToPx(dp: Int): Int {
        // Scales by the display density and rounds, so 5 dp at a density of 2.0 gives 10 px.
        val r = resources
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), r.displayMetrics))
    }
}
