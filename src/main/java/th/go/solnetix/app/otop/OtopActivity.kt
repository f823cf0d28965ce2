/*
 * Shows a two-column grid of items loaded page by page from a remote list function, inside a
 * navigation drawer whose header shows the stored login state. On creation it wires the drawer and
 * the header's login and logout controls, then checks connectivity: with no connection it shows a
 * status panel with a retry button, otherwise init builds the grid and requests the first page.
 * Each request serializes start and maxRows to JSON, runs the HTTP call on a background thread,
 * and appends the parsed strings to the adapter on the UI thread. The scroll listener,
 * pull-to-refresh and the request callback all share start, isLoadMore and calls.
 */
package th.go.solnetix.app.otop

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.facebook.login.LoginManager
import com.google.android.material.navigation.NavigationView
import com.google.gson.Gson

import de.hdodenhof.circleimageview.CircleImageView

import jp.wasabeef.recyclerview.animators.FadeInAnimator

import kotlinx.android.synthetic.main.activity_otop.*

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import th.go.solnetix.app.R
import th.go.solnetix.app.library.Object.GsonObject
import th.go.solnetix.app.library.adapter.OtopAdapter
import th.go.solnetix.app.library.module.CustomNavigation
import th.go.solnetix.app.library.module.CustomNavigationBottom
import th.go.solnetix.app.library.module.GridSpacingItemDecoration
import th.go.solnetix.app.library.service.ConnectionServices
import th.go.solnetix.app.library.service.HttpService
import th.go.solnetix.app.library.service.JSArrayObject
import th.go.solnetix.app.library.utils.User
import th.go.solnetix.app.main.LoginActivity

class OtopActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {

    /**
     * Remote function name passed to HttpService with every page request.
     */
    private val functionName = "otopList";
    /**
     * Strings parsed from the most recent page only; earlier pages live in the adapter.
     */
    private var alist : ArrayList<String>?= null;
    private lateinit var lm : LinearLayoutManager;
    private lateinit var wa : OtopAdapter;
    private lateinit var header : View;
    private lateinit var user : User;

    private var visibleItemCount: Int = 0
    private var totalItemCount: Int = 0
    private var pastVisiblesItems: Int = 0

    private var gsobj = GsonObject();
    private var gson = Gson();
    private var json = "";

    /**
     * Incremented by one after each full page and reset to 0 by pull-to-refresh; it is sent as the
     * request's start value.
     */
    private var start = 0;
    private var maxRows = 10
    /**
     * Set when a request starts and cleared only after a full page or an empty response. After a
     * page shorter than maxRows it stays true, so scrolling stops asking for more until a refresh.
     */
    private var isLoadMore = false;
    // Counts the list requests; an answer to one that a newer request replaced is dropped.
    private var calls = 0

    private val iService : ConnectionServices? = ConnectionServices();


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setContentView must run before any synthetic view such as toolbar or drawer_layout is
        // touched.
        setContentView(R.layout.activity_otop)
        setSupportActionBar(toolbar)

        val toggle = ActionBarDrawerToggle(
                this, drawer_layout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close
        )
        drawer_layout.addDrawerListener(toggle)
        toggle.syncState()

        nav_view.setNavigationItemSelectedListener(this)


        // Must run before checkInternetAlert and onResume, because it assigns the lateinit header
        // that checkLogin reads.
        setupNavigationUser();

        retry.setOnClickListener { checkInternet() }
        checkInternetAlert();

    }

    // Returning from LoginActivity (the drawer's login) or a logout elsewhere refreshes the header.
    override fun onResume() {
        super.onResume()
        checkLogin()
    }

    private fun setupNavigationUser() {
        nav_view.setNavigationItemSelectedListener(this)
        nav_view.setItemIconTintList(null)
        // The header's login, logout, avatar and name views are all looked up from this single
        // view.
        header = nav_view.getHeaderView(0);

        setLoginButton();
        setLogOut();
        checkLogin();
    }

    private fun setLoginButton() {
        header.findViewById<Button>(R.id.login).setOnClickListener {
            val intent = Intent(this, LoginActivity::class.java)
            startActivity(intent)
        }

    }

    private fun setLogOut() {
        header.findViewById<TextView>(R.id.logout).setOnClickListener {
            var builder = AlertDialog.Builder(this);
            builder.setMessage("ยืนยันการออกจากระบบ?");
            builder.setPositiveButton("ยืนยัน"){
                dialogInterface, i ->

                logout();
                Toast.makeText(applicationContext,"ออกจากระบบแล้ว", Toast.LENGTH_SHORT).show();
            };
            builder.setNegativeButton("ยกเลิก"){ dialogInterface, i ->
                dialogInterface.dismiss();
            };
            builder.show();

        }

    }

    private fun checkLogin() {
        // A fresh User is built on each call, so the header reflects whatever login state is
        // stored at that moment.
        user = User(this);

        if(user!!.logInState){
            header.findViewById<LinearLayout>(R.id.not_login).visibility = View.GONE;
            header.findViewById<LinearLayout>(R.id.loged_in).visibility = View.VISIBLE;
            setLogInNav();
        }else{
            header.findViewById<LinearLayout>(R.id.not_login).visibility = View.VISIBLE;
            header.findViewById<LinearLayout>(R.id.loged_in).visibility = View.GONE;
        }

    }

    private fun setLogInNav() {
        Log.e("userAvatar", user!!.userAvatar);
        Glide.with(this)
                .load(user!!.userAvatar)
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(header.findViewById<CircleImageView>(R.id.avatar));

        header.findViewById<TextView>(R.id.fullname).text = user!!.userFullname;
    }

    fun logout(){
        // Only sessions whose logInType is "fb" are also signed out of the Facebook SDK; every
        // type then has its stored data cleared.
        if(user!!.logInType == "fb"){
            LoginManager.getInstance().logOut();
        }

        user!!.clearUserData();
        // Re-running checkLogin switches the header back to the not-logged-in layout.
        checkLogin();
    }


    private fun checkInternetAlert(){
        if (iService?.isInternetConnected(this) == false){
            var status = resources.getString(R.string.no_internet);
            show_status(true, status)
        }else{
            init()
        }
    }

    private fun checkInternet(){
        // When offline it defers to checkInternetAlert, which checks again and shows the
        // no-internet panel.
        if (iService?.isInternetConnected(this) == false){
            checkInternetAlert()
        }else{
            init()
        }
    }

    /**
     * The status panel and the swipe-refresh list are shown one at a time, never both.
     */
    private fun show_status(isShow : Boolean, status:String = ""){
        if(isShow){
            swipeRefreshLayout.visibility = View.GONE
            show_status.visibility = View.VISIBLE
            text_status.text = status
        }else{
            swipeRefreshLayout.visibility = View.VISIBLE
            show_status.visibility = View.GONE
        }
    }


    private fun init(){
        show_status(false)

        // Replaces the retry handler set in onCreate.
        retry.setOnClickListener{
            checkInternet();
        }

        // Two columns; lm's findFirstVisibleItemPosition drives the paging check below.
        lm = GridLayoutManager(this,2);
        wa = OtopAdapter(this);

        recyclerview.addItemDecoration(GridSpacingItemDecoration(2, dpToPx(5), false));
        recyclerview.itemAnimator = FadeInAnimator()
        (recyclerview.itemAnimator as FadeInAnimator).addDuration = 200
        (recyclerview.itemAnimator as FadeInAnimator).removeDuration = 200
        (recyclerview.itemAnimator as FadeInAnimator).moveDuration = 200
        (recyclerview.itemAnimator as FadeInAnimator).changeDuration = 200
        recyclerview.layoutManager = lm;
        recyclerview.adapter = wa;

        recyclerview.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {

                if (dy > 0) { //check for scroll down
                    visibleItemCount = lm.childCount
                    totalItemCount = lm.itemCount
                    pastVisiblesItems = lm.findFirstVisibleItemPosition()

                    if (!isLoadMore) {
                        // Example with maxRows 10: four cells visible from position 6 of 10 gives
                        // 4 + 6 = 10 >= 10, so the next page is requested. The totalItemCount >=
                        // maxRows check stops a request when the first page was already short.
                        if (visibleItemCount + pastVisiblesItems >= totalItemCount) {
                            if (totalItemCount >= maxRows) {
                                callGetSync();
                            }
                        }
                    }

                }
            }
        })

        swipeRefreshLayout.setOnRefreshListener {
            refreshItems()
        }

        callGetSync();
    }


    private fun toggleProcessing(isProgressing: String) {
        // Any string other than "show" hides the bar.
        if (isProgressing == "show") {
            progressBar?.visibility  = View.VISIBLE
        } else {
            progressBar?.visibility  = View.GONE
        }
    }

    private fun callGetSync() {
        // Set before the background work starts, so scroll events during the request cannot start
        // a second one.
        isLoadMore = true;
        toggleProcessing("show");
        // Example: a scroll request gets call 3; a refresh then makes calls 4, and when request 3
        // answers it is ignored because 3 != 4.
        val call = ++calls
        doAsync {
            val result = runLongTask()
            uiThread {
                if (call != calls) return@uiThread
                // An empty response skips updateList; the progress bar is hidden and a later
                // scroll asks again.
                if(result.length > 0){
                    updateList(result)
                } else {
                    toggleProcessing("hide")
                    isLoadMore = false
                    // The no-internet panel appears only if nothing has loaded yet; otherwise the
                    // existing items stay in view.
                    if (start == 0 && wa.itemCount == 0) show_status(true, resources.getString(R.string.no_internet))
                }
            }
        }
    }

    /**
     * Runs on the doAsync background thread and blocks until HttpService returns its response.
     */
    internal fun runLongTask(): String {
        json = initSync()
        var httpService = HttpService(functionName, json)
        return httpService.execute()
    }

    private fun initSync(): String {
        // Writes into the shared gsobj, so the JSON always carries the current start at the moment
        // of the call.
        gsobj.start = start
        gsobj.rows = maxRows;
        return gson.toJson(gsobj)
    }

    internal fun updateList(result: String) {
        Log.e("updateList", "updateList")
        toggleProcessing("hide");
        alist = JSArrayObject(result).getJSObject()


        // Appends to the adapter's existing data; only refreshItems clears it.
        wa.addDataArray(alist!!)

        // Example with maxRows 10: a page of 10 moves start forward by one and re-enables scroll
        // loading; a page of 7 leaves start unchanged and loading blocked.
        if (alist != null && alist!!.size == maxRows) {
            start++
            isLoadMore = false;
        }


        // start is still 0 only when the first page was short, so an empty adapter here means the
        // list has no data.
        if(start == 0){
            if(wa.itemCount == 0){
                show_status(true,"ไม่พบข้อมูล")
            }
        }
    }

    private fun refreshItems() {
        start = 0;
        // The adapter is cleared before the new first page is requested, so old and new rows never
        // mix.
        wa.clearDataArray();
        callGetSync()
        // Called right after the request is queued, so the swipe spinner stops at once and
        // progressBar tracks the request instead.
        onItemsLoadComplete()
    }

    private fun onItemsLoadComplete() {
        // Stop refresh animation
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.isRefreshing = false;
        }
    }


    override fun onBackPressed() {
        if (drawer_layout.isDrawerOpen(GravityCompat.START)) {
            drawer_layout.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {

        CustomNavigation(this,item.itemId);
        // For this class simpleName is "OtopActivity", so the activity always finishes after
        // CustomNavigation runs.
        if(!(javaClass.simpleName).equals("MainActivity")){
            finish();
        }
        drawer_layout.closeDrawer(GravityCompat.START)
        return true
    }

    /*
     * Converts dp to pixels for the grid cell spacing.
     */
    private fun dpToPx(dp:Int):Int {

        val r = getResources()
        // Example: 5 dp on a screen with density 2.0 gives Math.round(10.0) = 10 pixels.
        val px = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), r.getDisplayMetrics()))
        return px
    }

    fun customClickBottom(v: View) {
        // Forwards only the clicked view's id; CustomNavigationBottom picks the destination from
        // it.
        CustomNavigationBottom(this,v.id)
    }
}
