/*
 * Shows one travel highlight, fetched by the numeric id passed in the launching intent. onCreate
 * reads the id, prepares the loading dialog, and then either alerts about missing connectivity or
 * posts the id to the "travelHighlightDetail" service on a background thread. The JSON reply comes
 * back on the UI thread to updateDetail, which fills subject and description, hands the image list
 * to init_img for a paged ViewPager with dot tabs, toggles a share button on the "link" field, and
 * lays out related places in a three-column grid when any exist. The navigation drawer is locked
 * closed, and drawer and bottom-bar clicks go to the shared navigation helpers.
 */
package th.go.solnetix.app.travelhighlight

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.google.android.material.navigation.NavigationView
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import jp.wasabeef.recyclerview.animators.FadeInAnimator

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.json.JSONObject

import th.go.solnetix.app.R
import th.go.solnetix.app.library.Object.GsonObject
import th.go.solnetix.app.library.adapter.PlaceList
import th.go.solnetix.app.library.adapter.TopDetailImageAdapter2
import th.go.solnetix.app.library.module.CustomNavigation
import th.go.solnetix.app.library.module.CustomNavigationBottom
import th.go.solnetix.app.library.service.ConnectionServices
import th.go.solnetix.app.library.service.HttpService
import th.go.solnetix.app.library.service.JSArrayObject
import th.go.solnetix.app.library.utils.User

class TravelHighlightActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {

    private lateinit var user:User
    private lateinit var loadingDialog: ProgressDialog

    private val iService = ConnectionServices()
    private val gson = Gson()

    private val travelHighlightDetailFunction = "travelHighlightDetail"
    /**
     * onCreate overwrites this from the "id" extra before any request uses it, so 0 is only the
     * starting value.
     */
    private var id:Int = 0
    /**
     * Set only in updateDetail, where it holds the same reply parsed with Gson to read the place
     * fields; reading it earlier throws because it is lateinit.
     */
    private lateinit var jo : JsonObject

    private var alistPlace:ArrayList<String> = arrayListOf()

    /**
     * These are the starting layout manager and adapter; updateDetail replaces both when the reply
     * lists places.
     */
    private var lm1: LinearLayoutManager = LinearLayoutManager(this)
    private var sl1 = PlaceList(this)
    private var header : View? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_travel_highlight)
        findViewById<DrawerLayout>(R.id.drawer_layout).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)

        // The !! makes extras a precondition, so starting this activity with no extras at all
        // throws here. If extras exist but have no "id" key, getInt yields 0.
        id = intent.extras!!.getInt("id")
        Log.e("ididid",id.toString())

        // The dialog must exist before checkInternetAlert runs, because the alert's button calls
        // showProgress, which touches the lateinit dialog.
        setup_progress()
        checkInternetAlert()

    }

    private fun checkInternetAlert(){
        if(!iService.isInternetConnected(this)){
            showAlert(resources.getString(R.string.no_internet))
        }else{
            callGetSync()
        }
    }
    private fun checkInternet(){
        if(!iService.isInternetConnected(this)){
            checkInternetAlert()
        }else{
            callGetSync()
        }
    }
    /**
     * The request body is the JSON form of a GsonObject whose id is set from this screen's id.
     */
    private fun callGetSync(){
        val obj = GsonObject()
        obj.id = id
        val json = gson.toJson(obj)

        val service = HttpService(travelHighlightDetailFunction,json)

        // execute runs off the main thread inside doAsync, and the view update happens in uiThread
        // because views may only be touched there. An empty body or "[]" leaves the screen as laid
        // out, with no message shown.
        doAsync{
            val result = service.execute()
            uiThread {
                if(result.length > 0 && result != "[]"){
                    updateDetail(result)
                }
            }
        }
    }
    fun updateDetail(result:String){
        val detail = JSONObject(result)
        findViewById<TextView>(R.id.subj).text = detail.get("subject").toString()
        findViewById<TextView>(R.id.desc).text = detail.get("description").toString()

        // imgcount picks the image source: with 3 the pager shows the "img" array, and with 0 it
        // shows a one-item list holding display_image.
        val imgcount = detail.get("imgcount") as Int
        val imgjson = JSArrayObject(detail.get("img").toString())
        val img = arrayListOf<String>()
        if(imgcount > 0){
            init_img(imgjson.getJSObject()!!,detail)
        }else{
            img.add(detail.get("display_image").toString())
            init_img(img,detail)
        }
        // The share icon shows only when "link" is an empty-free string. The click listener is
        // attached either way and shares subject and link as plain text through a chooser.
        if(detail.get("link").toString() == ""){
            findViewById<ImageView>(R.id.action_share).visibility = View.GONE
        }else{
            findViewById<ImageView>(R.id.action_share).visibility = View.VISIBLE
        }
        findViewById<ImageView>(R.id.action_share).setOnClickListener {
                val sharingIntent = Intent(Intent.ACTION_SEND)
                sharingIntent.type = "text/plain"
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, detail.get("subject").toString())
                sharingIntent.putExtra(Intent.EXTRA_TEXT,detail.get("link").toString())
                startActivity(Intent.createChooser(sharingIntent, "Share URL"))
        }

        // The place fields come from a second, Gson parse of the same text rather than from
        // detail. A placecount above zero switches on both place sections.
        jo = JsonParser().parse(result) as JsonObject
        if(jo.get("placecount").asInt > 0 ){
            alistPlace = JSArrayObject(jo.get("place").toString()).getJSObject() as ArrayList<String>
            sl1 = PlaceList(this,alistPlace)
            findViewById<RecyclerView>(R.id.recycler_place).adapter = sl1
            // Three places per row.
            lm1 = GridLayoutManager(this, 3)

            // Add, remove, move and change animations each last 300 ms.
            findViewById<RecyclerView>(R.id.recycler_place).itemAnimator = FadeInAnimator()
            (findViewById<RecyclerView>(R.id.recycler_place).itemAnimator as FadeInAnimator).addDuration = 300
            (findViewById<RecyclerView>(R.id.recycler_place).itemAnimator as FadeInAnimator).removeDuration = 300
            (findViewById<RecyclerView>(R.id.recycler_place).itemAnimator as FadeInAnimator).moveDuration = 300
            (findViewById<RecyclerView>(R.id.recycler_place).itemAnimator as FadeInAnimator).changeDuration = 300

            // Tells RecyclerView that item changes won't alter its own size, so it can skip
            // relayout of itself.
            findViewById<RecyclerView>(R.id.recycler_place).setHasFixedSize(true)
            findViewById<RecyclerView>(R.id.recycler_place).layoutManager = lm1

            findViewById<LinearLayout>(R.id.show_place).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.show_place_block).visibility = View.VISIBLE
        }else{
            findViewById<LinearLayout>(R.id.show_place).visibility = View.GONE
            findViewById<LinearLayout>(R.id.show_place_block).visibility = View.GONE
        }
    }

    /**
     * Builds the image pager: the adapter gets the image list plus the reply's "table_file" and
     * "uploadKey" values through setInit. The dot TabLayout is bound to the same pager, so one dot
     * appears per page.
     */
    private fun init_img(alist:ArrayList<String>,jo:JSONObject){
        val adapter = TopDetailImageAdapter2(this)
        adapter.addDataArray(alist)
        adapter.setInit(jo.get("table_file").toString(),jo.get("uploadKey").toString())
        findViewById<ViewPager>(R.id.pager_img).adapter = adapter
        findViewById<TabLayout>(R.id.tabDotsTravel).setupWithViewPager(findViewById<ViewPager>(R.id.pager_img),true)

        // A single image needs no counter. With several, the counter starts at "1/N" and
        // onPageSelected rewrites it, e.g. "3/5" on the third of five pages.
        if(alist.size==1) {
            findViewById<TextView>(R.id.img_count).text = ""
            findViewById<TextView>(R.id.img_count).visibility = View.GONE
        }else{
            findViewById<TextView>(R.id.img_count).visibility = View.VISIBLE
            findViewById<TextView>(R.id.img_count).text = "1/${alist.size}"
            findViewById<ViewPager>(R.id.pager_img).setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                private var mCurrentPosition: Int = 0
                private var mScrollState: Int = 0
                private var isScroll: Boolean = false

                override fun onPageSelected(position: Int) {
                    mCurrentPosition = position
                    findViewById<TextView>(R.id.img_count).text = "${position+1}/${alist.size}"
                }

                // handleScrollState sees the new state while mScrollState still holds the previous
                // one; this order is what lets it tell a settle from a bare drag.
                override fun onPageScrollStateChanged(state: Int) {
                    handleScrollState(state)
                    mScrollState = state
                }

                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

                }

                // Trace: a drag that changes page goes DRAGGING, SETTLING, IDLE, so at IDLE the
                // previous state is SETTLING and nothing happens. A drag at an edge that cannot
                // move goes from DRAGGING straight to IDLE, so handleSetNextItem runs: at page 0
                // of 4 it jumps to page 3, and at page 3 it jumps to page 0.
                private fun handleScrollState(state: Int) {
                    if (state == ViewPager.SCROLL_STATE_DRAGGING) isScroll = true
                    if (state == ViewPager.SCROLL_STATE_IDLE && isScroll) setNextItemIfNeeded()
                }

                private val isScrollStateSettling: Boolean
                    get() = mScrollState == ViewPager.SCROLL_STATE_SETTLING

                private fun setNextItemIfNeeded() {
                    if (!isScrollStateSettling) handleSetNextItem()
                }

                // Wraps around when dragging past the first or last page
                private fun handleSetNextItem() {
                    val lastItem = (findViewById<ViewPager>(R.id.pager_img).adapter!!.getCount() - 1)
                    if (mCurrentPosition == 0) findViewById<ViewPager>(R.id.pager_img).setCurrentItem(lastItem, true)
                    else if (mCurrentPosition == lastItem) findViewById<ViewPager>(R.id.pager_img).setCurrentItem(0, true)
                    // Middle pages are left alone. isScroll is cleared so the next wrap needs a
                    // fresh drag.
                    isScroll = false
                }
            })
        }

        // This runs after both branches, so the counter ends hidden whatever the image count,
        // while the listener still keeps its text current.
        findViewById<TextView>(R.id.img_count).visibility = View.GONE
    }

    /**
     * Shows or dismisses the shared loading dialog, so setup_progress must have run first.
     */
    private fun showProgress(boo:Boolean){
        if(boo) loadingDialog.show() else loadingDialog.dismiss()
    }
    private fun setup_progress(){
        // Being non-cancellable, back presses don't close it, and being indeterminate, it shows no
        // progress amount.
        loadingDialog = ProgressDialog(this).apply {
            setCancelable(false)
            setMessage("กรุณารอสักครู่... ")
            isIndeterminate = true
        }
    }
    /**
     * The alert's title carries the message. Its only button dismisses the loading dialog, which
     * does nothing when that dialog is not showing.
     */
    private fun showAlert(str:String){
        val dialog = AlertDialog.Builder(this)
        dialog.setTitle(str)
        dialog.setPositiveButton("ตกลง") { _, _ ->
            showProgress(false)
        }
        dialog.create().show()
    }
    /**
     * Closes an open drawer first; only with the drawer shut does back leave the screen.
     */
    override fun onBackPressed() {
        if (findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(GravityCompat.START)) {
            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }
    /**
     * CustomNavigation receives the selected item id. This screen then finishes, because its class
     * name is never "MainActivity", and the drawer close is requested on the finishing activity.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        CustomNavigation(this,item.itemId)
        if (this::class.java.simpleName != "MainActivity") {
            finish()
        }
        findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        return true
    }
    /**
     * Passes the clicked view's id, so one handler can serve every bottom-bar button.
     */
    fun customClickBottom(v: View){ CustomNavigationBottom(this, v.id) }
    /**
     * Converts dp to whole pixels using the display density, e.g. 8 dp on a 2.0-density screen
     * gives 16 px.
     */
    private fun Int.dpToPx() = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this.toFloat(), resources.displayMetrics))
}
