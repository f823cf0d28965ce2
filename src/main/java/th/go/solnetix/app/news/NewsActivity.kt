/*
 * Shows a paged two-column grid of news items fetched from a server, or a status panel when
 * offline or when nothing is found. onCreate reads an optional call name and title from the
 * intent, then checks connectivity before init wires up the list, scroll paging and
 * pull-to-refresh. Each load goes through callGetSync: a worker thread turns the paging state into
 * JSON and posts it, and updateList adds the parsed rows on the UI thread. The fields start, cid
 * and isLoadMore are shared paging state read by the scroll listener and changed by the load path.
 */
package th.go.solnetix.app.news

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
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

import de.hdodenhof.circleimageview.CircleImageView

import jp.wasabeef.recyclerview.animators.FadeInAnimator

import kotlinx.android.synthetic.main.activity_news.*

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.find
import org.jetbrains.anko.uiThread

import th.go.solnetix.app.R
import th.go.solnetix.app.library.Object.GsonObject
import th.go.solnetix.app.library.adapter.NewsAdapter
import th.go.solnetix.app.library.module.CustomNavigationBottom
import th.go.solnetix.app.library.module.GridSpacingItemDecoration
import th.go.solnetix.app.library.service.ConnectionServices
import th.go.solnetix.app.library.service.HttpServiceCompetition
import th.go.solnetix.app.library.service.JSArrayObject
import th.go.solnetix.app.library.utils.User
import th.go.solnetix.app.main.LoginActivity

class NewsActivity : AppCompatActivity() {
    private lateinit var header: View
    /**
     * Name of the server call passed to HttpServiceCompetition; replaced by the "fn_name" extra
     * when the intent carries extras.
     */
    var functionName = "newsList"
    private var pastVisiblesItems = 0
    private var visibleItemCount = 0
    private var totalItemCount = 0
    /**
     * True while a request is running, and left true after a short page, so the scroll listener
     * stops asking for more.
     */
    private var isLoadMore = false
    private var alist: ArrayList<String>? = null
    private var gsobj = GsonObject()
    private var gson = Gson()
    private var json = ""
    /**
     * Page size sent as rows; a response of exactly this many rows counts as a full page.
     */
    private var maxRows = 10
    /**
     * Page counter sent as start. It goes up by one per full page, not by maxRows, so after two
     * full pages of 10 it is 2.
     */
    private var start = 0
    private val iService = ConnectionServices()
    private lateinit var lm: LinearLayoutManager
    private lateinit var wa: NewsAdapter
    /**
     * Category id sent with each request; empty until reSendJson sets it.
     */
    private var cid = ""
    private lateinit var user: User

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_news)
        header = nav_view.getHeaderView(0)
        user = User(this)
        // Keep the navigation drawer locked closed
        drawer_layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)

        val bundle: Bundle? = intent.extras
        if (bundle != null) {
            // The !! throws if extras exist but hold no "fn_name".
            functionName = bundle.getString("fn_name")!!
            find<TextView>(R.id.title_news).text = bundle.getString("title")
        }

        retry.setOnClickListener { checkInternet() }
        // When offline this only shows the status panel, and nothing loads until retry finds a
        // connection.
        checkInternetAlert()
    }

    fun customClickBottom(v: View) {
        CustomNavigationBottom(this, v.id)
    }

    private fun setupNavigationUser() {
        setLoginButton()
        setLogOut()
        checkLogin()
    }

    private fun setLoginButton() {
        header.find<Button>(R.id.login).setOnClickListener {
            val intent = Intent(this, LoginActivity::class.java)
            startActivity(intent)
        }
    }

    private fun setLogOut() {
        header.find<TextView>(R.id.logout).setOnClickListener {
            val builder = AlertDialog.Builder(this)
            builder.setMessage("ยืนยันการออกจากระบบ?")
            builder.setPositiveButton("ยืนยัน") { _, _ ->
                logout()
                Toast.makeText(applicationContext, "ออกจากระบบแล้ว", Toast.LENGTH_SHORT).show()
            }
            builder.setNegativeButton("ยกเลิก") { dialog, _ -> dialog.dismiss() }
            builder.show()
        }
    }

    /**
     * Builds a new User so the header reflects the stored state after login or logout, not the
     * state read in onCreate.
     */
    private fun checkLogin() {
        user = User(this)
        if (user.getLogInState()) {
            header.find<LinearLayout>(R.id.not_login).visibility = View.GONE
            header.find<LinearLayout>(R.id.loged_in).visibility = View.VISIBLE
            setLogInNav()
        } else {
            header.find<LinearLayout>(R.id.not_login).visibility = View.VISIBLE
            header.find<LinearLayout>(R.id.loged_in).visibility = View.GONE
        }
    }

    private fun setLogInNav() {
        Log.e("userAvatar", user.getUserAvatar())
        Glide.with(this)
            .load(user.getUserAvatar())
            .centerCrop()
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(header.find<CircleImageView>(R.id.avatar))
        header.find<TextView>(R.id.fullname).text = user.getUserFullname()
    }

    fun logout() {
        // The Facebook session is closed only for the "fb" login type; stored user data is cleared
        // for every type before the header is redrawn.
        if (user.getLogInType() == "fb"){
            LoginManager.getInstance().logOut()
        }
        user.clearUserData()
        checkLogin()
    }


    //  ################## Connection INTERNET ####################

    private fun checkInternetAlert() {
        if (!iService.isInternetConnected(this)) {
            show_status(true, resources.getString(R.string.no_internet))
        } else {
            init()
        }
    }

    /**
     * The offline branch goes through checkInternetAlert, which shows the no-internet message
     * again.
     */
    private fun checkInternet() {
        if (!iService.isInternetConnected(this)) {
            checkInternetAlert()
        } else {
            init()
        }
    }

    /**
     * Switches between the list and the status panel; str is shown only when the panel is made
     * visible.
     */
    private fun show_status(is_show: Boolean, str: String = "") {
        if (is_show) {
            swipeRefreshLayout.visibility = View.GONE
            show_status.visibility = View.VISIBLE
            text_status.text = str
        } else {
            swipeRefreshLayout.visibility = View.VISIBLE
            show_status.visibility = View.GONE
        }
    }

    //  ################## Connection INTERNET ####################


    private fun init() {
        show_status(false)
        retry.setOnClickListener { checkInternet() }
        // lm is typed as LinearLayoutManager, but a two-span grid is used so the spacing
        // decoration below matches its column count.
        lm = GridLayoutManager(this, 2)
        wa = NewsAdapter(this)
        // Adds 5dp gaps between the two columns, without extra spacing on the outer edges.
        recyclerview.addItemDecoration(GridSpacingItemDecoration(2, dpToPx(5), false))
        recyclerview.itemAnimator = FadeInAnimator()

        (recyclerview.itemAnimator as FadeInAnimator).addDuration = 200
        (recyclerview.itemAnimator as FadeInAnimator).removeDuration = 200
        (recyclerview.itemAnimator as FadeInAnimator).moveDuration = 200
        (recyclerview.itemAnimator as FadeInAnimator).changeDuration = 200
        recyclerview.layoutManager = lm
        recyclerview.adapter = wa
        recyclerview.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Only downward scrolls can trigger paging; upward scrolls and layout passes with
                // dy of 0 are ignored.
                if (dy > 0) {
                    visibleItemCount = lm.getChildCount()
                    totalItemCount = lm.getItemCount()
                    pastVisiblesItems = lm.findFirstVisibleItemPosition()

                    // Load the next page once the end of the list is reached
                    if (!isLoadMore && visibleItemCount + pastVisiblesItems >= totalItemCount) {
                        // A list holding fewer than maxRows items means even the first page was
                        // short, so no more is requested.
                        if (totalItemCount >= maxRows) {
                            callGetSync()
                        }
                    }
                }

            }
        })

        swipeRefreshLayout.setOnRefreshListener { refreshItems() }

        val area_s: Spinner = findViewById<Spinner>(R.id.cate_list)!!
        area_s.setOnItemSelectedListener(this)
        callGetSync()
    }

    // No-op: category selection is not handled here
    private fun Spinner.setOnItemSelectedListener(personalBoardActivity: NewsActivity) {

    }

    /**
     * Stores the category as a string for the next request, empties the adapter and starts a new
     * load.
     */
    private fun reSendJson(id: Int = 0) {
        cid = id.toString()
        wa.clearDataArray()
        callGetSync()
    }


    /**
     * Category labels shown to the user, in display order.
     */
    var list_of_items = arrayOf(
        "ทั้งหมด",
        "ข่าวประชาสัมพันธ์",
        "ข่าวประกาศ/จัดซื้อจัดจ้าง",
        "ข่าวสมัครงาน",
        "ข่าวจาก Facebook",
        "การฝึกอบรม",
        "ข่าวแจ้งเตือนภัย"
    )

    /**
     * Any value other than "show" hides the progress bar.
     */
    private fun toggleProcessing(str: String) {
        if (str == "show") {
            progressBar?.visibility = View.VISIBLE
        } else {
            progressBar?.visibility = View.GONE
        }
    }

    /**
     * Sets isLoadMore before the request so the scroll listener cannot start a second load while
     * this one runs. It returns to false in updateList when a full page arrives, or when no answer
     * comes.
     */
    private fun callGetSync() {
        isLoadMore = true
        toggleProcessing("show")
        // The request runs on an Anko worker thread; views are touched only inside uiThread.
        doAsync {
            val result = runLongTask()
            Log.e("result", result.toString())
            uiThread {
                // An empty response counts as a failure. If it happens on the first page with an
                // empty list, the no-internet panel is shown instead of a blank grid.
                if(result.length > 0){
                    updateList(result)
                } else {
                    toggleProcessing("hide")
                    isLoadMore = false
                    if (start == 0 && wa.itemCount == 0) show_status(true, resources.getString(R.string.no_internet))
                }
            }
        }
    }

    fun runLongTask(): String {
        json = initSync()
        Log.e("json:", json)
        Log.e("functionName:", functionName)
        // Blocking network call that returns the response text; it is run only from the worker
        // thread in callGetSync.
        return HttpServiceCompetition(functionName,json).execute()
    }

    /**
     * Copies start, maxRows and cid into the shared GsonObject and serializes it as the request
     * body.
     */
    private fun initSync(): String {
        gsobj.start = start
        gsobj.rows = maxRows
        gsobj.cid = cid
        return gson.toJson(gsobj)
    }

    fun updateList(result: String) {
        Log.e("updateList" , "updateList")
        toggleProcessing("hide")
        // Parses the response text into the list of item strings given to the adapter.
        alist = JSArrayObject(result).getJSObject()

        wa.addDataArray(alist!!)
        // Only a full page advances start and reopens loading. A shorter page leaves isLoadMore
        // true, which ends paging until a refresh.
        if (alist?.size == maxRows) {
            start++
            isLoadMore = false
        }
        // On the first page, an empty adapter after the append shows "not found" rather than an
        // empty grid.
        if (start == 0) {
            if (wa.getItemCount() == 0) {
                show_status(true, "ไม่พบข้อมูล")
            }
        }
    }

    private fun refreshItems() {
        // Resets paging to the first page before clearing and reloading.
        start = 0
        wa.clearDataArray()
        callGetSync()
        // Runs as soon as the async load starts, so the refresh spinner stops before the data
        // arrives.
        onItemsLoadComplete()
    }

    private fun onItemsLoadComplete() {
        swipeRefreshLayout?.isRefreshing = false
    }

    override fun onBackPressed() {
        val drawer = find<DrawerLayout>(R.id.drawer_layout)
        // Back closes the drawer first, and leaves the screen only when the drawer is already
        // closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    private fun dpToPx(dp: Int): Int {
        val r = resources
        // Converts using the display density: 5dp at density 2.0 gives 10px, rounded to the
        // nearest pixel.
        val px = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), r.displayMetrics))
        return px
    }
}
