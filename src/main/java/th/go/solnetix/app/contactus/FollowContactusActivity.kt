/*
 * Lists records fetched for the stored user through the contactusList service call, in a paged
 * RecyclerView with a navigation drawer. On create it checks connectivity. While offline it shows
 * a status panel with a retry button; otherwise init wires up the list, scroll paging and
 * pull-to-refresh, then fetches the first page. Each fetch serializes start, maxRows and the user
 * id to JSON, runs HttpService in doAsync, and passes the non-empty reply to updateList on the UI
 * thread. The scroll listener, the fetch and refresh all share the start counter and the
 * isLoadMore flag, which decide when another page may be requested.
 */
package th.go.solnetix.app.contactus

import android.annotation.SuppressLint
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

class FollowContactusActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {
    private lateinit var wa: FollowComplainList
    private lateinit var lm: LinearLayoutManager

    private val functionName = "contactusList"
    private var gsobj = GsonObject()
    private var gson = Gson()
    private val iService = ConnectionServices()

    /**
     * Page size. A reply with exactly this many rows counts as a full page and lets paging
     * continue, and the scroll listener only pages once at least this many items are loaded.
     */
    private var maxRows: Int = 10
    private var pastVisiblesItems: Int = 0
    private var visibleItemCount: Int = 0
    private var totalItemCount: Int = 0
    /**
     * Page counter sent as start. updateList adds 1 per full page, so after two full pages of 10
     * the next request carries start 2, not 20.
     */
    private var start = 0
    private var alist:ArrayList<String>? = null
    /**
     * True while a request is in flight, and left true after a short page, which stops the scroll
     * listener until a later reply is a full page or empty.
     */
    private var isLoadMore = false
    private lateinit var user: User
    /**
     * Holds the last request body built by initSync.
     */
    private var json = ""
    /**
     * Drawer header, taken in onCreate; the login, logout, avatar and name views are all looked up
     * inside it.
     */
    private lateinit var header: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_follow_complain)
        header = nav_view.getHeaderView(0)
        checkInternetAlert()

    }

    private fun setLoginButton(){
        header.findViewById<Button>(R.id.login).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent(this@FollowContactusActivity, LoginActivity::class.java)
                startActivity(intent)
            }
        })
    }
    private fun setLogOut(){
        header.findViewById<TextView>(R.id.logout).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                val builder = AlertDialog.Builder(this@FollowContactusActivity);
                builder.setMessage("ยืนยันการออกจากระบบ?");
                builder.setPositiveButton("ยืนยัน", object : DialogInterface.OnClickListener {
                    override fun onClick(di: DialogInterface, i: Int) {
                        logout()
                        Toast.makeText(applicationContext, "ออกจากระบบแล้ว", Toast.LENGTH_SHORT).show()
                    }
                })
                builder.setNegativeButton("ยกเลิก", object : DialogInterface.OnClickListener {
                    override fun onClick(di: DialogInterface, i: Int) {
                        di.dismiss()
                    }
                })
                builder.show()

            }
        })
    }

    /**
     * Rebuilds user from storage and switches the header between its signed-in and signed-out
     * layouts; when signed out it also opens LoginActivity.
     */
    private fun checkLogin(){
        user       = User(this@FollowContactusActivity)
        if (user.getLogInState()) {
            header.findViewById<LinearLayout>(R.id.not_login).setVisibility(View.GONE)
            header.findViewById<LinearLayout>(R.id.loged_in).setVisibility(View.VISIBLE)
            setLogInNav()
        } else {
            header.findViewById<LinearLayout>(R.id.not_login).setVisibility(View.VISIBLE)
            header.findViewById<LinearLayout>(R.id.loged_in).setVisibility(View.GONE)
            startActivity(Intent(this@FollowContactusActivity, LoginActivity::class.java))
        }
    }
    private fun setLogInNav(){
        Glide.with(this)
                .load(user.getUserAvatar())
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(header.findViewById<CircleImageView>(R.id.avatar))
        header.findViewById<TextView>(R.id.fullname).text = user.getUserFullname();
    }
    /**
     * Facebook sessions are closed through LoginManager first, then stored data is cleared, so the
     * following checkLogin sees the user as signed out and opens LoginActivity.
     */
    fun logout(){
        if(user.getLogInType() == "fb"){
            LoginManager.getInstance().logOut()
        }
        user.clearUserData()
        checkLogin()

    }

    /**
     * Offline: shows the status panel with the no_internet text and makes retry call
     * checkInternet. Online: goes straight to init.
     */
    private fun checkInternetAlert()
    {
        if(iService!=null) {
            if (!iService.isInternetConnected(this)) {
                val text = getResources().getString(R.string.no_internet)
                show_status(true, text)
                retry.setOnClickListener { checkInternet() }
            }else{

                // Go Ahead
                init()
            }
        }
    }

    /**
     * Retry path: when still offline it goes back through checkInternetAlert, which shows the
     * panel again and reattaches the listener.
     */
    private fun checkInternet()
    {
        if(iService!=null) {
            if (!iService.isInternetConnected(this)) {
                checkInternetAlert()

            }else{

                // Go Ahead
                init()
            }
        }
    }

    /**
     * Swaps the list for the status panel when is_show is true and back otherwise; text is only
     * used when showing.
     */
    private fun show_status(is_show:Boolean,text:String=""){
        if(is_show){
            swipeRefreshLayout.visibility = View.GONE
            show_status.visibility = View.VISIBLE
            text_status.text = text

        }else{

            swipeRefreshLayout.visibility = View.VISIBLE
            show_status.visibility = View.GONE


        }

    }

    private fun init() {
        // Must be assigned before callGetSync, because initSync reads the user id on the first
        // fetch.
        user       = User(this@FollowContactusActivity)

        Log.e("init", "init")
        show_status(false)
        // Rebound here so a status panel shown later by an empty reply also retries through
        // checkInternet.
        retry.setOnClickListener {
            checkInternet()

        }
        lm = LinearLayoutManager(this)
        wa = FollowComplainList(this)
        // Each animation type below runs for 200 ms.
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
                        // Example: with 10 items loaded, 6 children visible and the first visible
                        // at position 4, 6 + 4 >= 10 and 10 >= maxRows, so the next page is
                        // fetched; with only 7 items loaded it never pages.
                        if (visibleItemCount + pastVisiblesItems >= totalItemCount && totalItemCount >= maxRows) {
                            //Do pagination.. i.e. fetch new data
                            callGetSync()
                        }
                    }
                }
            }
        })
        swipeRefreshLayout.setOnRefreshListener ({
            refreshItems()
        })
        callGetSync()
    }

    /**
     * Any state other than "show" hides the bar.
     */
    private fun toggleProcessing(state:String) {
        if(state == "show") {
            if (progressBar != null) progressBar.visibility = View.VISIBLE
        }else{
            if (progressBar != null) progressBar.visibility = View.GONE
        }
    }



    @SuppressLint("SetTextI18n")
    private fun callGetSync() {
        Log.e("callGetSync", "callGetSync")
        // Set before the background work starts, so scroll events during the request cannot start
        // a second one.
        isLoadMore = true
        toggleProcessing("show")
        // runLongTask runs off the main thread; views are only touched inside uiThread.
        doAsync {
            val result = runLongTask()
            Log.e("result", result)
            uiThread {
                // An empty response skips updateList; the progress bar is hidden and a later
                // scroll asks again.
                if (result.isNotEmpty()) {
                    updateList(result)

                } else {
                    toggleProcessing("hide")
                    isLoadMore = false
                    // An empty reply on the first page with nothing listed is shown as the
                    // no_internet status.
                    if (start == 0 && wa.itemCount == 0) show_status(true, resources.getString(R.string.no_internet))
                }
            }
        }
    }


    /**
     * Called from the doAsync block; returns whatever HttpService.execute gives back for the
     * current request body.
     */
    internal fun runLongTask(): String {
        json = initSync()
        return HttpService(functionName, json).execute()
    }

    /**
     * Writes the current page counter, page size and user id into the shared GsonObject and
     * serializes it; user must already be set.
     */
    private fun initSync(): String {
        Log.e("initSync", "initSync")
        gsobj.start = start
        gsobj.rows = maxRows
        gsobj.uid = user.getUserId()
        Log.e("initSync2", "initSync2")
        return gson.toJson(gsobj)
    }

    @SuppressLint("SetTextI18n")
    internal fun updateList(result: String) {
        Log.e("updateList", result)
        toggleProcessing("hide")

        if (progressBar != null) progressBar.visibility = View.GONE

        // The reply is parsed into a list of strings and appended to the adapter, so rows from
        // earlier pages stay.
        alist = JSArrayObject(result).getJSObject()
        wa.addDataArray(alist!!)

        // Only a full page advances start and reopens paging; a short page of, say, 4 rows leaves
        // isLoadMore true and ends paging.
        if (alist != null && alist!!.size == maxRows) {
            start += 1
            isLoadMore = false
        }
        // start is still 0 only when the first page was short, so an empty adapter at that point
        // shows the no-data message.
        if(start == 0){            if(wa.getItemCount() == 0) show_status(true,"ไม่พบข้อมูล")
        }
    }

    /**
     * Resets to the first page and empties the adapter before fetching, so the new first page is
     * not appended after the old rows.
     */
    private fun refreshItems() {
        // Load items
        start =  0
        wa.clearDataArray()
        callGetSync()
        // The swipe spinner is cleared at once while the fetch is still running; progressBar shows
        // the loading state instead.
        onItemsLoadComplete()
    }

    private fun onItemsLoadComplete() {
        if (swipeRefreshLayout != null) swipeRefreshLayout.setRefreshing(false);
    }

    //////////////////// Drawer Menu
    override fun onBackPressed() {
        if (drawer_layout.isDrawerOpen(GravityCompat.START)) {
            drawer_layout.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Handle navigation view item clicks here.
        CustomNavigation(this,item.itemId)
        // This class's simple name is never MainActivity, so the screen always closes after
        // handing off the tap.
        if(javaClass.simpleName != "MainActivity")finish()
        drawer_layout.closeDrawer(GravityCompat.START)
        return true
    }
    fun customClickBottom(v: View) {
        CustomNavigationBottom(this,v.id)
    }
    private fun setupNavigationUser()
    {
    }


    override fun onResume() {
        super.onResume()
        recheckLogin()
    }
    /**
     * Runs on every resume, including the first one after onCreate, so a user who returns from
     * LoginActivity still signed out closes this screen.
     */
    private fun recheckLogin(){
        user       = User(this@FollowContactusActivity)
        if (!user.getLogInState()) {
            finish()
        }
    }

}
