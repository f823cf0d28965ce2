/*
 * Shows a paged list fetched from the server function personalBoardList, filtered by a category
 * picked in a spinner, and updates the drawer header to match login state. onCreate checks
 * connectivity before init wires up the list, pull-to-refresh and spinner. A category pick or a
 * refresh resets paging and clears the adapter; a scroll to the bottom asks for the next page.
 * Each request goes through callGetSync, which builds JSON from start, maxRows and cid, runs the
 * call off the main thread, and hands the reply to updateList on the UI thread. Those three fields
 * and isLoadMore are shared by every load path.
 */
package th.go.solnetix.app.personal_board

import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.facebook.login.LoginManager
import com.google.gson.Gson

import de.hdodenhof.circleimageview.CircleImageView

import jp.wasabeef.recyclerview.animators.FadeInAnimator

import kotlinx.android.synthetic.main.activity_personal_board.*

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import th.go.solnetix.app.R
import th.go.solnetix.app.library.Object.GsonObject
import th.go.solnetix.app.library.adapter.PersonalBoardAdapter
import th.go.solnetix.app.library.module.CustomNavigationBottom
import th.go.solnetix.app.library.module.GridSpacingItemDecoration
import th.go.solnetix.app.library.service.ConnectionServices
import th.go.solnetix.app.library.service.HttpServiceCompetition
import th.go.solnetix.app.library.service.JSArrayObject
import th.go.solnetix.app.library.utils.User

class PersonalBoardActivity : AppCompatActivity() {
    private lateinit var user: User
    private val iService = ConnectionServices()
    private lateinit var header: View

    /**
     * Snapshots of the layout manager, written only by the scroll listener to test whether the
     * last row has been reached.
     */
    private var visibleItemCount: Int = 0
    private var totalItemCount: Int = 0
    private var pastVisiblesItems: Int = 0
    /**
     * Page index sent to the server; updateList advances it only after a full page arrives, and a
     * category change or refresh resets it to 0.
     */
    private var start: Int = 0
    /**
     * Page size; a reply of exactly this many rows means more pages may follow.
     */
    private var maxRows: Int = 10
    private lateinit var wa: PersonalBoardAdapter
    private lateinit var lm: LinearLayoutManager
    
    private var isLoadMore: Boolean = false

    /**
     * Rows parsed from the latest reply, kept until the next one replaces it.
     */
    private var alist: ArrayList<String>? = null
    /**
     * Category id sent with each request; set only through reSendJson.
     */
    private var cid: String = ""
    private val functionName = "personalBoardList"
    private var json: String = ""
    private var gsobj: GsonObject = GsonObject()
    private var gson: Gson = Gson()

    /**
     * Spinner entries; index 0 is the prompt. The listener in init matches the selected text, so
     * editing these strings changes which category each entry loads.
     */
    var list_of_items = arrayOf("เลือกส่วนราชการ", "คณะผู้บริหาร", "หัวหน้าส่วนราชการ", "ฝ่ายตุลาการ", "ฝ่ายสภานิติบัญญัติ","สว./สส.")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_personal_board)
        // The header view holds both the logged-in and logged-out sections that checkLogin
        // toggles.
        header = nav_view.getHeaderView(0)

        drawer_layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)

        user = User(this)
        retry.setOnClickListener { checkInternet() }
        // Without a connection, init is skipped and only the status panel with its retry button is
        // shown.
        checkInternetAlert()
    }

    fun customClickBottom(v: View) {
        CustomNavigationBottom(this, v.id)
    }

    /**
     * Re-reads the stored user, so the header reflects any change made elsewhere, such as logout
     * clearing the data.
     */
    private fun checkLogin() {
        user = User(this)
        if(user.logInState){
            header.findViewById<LinearLayout>(R.id.not_login).visibility = LinearLayout.GONE
            header.findViewById<LinearLayout>(R.id.loged_in).visibility = LinearLayout.VISIBLE
            setLogInNav()
        }else{
            header.findViewById<LinearLayout>(R.id.not_login).visibility = LinearLayout.VISIBLE
            header.findViewById<LinearLayout>(R.id.loged_in).visibility = LinearLayout.GONE
        }
    }

    private fun setLogInNav() {
        Log.e("userAvatar",user.userAvatar)
        Glide.with(this)
            .load(user.userAvatar)
            .centerCrop()
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(header.findViewById<CircleImageView>(R.id.avatar))
        header.findViewById<TextView>(R.id.fullname).setText(user.userFullname)
    }

    /**
     * The SDK session is ended only when the stored login type is "fb"; local user data is cleared
     * for every type before the header is redrawn.
     */
    fun logout(){
        if(user.logInType == "fb") {
            LoginManager.getInstance().logOut()
        }
        user.clearUserData()
        checkLogin()
    }

    private fun checkInternetAlert() {
        if (!iService.isInternetConnected(this)) {
            val nointernet = resources.getString(R.string.no_internet)
            show_status(true, nointernet)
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
     * The list area and the status panel are shown one at a time, never both.
     */
    private fun show_status(is_show: Boolean, text: String = "") {
        if (is_show) {
            swipeRefreshLayout.visibility = View.GONE
            show_status.visibility = View.VISIBLE
            text_status.text = text
        } else {
            swipeRefreshLayout.visibility = View.VISIBLE
            show_status.visibility = View.GONE
        }
    }

    /**
     * init starts no request itself; the first load comes from the spinner callback or a
     * pull-to-refresh.
     */
    private fun init() {

        show_status(false)

        lm = GridLayoutManager(this, 1)

        wa = PersonalBoardAdapter(this)
        recyclerview.addItemDecoration(GridSpacingItemDecoration(1, dpToPx(5), false))
        recyclerview.setItemAnimator(FadeInAnimator())
        (recyclerview.getItemAnimator() as FadeInAnimator).setAddDuration(200)
        (recyclerview.getItemAnimator() as FadeInAnimator).setRemoveDuration(200)
        (recyclerview.getItemAnimator() as FadeInAnimator).setMoveDuration(200)
        (recyclerview.getItemAnimator() as FadeInAnimator).setChangeDuration(200)
        recyclerview.layoutManager = lm
        recyclerview.adapter = wa
        recyclerview.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (dy > 0) {
                    visibleItemCount = lm.childCount
                    totalItemCount = lm.itemCount
                    pastVisiblesItems = lm.findFirstVisibleItemPosition()
                    // Example: 10 rows loaded, first visible position 6, 4 children on screen
                    // gives 6 + 4 >= 10, so the next page is requested. The totalItemCount >=
                    // maxRows check stops a short first page from triggering another request.
                    if (!isLoadMore && (visibleItemCount + pastVisiblesItems) >= totalItemCount && totalItemCount >= maxRows) {
                        callGetSync()
                    }
                }
            }
        })
        swipeRefreshLayout.setOnRefreshListener { refreshItems() }

        val spinner: Spinner = findViewById(R.id.cate_list)

        setOnItemSelectedListener(spinner,this)
        var adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, list_of_items)

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        cate_list.setAdapter(adapter)

        cate_list?.setOnItemSelectedListener(object: AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
            // Entries 1 to 5 map to category ids 2 to 6; the prompt and any unmatched text map to
            // 0.
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val selectedItem = parent!!.getItemAtPosition(position).toString()

                if(selectedItem == "คณะผู้บริหาร"){    // 2
                    reSendJson(2)
                } else if(selectedItem == "หัวหน้าส่วนราชการ"){  // 3
                    reSendJson(3)
                } else if(selectedItem == "ฝ่ายตุลาการ"){  // 4
                    reSendJson(4)
                } else if(selectedItem == "ฝ่ายสภานิติบัญญัติ"){  // 5
                    reSendJson(5)
                } else if(selectedItem == "สว./สส."){ // 6
                    reSendJson(6)
                } else {    // 0

                    reSendJson(0)
                }
            }
        })

    }

    private fun setOnItemSelectedListener(spinner: Spinner, personalBoardActivity: PersonalBoardActivity) {

    }

    /**
     * Clearing the adapter and zeroing start before the request keeps rows from different
     * categories apart.
     */
    private fun reSendJson(category:Int = 0) {
        cid = category.toString()
        start = 0
        wa.clearDataArray()
        callGetSync()
    }

    /**
     * Reloads page 0 of the current cid and clears the spinner's refresh indicator at once,
     * without waiting for the reply.
     */
    private fun refreshItems() {
        start = 0
        wa.clearDataArray()
        callGetSync()
        onItemsLoadComplete()
    }

    private fun onItemsLoadComplete() {
        swipeRefreshLayout?.isRefreshing = false
    }

    // show: "show" or "hide"
    private fun toggleProcessing(show: String) {
        if (show == "show") {
            progressBar?.visibility = View.VISIBLE
        } else {
            progressBar?.visibility = View.GONE
        }
    }

    /**
     * Must be called on the UI thread because it touches the progress bar, and the reply is
     * handled back on the UI thread.
     */
    private fun callGetSync() {
        // Blocks further scroll-triggered loads. Only a full page in updateList clears this again,
        // so a short page ends paging for the current category; no answer lets a later scroll ask
        // again.
        isLoadMore = true
        toggleProcessing("show")

        doAsync {
            val result = runLongTask()
            Log.e("result", result)
            uiThread {
                if (result.isNotEmpty()) {
                    updateList(result)
                } else {
                    toggleProcessing("hide")
                    isLoadMore = false
                    // An empty reply with nothing shown is reported as a connection problem; if
                    // rows are already listed, they stay on screen.
                    if (start == 0 && wa.itemCount == 0) show_status(true, resources.getString(R.string.no_internet))
                }
            }
        }
    }

    // update list of items
    internal fun updateList(result: String) {
        Log.e("updateList", "updateList")

        toggleProcessing("hide")
        // Rows are appended, not replaced, so earlier pages stay in the adapter.
        alist = JSArrayObject(result).getJSObject()
        wa.addDataArray(alist!!)
        // Example: a 10-row reply on page 0 sets start to 1 and re-enables paging; a 7-row reply
        // leaves both unchanged, which ends paging for this category.
        if (alist!!.size == maxRows) {
            start++
            isLoadMore = false
        }

        // The empty-data message appears only when the first page came back with no rows and the
        // adapter is still empty.
        if (start == 0) {
            if (wa.itemCount == 0) {
                Log.e("nodata", "nodata")
                show_status(true, "ไม่พบข้อมูล")
                return
            }
        }
        show_status(false)
    }

    // request the current page from the server
    internal fun runLongTask(): String {
        // Runs on the background thread; the call blocks until the server answers.
        json = initSync()
        return HttpServiceCompetition(functionName, json).execute()
    }

    // prepare json
    private fun initSync(): String {
        // The same GsonObject is reused and overwritten for each request. For example, page 1 of
        // category 3 sends start 1, rows 10, cid "3".
        gsobj.start = start
        gsobj.rows = maxRows
        gsobj.cid = cid
        return gson.toJson(gsobj)
    }

    /**
     * An open drawer is closed first; only a second back press leaves the screen.
     */
    override fun onBackPressed() {
        if (drawer_layout.isDrawerOpen(Gravity.START)) {
            drawer_layout.closeDrawer(Gravity.START)
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Converts using the screen density and rounds; for example, 5 dp at density 2.0 gives 10 px.
     */
    private fun dpToPx(dp: Int): Int {
        val r = resources
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), r.displayMetrics))
    }
}
