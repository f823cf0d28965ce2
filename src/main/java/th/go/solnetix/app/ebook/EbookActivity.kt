/*
 * Shows a paged two-column grid of ebooks loaded from a remote service, inside a navigation drawer
 * whose header changes with the login state. onCreate checks connectivity and then either shows a
 * status panel with a retry button or calls init, which sets up the grid and asks for the first
 * page. callGetSync serializes the paging fields start and maxRows to JSON, sends them off the
 * main thread and hands a non-empty reply to updateList on the UI thread. The isLoadMore flag is
 * shared between the scroll listener and these calls so that only one request runs at a time.
 * Tapping an item opens a bottom sheet that opens the item's link in another app or shows its
 * image full screen.
 */
package th.go.solnetix.app.ebook

import android.content.Intent
import android.net.Uri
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
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.navigation.NavigationView
import com.google.gson.Gson

import de.hdodenhof.circleimageview.CircleImageView

import jp.wasabeef.recyclerview.animators.FadeInAnimator

import kotlinx.android.synthetic.main.activity_ebook.*

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import th.go.solnetix.app.R
import th.go.solnetix.app.library.Object.GsonObject
import th.go.solnetix.app.library.adapter.EbookAdapter
import th.go.solnetix.app.library.module.CustomNavigation
import th.go.solnetix.app.library.module.CustomNavigationBottom
import th.go.solnetix.app.library.module.GridSpacingItemDecoration
import th.go.solnetix.app.library.service.ConnectionServices
import th.go.solnetix.app.library.service.HttpService
import th.go.solnetix.app.library.service.JSArrayObject
import th.go.solnetix.app.library.utils.User
import th.go.solnetix.app.main.FullscreenInternalActivity
import th.go.solnetix.app.main.LoginActivity

class EbookActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {

    /**
     * Name sent with every request to HttpService, next to the JSON body.
     */
    private val functionName = "ebookList"

    private val gsobj = GsonObject()
    private val gson = Gson()
    private var json = ""
    /**
     * Sent as gsobj.start. It goes up by one for each full page received, not by maxRows, and goes
     * back to 0 on refresh.
     */
    private var start = 0
    /**
     * Page size sent as gsobj.rows. A reply with exactly this many entries counts as full and
     * allows the next page to be requested.
     */
    private var maxRows = 10
    private lateinit var wa: EbookAdapter
    private lateinit var lm: LinearLayoutManager
    private var pastVisiblesItems: Int = 0
    private var visibleItemCount: Int = 0
    private var totalItemCount: Int = 0
    private var alist: ArrayList<String>? = null
    /**
     * True while a request is running, and also after a short final page. While it is set,
     * scrolling asks for nothing more.
     */
    private var isLoadMore = false

    private lateinit var user: User
    private lateinit var header: View
    private lateinit var bottomSheetDialog: BottomSheetDialog
    private val iService = ConnectionServices()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ebook)
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)

        val toggle = ActionBarDrawerToggle(
            this, drawer_layout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close
        )
        drawer_layout.addDrawerListener(toggle)
        toggle.syncState()
        nav_view.setNavigationItemSelectedListener(this)

        // Binds the drawer header before the connectivity check, so login and logout work even
        // while offline.
        setupNavigationUser()
        // Set here as well as in init, so the retry button works when the first check finds no
        // connection.
        retry.setOnClickListener { checkInternet() }
        checkInternetAlert()
    }

    // Returning from LoginActivity (the drawer's login) or a logout elsewhere refreshes the header.
    override fun onResume() {
        super.onResume()
        checkLogin()
    }

    private fun setupNavigationUser() {
        nav_view.setNavigationItemSelectedListener(this)
        nav_view.itemIconTintList = null
        // Must be assigned before setLoginButton, setLogOut and checkLogin, which all look up
        // views in this lateinit header.
        header = nav_view.getHeaderView(0)
        setLoginButton()
        setLogOut()
        checkLogin()
    }

    private fun setLoginButton() {
        header.findViewById<Button>(R.id.login).setOnClickListener {
            val intent = Intent(this, LoginActivity::class.java)
            startActivity(intent)
        }
    }

    private fun setLogOut() {
        header.findViewById<TextView>(R.id.logout).setOnClickListener {
            val alertDialogBuilder = AlertDialog.Builder(this)
            alertDialogBuilder.setMessage("ยืนยันการออกจากระบบ?")
            alertDialogBuilder.setPositiveButton("ยืนยัน", { _, _ ->
                logout()
                Toast.makeText(applicationContext, "ออกจากระบบแล้ว", Toast.LENGTH_SHORT).show()
            })
            alertDialogBuilder.setNegativeButton("ยกเลิก", { di, _ -> di.dismiss() })
            alertDialogBuilder.show()
        }
    }

    private fun checkLogin() {
        // Builds a new User on each call, so the header shows whatever login state is stored now,
        // for example after LoginActivity returns.
        user = User(this)
        if (user.logInState) {
            header.findViewById<LinearLayout>(R.id.not_login).visibility = View.GONE
            header.findViewById<LinearLayout>(R.id.loged_in).visibility = View.VISIBLE
            setLogInNav()
        } else {
            header.findViewById<LinearLayout>(R.id.not_login).visibility = View.VISIBLE
            header.findViewById<LinearLayout>(R.id.loged_in).visibility = View.GONE
        }
    }

    private fun setLogInNav() {
        Log.e("userAvatar", user.userAvatar)
        Glide.with(this).load(user.userAvatar).centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL).into(header.findViewById<CircleImageView>(R.id.avatar))
        header.findViewById<TextView>(R.id.fullname).text = user.userFullname
    }

    fun logout() {
        // Only a login of type "fb" also signs out of the Facebook SDK. Stored user data is
        // cleared in every case, then the header is refreshed.
        if (user.logInType == "fb") {
            LoginManager.getInstance().logOut()
        }
        user.clearUserData()
        checkLogin()
    }

    /**
     * Called on every item tap. It builds a new dialog and replaces the field, so the listeners
     * always use the tapped item's link and image.
     */
    private fun setupBottomSheet(link: String, img: String) {
        val view = layoutInflater.inflate(R.layout.bottom_sheet, null)
        bottomSheetDialog = BottomSheetDialog(this)
        bottomSheetDialog.setContentView(view)
        val parent = view.parent as View
        BottomSheetBehavior.from(parent)

        val btnDownload = view.findViewById<TextView>(R.id.menu_bottom_sheet_open_pdf)
        val btnFullscreen = view.findViewById<TextView>(R.id.menu_bottom_sheet_open_img)
        // The link is handed to any app that can view it through ACTION_VIEW, not opened inside
        // this app.
        btnDownload.setOnClickListener {
            val uriUrl = Uri.parse(link)
            val intent = Intent(Intent.ACTION_VIEW, uriUrl)
            startActivity(intent)
            bottomSheetDialog.hide()
        }

        btnFullscreen.setOnClickListener {
            val intent = Intent(this, FullscreenInternalActivity::class.java)
            // Passes the single image string with position 0, so the full-screen viewer starts at
            // its first entry.
            intent.putExtra("images", img)
            intent.putExtra("position", 0)
            startActivity(intent)
            bottomSheetDialog.hide()
        }

        bottomSheetDialog.setOnShowListener {
        }

        bottomSheetDialog.setOnDismissListener {
        }
    }

    private fun checkInternetAlert() {
        if (iService != null) {
            if (!iService.isInternetConnected(this)) {
                // No internet connection
                val no_internet = resources.getString(R.string.no_internet)
                show_status(true, no_internet)
            } else {
                init()
            }
        } else {
            init()
        }
    }

    /**
     * When still offline, this falls back to checkInternetAlert, which shows the no-internet
     * status again.
     */
    private fun checkInternet() {
        if (iService != null) {
            if (!iService.isInternetConnected(this)) {
                // No internet connection
                checkInternetAlert()
            } else {
                init()
            }
        } else {
            init()
        }
    }

    /**
     * Swaps the grid and the status panel. str only changes the text when the panel is shown.
     */
    private fun show_status(is_show: Boolean, str: String = "") {
        if (is_show) {
            recyclerview.visibility = View.GONE
            show_status.visibility = View.VISIBLE
            text_status.text = str
        } else {
            recyclerview.visibility = View.VISIBLE
            show_status.visibility = View.GONE
        }
    }

    private fun init() {
        show_status(false)
        retry.setOnClickListener { checkInternet() }

        //Set LinearLayoutManager
        lm = GridLayoutManager(this, 2)

        wa = EbookAdapter(this, object : EbookAdapter.OnItemClickListener {
            override fun onItemClicked(link: String, img: String) {
                setupBottomSheet(link, img)
                bottomSheetDialog.show()
            }
        })

        recyclerview.addItemDecoration(GridSpacingItemDecoration(2, dpToPx(5), false))
        recyclerview.itemAnimator = FadeInAnimator()
        (recyclerview.itemAnimator as FadeInAnimator).addDuration = 200
        (recyclerview.itemAnimator as FadeInAnimator).removeDuration = 200
        (recyclerview.itemAnimator as FadeInAnimator).moveDuration = 200
        (recyclerview.itemAnimator as FadeInAnimator).changeDuration = 200
        recyclerview.layoutManager = lm
        recyclerview.adapter = wa

        //Detect Scolling
        recyclerview.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Only downward scrolls can start a load. Example with maxRows 10: 10 items
                // loaded, 6 children attached, first visible position 4, so 6 + 4 >= 10 and 10 >=
                // 10, and the next page is requested.
                if (dy > 0) { //check for scroll down
                    visibleItemCount = lm.getChildCount()
                    totalItemCount = lm.getItemCount()
                    pastVisiblesItems = lm.findFirstVisibleItemPosition()

                    if (!isLoadMore) {
                        if ((visibleItemCount + pastVisiblesItems)
                            >= totalItemCount && totalItemCount >= maxRows
                        ) {
                            callGetSync()
                        }
                    }
                }
            }
        })

        //Detech Refresh
        swipeRefreshLayout.setOnRefreshListener { refreshItems() }

        callGetSync()
    }

    private fun toggleProcessing(show: String) {
        // Only the exact string "show" shows the bar; any other value hides it.
        if (show == "show") {
            if (progressBar != null) {
                progressBar.visibility = View.VISIBLE
            }
        } else {
            if (progressBar != null) {
                progressBar.visibility = View.GONE
            }
        }
    }

    private fun callGetSync() {
        // Set before the background task starts, so scroll events that arrive during the request
        // cannot start a second one.
        isLoadMore = true
        toggleProcessing("show")

        doAsync {
            val result = runLongTask()
            uiThread {
                // An empty response hides the progress bar and lets a later scroll ask again.
                if (result.length > 0) {
                    updateList(result)
                } else {
                    toggleProcessing("hide")
                    isLoadMore = false
                    // The no-internet status appears only if the first page failed and the grid is
                    // empty. Later failures leave the loaded items on screen.
                    if (start == 0 && wa.itemCount == 0) show_status(true, resources.getString(R.string.no_internet))
                }
            }
        }
    }

    /**
     * Runs on the doAsync background thread. The HttpService call blocks until the reply string is
     * returned.
     */
    fun runLongTask(): String {
        json = initSync()
        return HttpService(functionName, json).execute()
    }

    private fun initSync(): String {
        // Copies the current paging state into the shared GsonObject just before serializing it,
        // so each request carries the latest start.
        gsobj.start = start
        gsobj.rows = maxRows
        return gson.toJson(gsobj)
    }

    fun updateList(result: String) {
        Log.e("updateList", "updateList")
        toggleProcessing("hide")
        // The parsed list replaces alist and is added to whatever the adapter already holds, so
        // pages build up one after another.
        alist = JSArrayObject(result).jsObject
        wa.addDataArray(alist!!)
        // Only a full page moves start forward and clears isLoadMore. Example: with maxRows 10, a
        // reply of 7 entries leaves start where it was and isLoadMore true, so paging stops until
        // a pull-to-refresh.
        if (alist != null && alist!!.size == maxRows) {
            start += 1
            isLoadMore = false
        }
        // An empty result on the first page shows the "nodata" message instead of an empty grid.
        if (start == 0) {
            if (wa.itemCount == 0) {
                val nodata = applicationContext.resources.getString(R.string.nodata)
                show_status(true, nodata)
            }
        }
    }

    private fun refreshItems() {
        // Resets paging and empties the adapter before asking again for the first page.
        // callGetSync sets isLoadMore itself, so a stopped paging state is reset too.
        start = 0
        wa.clearDataArray()
        callGetSync()
        // callGetSync returns right away, so the refresh spinner is stopped at once while the
        // progress bar tracks the actual request.
        onItemsLoadComplete()
    }

    private fun onItemsLoadComplete() {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.isRefreshing = false
        }
    }

    override fun onBackPressed() {
        // Back first closes an open drawer and only leaves the activity when the drawer is already
        // closed.
        if (drawer_layout.isDrawerOpen(GravityCompat.START)) {
            drawer_layout.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        CustomNavigation(this, item.itemId)

        // The runtime class name here is EbookActivity, not MainActivity, so this activity
        // finishes after CustomNavigation handles the chosen item.
        if (this::class.java.simpleName != "MainActivity") {
            finish()
        }

        drawer_layout.closeDrawer(GravityCompat.START)
        return true
    }

    /**
     * Converts dp to whole pixels using the screen density. Example: 5 dp at density 2.0 gives 10
     * px.
     */
    private fun dpToPx(dp: Int): Int {
        val r = resources
        return Math.round(
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), r.displayMetrics
            )
        )
    }

    //Click Button Bottom Navigation
    fun customClickBottom(v: View) {
        // Takes a View so it can serve as a click handler. The clicked view's id tells
        // CustomNavigationBottom which bottom-bar target was chosen.
        CustomNavigationBottom(this, v.id)
    }
}
