/*
 * Shows the signed-in user's complaint list in a paged RecyclerView, loading pages of maxRows rows
 * from the complainList service on a background thread. onCreate checks the connection and either
 * calls init or shows a status panel with a retry button; init wires the adapter, scroll listener
 * and swipe refresh, then starts the first load. callGetSync builds a JSON request from start,
 * maxRows and the user id, runs HttpService off the UI thread, and hands a non-empty response to
 * updateList, which appends rows and advances start. The scroll listener and the load path share
 * isLoadMore so that only one request runs at a time. Login state is read from User, and onResume
 * closes the screen when the user is signed out.
 */
package th.go.solnetix.app.complain

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.facebook.login.LoginManager
import com.google.android.material.navigation.NavigationView
import com.google.gson.Gson

import de.hdodenhof.circleimageview.CircleImageView

import jp.wasabeef.recyclerview.animators.FadeInAnimator

import kotlinx.android.synthetic.main.activity_follow_complain.*

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import th.go.solnetix.app.R
import th.go.solnetix.app.library.Object.GsonObject
import th.go.solnetix.app.library.adapter.FollowComplainList
import th.go.solnetix.app.library.module.CustomNavigation
import th.go.solnetix.app.library.module.CustomNavigationBottom
import th.go.solnetix.app.library.service.ConnectionServices
import th.go.solnetix.app.library.service.HttpService
import th.go.solnetix.app.library.service.JSArrayObject
import th.go.solnetix.app.library.utils.User
import th.go.solnetix.app.main.LoginActivity

/**
 * Implements the drawer listener interface, so onNavigationItemSelected receives the picked menu
 * item and passes its id to CustomNavigation.
 */
class FollowComplainActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {
    private var navigationView: NavigationView? = null
    private val functionName = "complainList"
    /**
     * Holds only the rows parsed from the latest response; each page is handed to the adapter
     * through addDataArray.
     */
    private var alist: ArrayList<String>? = null
    private lateinit var lm: LinearLayoutManager
    private lateinit var wa: FollowComplainList
    private val iServ = ConnectionServices()
    private var gsobj = GsonObject()
    private var gson = Gson()
    private var json =  ""
    /**
     * True while a request is in flight or after a short page; while it is true, scrolling starts
     * no new load.
     */
    private var isLoadMore: Boolean = false
    private var visibleItemCount: Int = 0
    private var totalItemCount: Int = 0
    private var pastVisiblesItems: Int = 0
    /**
     * Page index sent as the request's start; it rises by one for each full page and is reset to 0
     * by refreshItems.
     */
    private var start: Int = 0
    /**
     * Sent as rows; a response of exactly this many rows means another page may follow.
     */
    private var maxRows: Int = 10
    private lateinit var user: User
    private lateinit var header : View
    private val iService = ConnectionServices()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_follow_complain)
        // The header holds the login and profile widgets, so it must be set before checkLogin or
        // setLogInNav search it.
        header = nav_view.getHeaderView(0)
        user = User(this)
        checkInternetAlert()
    }

    private fun setLoginButton() {
        val btnLogin = header.findViewById(R.id.login) as Button
        btnLogin.setOnClickListener {
            val intent = Intent(this, LoginActivity::class.java)
            startActivity(intent)
        }
    }
    private fun setLogOut() {
        val btnLogOut = header.findViewById(R.id.logout) as TextView
        btnLogOut.setOnClickListener {
            val dialogBuilder = AlertDialog.Builder(this)
            dialogBuilder.setMessage("ยืนยันการออกจากระบบ?")
            dialogBuilder.setPositiveButton("ยืนยัน", DialogInterface.OnClickListener { dialog, id ->
                logout()
                Toast.makeText(applicationContext, "ออกจากระบบแล้ว", Toast.LENGTH_SHORT).show()

            })
            dialogBuilder.setNegativeButton("ยกเลิก", DialogInterface.OnClickListener { dialog, id ->
                dialog.dismiss()
            })
            dialogBuilder.show()
        }
    }
    /**
     * When signed out, shows the not-logged-in panel and opens LoginActivity; when signed in,
     * shows the profile panel filled by setLogInNav.
     */
    private fun checkLogin() {
        user = User(this)
        if (user.getLogInState()) {
            val notLogin = header.findViewById(R.id.not_login) as LinearLayout
            notLogin.visibility = View.GONE
            val logedIn = header.findViewById(R.id.loged_in) as LinearLayout
            logedIn.visibility = View.VISIBLE
            setLogInNav()
        } else {
            val notLogin = header.findViewById(R.id.not_login) as LinearLayout
            notLogin.visibility = View.VISIBLE
            val logedIn = header.findViewById(R.id.loged_in) as LinearLayout
            logedIn.visibility = View.GONE
            val intent = Intent(this, LoginActivity::class.java)
            startActivity(intent)
        }
    }
    private fun setLogInNav() {
        Glide.with(this).load(user.getUserAvatar()).centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(header.findViewById(R.id.avatar) as CircleImageView)
        val fullname = header.findViewById(R.id.fullname) as TextView
        fullname.text = user.getUserFullname()
    }

    fun logout(){
        // Facebook logins are also signed out of the Facebook SDK; other login types only clear
        // the local user data.
        if (user.getLogInType() == "fb") {
            LoginManager.getInstance().logOut()
        }
        user.clearUserData()
        // After clearing, checkLogin sees the signed-out state and opens LoginActivity.
        checkLogin()
    }

    private fun checkInternetAlert(){
        // init builds the adapter and the listeners. Without a connection only the status panel
        // with the retry button is shown.
        if(iService?.isInternetConnected(this)!!){
            init()
        } else {
            show_status(true,resources.getString(R.string.no_internet))
            retry.setOnClickListener { checkInternet() }
        }
    }

    /**
     * On failure it goes back through checkInternetAlert, which shows the panel again and sets the
     * same retry listener.
     */
    private fun checkInternet(){
        if(iService?.isInternetConnected(this)!!){
            init()
        } else {
            checkInternetAlert()
        }
    }

    /**
     * message is read only when is_show is true; hiding the panel brings back the swipe-refresh
     * list.
     */
    private fun show_status(is_show: Boolean,message: String = ""){
        if(is_show){
            swipeRefreshLayout.visibility  = View.GONE
            show_status.visibility         = View.VISIBLE
            text_status.text               = message
        } else {
            swipeRefreshLayout.visibility  = View.VISIBLE
            show_status.visibility         = View.GONE
        }
    }

    private fun init(){
        show_status(false)
        // retry keeps this listener while hidden, so a status panel shown later by callGetSync
        // reruns the connection check and init.
        retry.setOnClickListener {
            checkInternet()
        }
        lm = LinearLayoutManager(this)
        wa = FollowComplainList(this)

        // Each animation kind (add, remove, move, change) lasts 200 ms.
        recyclerview.itemAnimator = FadeInAnimator()
        (recyclerview.itemAnimator as FadeInAnimator).addDuration = 200
        (recyclerview.itemAnimator as FadeInAnimator).removeDuration = 200
        (recyclerview.itemAnimator as FadeInAnimator).moveDuration = 200
        (recyclerview.itemAnimator as FadeInAnimator).changeDuration = 200

        recyclerview.setLayoutManager(lm)
        recyclerview.adapter = wa

        recyclerview.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx : Int, dy : Int) {
                // Only downward scrolls can trigger a load.
                if(dy > 0) {
                    visibleItemCount = lm.childCount
                    totalItemCount = lm.itemCount
                    pastVisiblesItems = lm.findFirstVisibleItemPosition()

                    if (!isLoadMore)
                    {
                        // Loads when the last item is visible and the list holds at least one full
                        // page; e.g. 5 visible from position 15 with 20 items gives 20 >= 20 and
                        // 20 >= 10, so the next page is requested. A first page shorter than 10
                        // never triggers a load.
                        if ((visibleItemCount + pastVisiblesItems) >= totalItemCount && totalItemCount >= maxRows)
                        {
                            callGetSync()
                        }
                    }
                }
            }
        })

        swipeRefreshLayout.setOnRefreshListener {
            refreshItems()
        }

        callGetSync()
    }

    /**
     * Any state other than "show" hides the bar; the null checks cover a missing progressBar view.
     */
    private fun toggleProcessing(state: String) {
        if(state == "show"){
            if(progressBar!=null){ progressBar.visibility = View.VISIBLE}
        } else {
            if(progressBar!=null){ progressBar.visibility = View.GONE}
        }
    }

    private fun callGetSync() {
        // Set before the background request so later scroll events can't start a duplicate load.
        // updateList clears it only after a full page, or an empty response here.
        isLoadMore = true
        toggleProcessing("show")
        doAsync {
            val result = runLongTask()
            uiThread {
                // An empty response skips updateList; the progress bar is hidden and a later
                // scroll asks again.
                if(result.length > 0){  updateList(result) } else {
                    toggleProcessing("hide")
                    isLoadMore = false
                    // The no-internet panel appears only when no page has ever loaded.
                    if (start == 0 && wa.itemCount == 0) show_status(true, resources.getString(R.string.no_internet))
                }
            }
        }
    }

    /**
     * Runs inside doAsync, so it builds json from whatever start holds when the background task
     * runs.
     */
    internal fun runLongTask():String{
        json = initSync()
        Log.e("functionName",functionName)
        Log.e("json",json)
        // The service name and the JSON body go to HttpService; its result string is returned to
        // callGetSync.
        var http = HttpService(functionName, json)
        return http.execute()
    }

    private fun initSync(): String{
        // For example, after two full pages the request carries start 2 and rows 10.
        gsobj.start = start
        gsobj.rows = maxRows
        // user is lateinit, set in onCreate before the first load starts.
        gsobj.uid = user.getUserId()
        return gson.toJson(gsobj)
    }

    internal fun updateList(result: String){
        Log.e("updateList", "updateList")
        toggleProcessing("hide")
        alist = JSArrayObject(result).getJSObject()
        wa.addDataArray(alist!!)
        // A short page leaves isLoadMore true, so scrolling stops asking for more; e.g. 7 rows
        // with maxRows 10 ends paging.
        if(alist?.size == maxRows){
            start++
            isLoadMore = false
        }
        // start is still 0 here only when this page was short and no earlier full page loaded;
        // with no rows in the adapter the no-data panel appears.
        if(start == 0){
            if(wa.getItemCount() == 0 )
                show_status(true,"ไม่พบข้อมูล")
        }

    }

    private fun refreshItems() {
        // Paging is reset and the adapter emptied before the new first-page request.
        start = 0
        wa.clearDataArray()
        callGetSync()
        // Stops the swipe spinner right after the request starts, without waiting for the
        // response; the progress bar shows the loading instead.
        onItemsLoadComplete()
    }

    private fun onItemsLoadComplete() {
        if(swipeRefreshLayout!=null){swipeRefreshLayout.isRefreshing = false}

    }

    override fun onBackPressed() {
        // An open drawer is closed first; only a second back press leaves the screen.
        if (drawer_layout.isDrawerOpen(GravityCompat.START)) {
            drawer_layout.closeDrawer(GravityCompat.START)
        } else {

            super.onBackPressed()
        }
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Handle navigation view item clicks here.
        CustomNavigation(this,item.itemId)
        // This class is not MainActivity, so the activity always finishes after CustomNavigation
        // runs.
        if(javaClass.simpleName != "MainActivity") {
            finish()
        }
        drawer_layout.closeDrawer(GravityCompat.START)
        return true
    }

    private fun setupNavigationUser() {

    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including when returning from LoginActivity.
        recheckLogin()
    }

    private fun recheckLogin(){
        user = User(this)
        // A signed-out user closes this screen, since the list requests need the user id.
        if(!user.getLogInState()){
            finish()
        }
    }

    /**
     * Public and taking a View, it passes the clicked view's id to CustomNavigationBottom.
     */
    fun customClickBottom(v: View) {
        CustomNavigationBottom(this, v.id)
    }

}
