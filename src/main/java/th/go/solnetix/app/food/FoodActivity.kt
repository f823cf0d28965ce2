/*
 * Shows a paged two-column grid of food items loaded from an HTTP service, beside a navigation
 * drawer whose header switches between a login button and the signed-in user's avatar and name.
 * onCreate wires the drawer and header, then checks connectivity; only when online does init build
 * the grid and ask for the first page. Each request turns start and maxRows into JSON, runs
 * HttpService on a background thread through doAsync, and on the UI thread appends the parsed rows
 * to FoodAdapter. isLoadMore, calls and start together decide when scrolling may fetch more, and
 * pull-to-refresh resets start and empties the adapter.
 */
package th.go.solnetix.app.food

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
import androidx.appcompat.widget.Toolbar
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

import kotlinx.android.synthetic.main.activity_food.*

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import th.go.solnetix.app.R
import th.go.solnetix.app.library.Object.GsonObject
import th.go.solnetix.app.library.adapter.FoodAdapter
import th.go.solnetix.app.library.module.CustomNavigation
import th.go.solnetix.app.library.module.GridSpacingItemDecoration
import th.go.solnetix.app.library.service.ConnectionServices
import th.go.solnetix.app.library.service.HttpService
import th.go.solnetix.app.library.service.JSArrayObject
import th.go.solnetix.app.library.utils.User
import th.go.solnetix.app.main.LoginActivity

class FoodActivity : AppCompatActivity() , NavigationView.OnNavigationItemSelectedListener{
    private var isLoadMore : Boolean = false
    // Counts the list requests; an answer to one that a newer request replaced is dropped.
    private var calls = 0
    private var totalItemCount: Int = 0
    private lateinit var lm: LinearLayoutManager
    private  var visibleItemCount: Int = 0
    private  var pastVisiblesItems: Int = 0
    /**
     * Sent as the start value of each request; it grows by one only when a page returns exactly
     * maxRows rows, and refreshItems resets it to 0. After two full pages of 10 it is 2.
     */
    private  var start=0
    private  var maxRows=10
    private lateinit var wa: FoodAdapter
    private lateinit var user: User
    private var json : String =""
    private val functionName:String= "foodList"
    private val gsobj:GsonObject= GsonObject()
    private val gson:Gson= Gson()
    /**
     * Rows parsed from the most recent answer; updateList compares its size with maxRows to see
     * whether more pages may follow.
     */
    private var alist:ArrayList<String>?=null
    private lateinit var header: View
    private val iService= ConnectionServices()

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_food)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        val toggle = ActionBarDrawerToggle(
            this, drawer_layout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        drawer_layout.addDrawerListener(toggle)
        toggle.syncState()

        nav_view.setNavigationItemSelectedListener(this)


        setupNavigationUser()
        // Set here as well because init, which sets the same listener, runs only once the device
        // is online.
        retry.setOnClickListener { checkInternet() }
        checkInternetAlert()
    }

    // Returning from LoginActivity (the drawer's login) or a logout elsewhere refreshes the header.
    override fun onResume() {
        super.onResume()
        checkLogin()
    }

    private fun setupNavigationUser(){

        val navigationView = findViewById<NavigationView>(R.id.nav_view)

        navigationView.setNavigationItemSelectedListener(this)

        navigationView.setItemIconTintList(null);
        // header is lateinit and assigned here in onCreate, which runs before onResume, so the
        // checkLogin call in onResume finds it set.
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
        header.findViewById<TextView>(R.id.logout).setOnClickListener{

            val builder= AlertDialog.Builder(this)
            builder.setMessage("ยืนยันการออกจากระบบ?")
            builder.setPositiveButton("ยืนยัน"){ _, _ ->
                logout()
                Toast.makeText(applicationContext,"ออกจากระบบแล้ว",Toast.LENGTH_SHORT).show()
            }
            builder.setNegativeButton("ยกเลิก"){dialog,_ ->
                dialog.dismiss()
            }
            builder.show()
        }
    }

    private fun checkLogin(){
        // A new User is built on each call, so the header follows whatever login state is stored
        // at that moment.
        user= User(this@FoodActivity)
        if (user.logInState){
            header.findViewById<LinearLayout>(R.id.not_login).visibility= View.GONE
            header.findViewById<LinearLayout>(R.id.loged_in).visibility= View.VISIBLE

            setLogInNav()

        }else{
            header.findViewById<LinearLayout>(R.id.not_login).visibility= View.VISIBLE
            header.findViewById<LinearLayout>(R.id.loged_in).visibility= View.GONE
        }
    }

    private fun setLogInNav(){
        Log.e("userAvatar",user.userAvatar)
        Glide.with(this)
            .load(user.userAvatar)
            .centerCrop()
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(header.findViewById<CircleImageView>(R.id.avatar))
        header.findViewById<TextView>(R.id.fullname).text= user.userFullname

    }

    fun logout(){

        // For a Facebook login, the Facebook SDK session is ended as well as the app's stored
        // data.
        if(user.logInType== "fb"){
            LoginManager.getInstance().logOut()
        }

        user.clearUserData()
        // Reads the now-cleared user again, so the header switches back to the not-logged-in
        // layout.
        checkLogin() // sign out
    }


    private fun checkInternetAlert(){

        // Offline shows the status panel with the no-internet text and the retry button; online
        // goes straight to init.
        if (!iService.isInternetConnected(this)) {
            val string: String = this.resources.getString(R.string.no_internet)

            show_status(true, string)
        } else {
            init()
        }
    }

    private fun checkInternet(){

        if (!iService.isInternetConnected(this)) {
            checkInternetAlert()
        }else{
            init()
        }
    }


    private fun show_status(is_show:Boolean,message:String="") {

        if (is_show){

            recyclerview.visibility= View.GONE
            show_status.visibility= View.VISIBLE
            text_status.text=message

        }else{

            recyclerview.visibility= View.VISIBLE
            show_status.visibility= View.GONE
        }
    }

    /**
     * Builds a new layout manager and adapter, replacing any earlier ones, and then requests a
     * page at the current start.
     */
    private fun init(){

        show_status(false)

        retry.setOnClickListener{
            checkInternet()
        }

        // GridLayoutManager extends LinearLayoutManager, so lm can be typed as the base class and
        // still answer childCount and findFirstVisibleItemPosition for the grid.
        lm= GridLayoutManager(this, 2)
        wa= FoodAdapter(this)


        // Spacing of 5dp is turned into pixels for the current screen by dpToPx.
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
                // Only downward scrolling can trigger a load.
                if (dy > 0) {

                    visibleItemCount = lm.childCount
                    totalItemCount = lm.itemCount
                    pastVisiblesItems = lm.findFirstVisibleItemPosition()

                    // Example: 10 rows loaded, first visible at 6 and 4 children on screen gives
                    // 6+4=10 ≥ 10, and 10 ≥ maxRows, so the next page is requested. A first page
                    // shorter than maxRows never lets scrolling load more.
                    if (!isLoadMore && (visibleItemCount + pastVisiblesItems) >= totalItemCount && totalItemCount>=maxRows ) {
                        callGetSync()
                    }
                }

            }
        })

        swipeRefreshLayout.setOnRefreshListener( {
            refreshItems()
        })

        callGetSync()
    }

    //-- loading function

    private fun toggleProcessing(state:String){
        // Only the exact string "show" shows the bar; any other value hides it.
        if (state=="show") {
            progressBar?.visibility = View.VISIBLE
        }else{
            progressBar?.visibility = View.GONE
        }
    }

    private fun callGetSync () {

        // Set before the request so scroll events during the fetch don't start a second one. Only
        // a full page in updateList, or no answer, clears it again.
        isLoadMore= true
        toggleProcessing("show")

        // Each request captures its own number, so the UI-thread block can tell whether a later
        // request has since been made.
        val call = ++calls
        doAsync{
            val result = runLongTask()
            uiThread {
                // Example: a refresh starts request 3 while request 2 is in flight; request 2's
                // answer then finds calls equal to 3 and is dropped.
                if (call != calls) return@uiThread
                // An empty answer counts as failure rather than an empty page.
                if (result.isNotEmpty()) {
                    updateList(result)
                } else {
                    toggleProcessing("hide")
                    isLoadMore = false
                    // The no-internet panel appears only when nothing has been loaded yet;
                    // otherwise the rows already shown stay.
                    if (start == 0 && wa.itemCount == 0) show_status(true, resources.getString(R.string.no_internet))
                }
            }
        }
    }

    /**
     * Called from the doAsync block, off the UI thread; its return value is the raw response text
     * that callGetSync passes on.
     */
    fun runLongTask(): String {

        json= initSync()
        return HttpService(functionName,json).execute()
    }


    /**
     * The single gsobj is reused, so each call overwrites the start and rows of the previous
     * request.
     */
    private fun initSync():String{
        gsobj.start = start
        gsobj.rows = maxRows
        val syncJson: String  = gson.toJson(gsobj)

        return syncJson
    }

    /**
     * Runs on the UI thread, only for a non-empty answer to the newest request.
     */
    fun updateList(result: String) {
        Log.e("updateList","updateList")

        toggleProcessing("hide")

        alist = JSArrayObject(result).getJSObject()
        wa.addDataArray(alist!!)


        // A page of 10 with maxRows 10 moves start to 1 and allows the next load; a page of 7
        // leaves start as it is and isLoadMore true, so scrolling stops fetching until a refresh.
        if(alist!!.size== maxRows) {
            start++
            isLoadMore= false
        }

        // start still 0 means no full page has arrived; an empty adapter then shows the no-data
        // text in place of the grid.
        if(start==0){

            if (wa.getItemCount()==0){
                val string: String = applicationContext.resources.getString(R.string.nodata)

                show_status(true,string)
            }

        }
    }

    private fun refreshItems() {
        // Load items
        start=0
        // Cleared before the new request so the first page is not added after the old rows.
        wa.clearDataArray()
        callGetSync()
        // The swipe spinner stops at once, without waiting for the answer; progressBar marks the
        // loading instead.
        onItemsLoadComplete()
    }

    private fun onItemsLoadComplete() {
        swipeRefreshLayout?.isRefreshing = false
    }

    public override fun onBackPressed() {
        if (drawer_layout.isDrawerOpen(GravityCompat.START)) {
            drawer_layout.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Handle navigation view item clicks here.

        CustomNavigation(this,item.itemId)

        // For an instance of this class the simple name is FoodActivity, so the activity finishes
        // after starting navigation.
        if (!this::class.java.simpleName.equals("MainActivity")){
            finish()
        }
        drawer_layout.closeDrawer(GravityCompat.START)
        return true
    }

    private fun dpToPx(dp: Int): Int {
        val r = resources
        // Example: 5dp on a screen of density 2.0 gives 10px after rounding.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), r.displayMetrics))
    }

}
