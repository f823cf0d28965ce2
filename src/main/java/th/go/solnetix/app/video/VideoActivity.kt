/*
 * Shows a paged video list in a RecyclerView, filled by background requests to the "videoList"
 * service, with a status panel when offline or when nothing is found. onCreate checks connectivity
 * and calls init, which builds the list, attaches the scroll and swipe-refresh listeners, and
 * requests the first page. callGetSync, runLongTask, initSync and updateList form the load path:
 * start and maxRows are serialized, the request runs off the main thread, and the rows are
 * appended on the UI thread. The isLoadMore flag is shared by the scroll listener and this path so
 * that only one page request is outstanding. A navigation drawer header can switch between
 * logged-in and logged-out views based on the stored User.
 */
package th.go.solnetix.app.video

import android.content.DialogInterface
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

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.facebook.login.LoginManager
import com.google.android.material.navigation.NavigationView
import com.google.gson.Gson

import de.hdodenhof.circleimageview.CircleImageView

import jp.wasabeef.recyclerview.animators.FadeInAnimator

import kotlinx.android.synthetic.main.activity_video.*

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import th.go.solnetix.app.R
import th.go.solnetix.app.library.Object.GsonObject
import th.go.solnetix.app.library.adapter.VideoAdapter
import th.go.solnetix.app.library.module.CustomNavigation
import th.go.solnetix.app.library.module.CustomNavigationBottom
import th.go.solnetix.app.library.service.ConnectionServices
import th.go.solnetix.app.library.service.HttpServiceCompetition
import th.go.solnetix.app.library.service.JSArrayObject
import th.go.solnetix.app.library.utils.User
import th.go.solnetix.app.main.LoginActivity

class VideoActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {
    private lateinit var lm: LinearLayoutManager
    private lateinit var wa: VideoAdapter
    private lateinit var user: User
    private lateinit var header: View
    /**
     * Scroll snapshot fields that the scroll listener in init refreshes on each downward scroll.
     */
    private var visibleItemCount: Int = 0
    private var totalItemCount: Int = 0
    private var pastVisiblesItems: Int = 0
    private var isLoadMore:Boolean = false
    /**
     * Counts full pages received so far; it is sent as the request's start value and grows by one
     * per full page, not by the row count.
     */
    private var start:Int = 0
    private var alist: ArrayList<String>? = null
    private val functionName:String = "videoList"

    private val gsobj = GsonObject()
    private val gson = Gson()
    private var json:String = ""
    /**
     * Page size: a response with exactly this many rows is treated as having more pages.
     */
    private var maxRows:Int = 10
    private val iService = ConnectionServices()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video)
        // The drawer is locked closed here, so it cannot be opened by a swipe gesture.
        drawer_layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        retry.setOnClickListener { checkInternet() }
        checkInternetAlert()
    }

    /**
     * Forwards only the tapped view's id to CustomNavigationBottom.
     */
    fun customClickBottom(v: View){
        CustomNavigationBottom(this,v.id)
    }

    /**
     * header must be assigned before the three calls below, because each of them looks up views
     * inside it.
     */
    private fun setupNavigationUser(){
        nav_view.setNavigationItemSelectedListener(this)
        nav_view.itemIconTintList = null
        header = nav_view.getHeaderView(0)
        setLoginButton()
        setLogOut()
        checkLogin()
    }

    private fun setLoginButton(){
        header.findViewById<Button>(R.id.login).setOnClickListener {
            val intent = Intent(this, LoginActivity::class.java)
            startActivity(intent)
        }
    }

    private fun setLogOut(){
        header.findViewById<TextView>(R.id.logout).setOnClickListener {
            val builder = AlertDialog.Builder(this)
            builder.setMessage("ยืนยันการออกจากระบบ?")
            builder.setPositiveButton("ยืนยัน") { _: DialogInterface, _: Int ->
                logout()
                Toast.makeText(applicationContext, "ออกจากระบบแล้ว", Toast.LENGTH_SHORT).show()
            }
            builder.setNegativeButton("ยกเลิก") { dialog: DialogInterface, _: Int ->
                dialog.dismiss()
            }
            builder.show()

        }
    }

    /**
     * Creates a fresh User on each call, so the header reflects the stored login state at that
     * moment; logout depends on this having run first, since user is lateinit.
     */
    private fun checkLogin(){
        user = User(this)

        if (user.logInState){
            header.findViewById<LinearLayout>(R.id.not_login).visibility = View.GONE
            header.findViewById<LinearLayout>(R.id.loged_in).visibility = View.VISIBLE
            setLogInNav()
        }else{
            header.findViewById<LinearLayout>(R.id.not_login).visibility = View.VISIBLE
            header.findViewById<LinearLayout>(R.id.loged_in).visibility = View.GONE
        }
    }

    private fun setLogInNav(){
        Log.e("userAvatar",user.userAvatar)
        Glide.with(this).load(user.userAvatar).centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL).into(header.findViewById<CircleImageView>(R.id.avatar));
        header.findViewById<TextView>(R.id.fullname).text = user.userFullname
    }

    fun logout(){
        // Facebook logins are also logged out of the Facebook SDK before the local data is
        // cleared; checkLogin then switches the header back to the logged-out layout.
        if (user.logInType == "fb"){
            LoginManager.getInstance().logOut()
        }
        user.clearUserData()
        checkLogin()
    }

    private fun checkInternetAlert(){
        if (!iService.isInternetConnected(this)){
            val text = resources.getString(R.string.no_internet)
            show_status(true,text)
        }else {
            init()
        }
    }
    /**
     * Used by the retry button: when a connection is available it rebuilds the list through init,
     * and otherwise it shows the no-internet status again.
     */
    private fun checkInternet(){
        if (!iService.isInternetConnected(this)){
            checkInternetAlert()
        }else {
            init()
        }
    }

    /**
     * Shows either the status panel with its text or the swipe-refresh list, never both.
     */
    private fun show_status(is_show:Boolean,status:String = ""){
        if(is_show){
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
        retry.setOnClickListener { _ ->
            checkInternet()
        }

        // A new layout manager and adapter are made on every init call, so a retry starts from an
        // empty list.
        lm = LinearLayoutManager(this)
        wa = VideoAdapter(this)

        recyclerview.itemAnimator = FadeInAnimator()
        (recyclerview.itemAnimator as FadeInAnimator).setAddDuration(200)
        (recyclerview.itemAnimator as FadeInAnimator).setRemoveDuration(200)
        (recyclerview.itemAnimator as FadeInAnimator).setMoveDuration(200)
        (recyclerview.itemAnimator as FadeInAnimator).setChangeDuration(200)
        recyclerview.layoutManager = lm
        recyclerview.adapter = wa

        recyclerview.addOnScrollListener(object : RecyclerView.OnScrollListener(){
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Only downward scrolls are checked. Example: 5 visible rows, first visible
                // position 6 and 10 rows in total give 11 >= 10, and 10 >= maxRows, so the next
                // page is requested.
                if (dy > 0) {
                    visibleItemCount = lm.childCount
                    totalItemCount = lm.itemCount
                    pastVisiblesItems = lm.findFirstVisibleItemPosition()
                    if (!isLoadMore) {
                        // The totalItemCount >= maxRows test stops paging when the first page was
                        // already short.
                        if ( (visibleItemCount + pastVisiblesItems) >= totalItemCount && totalItemCount >= maxRows) {
                            callGetSync()
                        }
                    }
                }
            }
        })

        swipeRefreshLayout.setOnRefreshListener (
                { refreshItems()}
        )

        // Loads the first page; at this point start still holds whatever value it had before init
        // was called.
        callGetSync()
    }

    /**
     * Any value other than "show" hides the bar; the safe call skips a missing view.
     */
    private fun toggleProcessing(s: String) {
        if(s =="show") {
            progressBar?.visibility = View.VISIBLE
        }else{
            progressBar?.visibility = View.GONE
        }
    }

    /**
     * Sets isLoadMore before the request starts so that scroll events during the load do not send
     * duplicate requests. updateList clears it again after a full page, and an empty response does.
     */
    private fun callGetSync(){
        isLoadMore = true
        toggleProcessing("show")
        doAsync{
            val result = runLongTask()
            Log.e("result",result.toString())
            uiThread {
                // An empty response skips updateList; the progress bar is hidden and a later
                // scroll asks again.
                if (result.isNotEmpty())
                {
                    updateList(result)
                } else {
                    toggleProcessing("hide")
                    isLoadMore = false
                    // An empty first response with nothing shown is reported with the no-internet
                    // status text.
                    if (start == 0 && wa.itemCount == 0) show_status(true, resources.getString(R.string.no_internet))
                }
            }
        }
    }

    /**
     * Called from the doAsync block in callGetSync, so the blocking execute call runs on a
     * background thread.
     */
    internal fun runLongTask(): String{
        json = initSync()
        return HttpServiceCompetition(functionName,json).execute()
    }

    /**
     * Copies the paging values into the shared GsonObject and serializes it, so the request always
     * reflects the current start.
     */
    private fun initSync(): String{
        gsobj.start = start
        gsobj.rows = maxRows
        val jsonStr = gson.toJson(gsobj)
        return jsonStr
    }

    internal fun updateList(result:String){
        Log.e("updateList","updateList")
        toggleProcessing("hide")
        // The parsed rows are appended to the adapter, not substituted for the rows it already
        // holds.
        alist = JSArrayObject(result).jsObject
        wa.addDataArray(alist!!)
        if (alist != null){
            // A short page leaves isLoadMore true, so later scrolls send no further requests until
            // a refresh; with 10 rows, start goes from 0 to 1.
            if (alist!!.size == maxRows){
                start++
                isLoadMore = false
            }
        }

        // Because start has not grown, this runs only when the first page was short; with no rows
        // at all the "not found" status is shown.
        if (start==0){
            if (wa.itemCount == 0) {
                show_status(true, "ไม่พบข้อมูล")
            }
        }
    }

    /**
     * Resets paging and clears the adapter before requesting page zero again.
     */
    private fun refreshItems() {
        start = 0
        wa.clearDataArray()
        callGetSync()
        // Runs as soon as callGetSync returns, before the background request finishes, so the
        // swipe spinner stops while progressBar shows the load.
        onItemsLoadComplete()
    }

    private fun onItemsLoadComplete() {
        swipeRefreshLayout?.isRefreshing = false
    }

    override fun onBackPressed() {
        // Back first closes an open drawer and only leaves the activity when the drawer is already
        // closed.
        if(drawer_layout.isDrawerOpen(GravityCompat.START)){
            drawer_layout.closeDrawer(GravityCompat.START)
        }else{
            super.onBackPressed()
        }
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        CustomNavigation(this,item.itemId)
        // simpleName here is "VideoActivity", so this activity always finishes after handing the
        // item id to CustomNavigation.
        if (this::class.java.simpleName != "MainActivity"){
            finish()
        }
        drawer_layout.closeDrawer(GravityCompat.START)
        return true
    }

    /**
     * Converts density-independent pixels using the display density and rounds to the nearest
     * pixel, e.g. 16 dp at density 2.0 gives 32 px.
     */
    private fun dpToPx(dp: Int): Int {
        val r = resources
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), r.displayMetrics))
    }
}
