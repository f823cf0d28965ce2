/*
 * Shows a paged list of contact categories loaded from the server function "callCategory",
 * alongside a navigation drawer whose header reflects the stored login state. A request is built
 * by filling gsobj (keyword, start, rows) and serializing it into json. HttpService is then run on
 * a background thread, and the non-empty results are appended to ContactCateAdapter through
 * updateList. Scrolling to the bottom fetches the next page. A swipe refresh or a search submit
 * clears the adapter and reloads from the first page. Because gsobj, json, startPage and
 * isLoadMore are shared by all these paths, they must be reset together.
 */
package th.go.solnetix.app.contact

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.speech.RecognizerIntent
import android.text.TextUtils
import android.view.Menu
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
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.facebook.login.LoginManager
import com.google.android.material.navigation.NavigationView
import com.google.gson.Gson
import com.miguelcatalan.materialsearchview.MaterialSearchView

import de.hdodenhof.circleimageview.CircleImageView

import kotlinx.android.synthetic.main.activity_contact.*

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import th.go.solnetix.app.R
import th.go.solnetix.app.library.Object.GsonObject
import th.go.solnetix.app.library.adapter.ContactCateAdapter
import th.go.solnetix.app.library.module.CustomNavigation
import th.go.solnetix.app.library.module.CustomNavigationBottom
import th.go.solnetix.app.library.service.HttpService
import th.go.solnetix.app.library.service.JSArrayObject
import th.go.solnetix.app.library.utils.User
import th.go.solnetix.app.main.LoginActivity

class ContactActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {

    /**
     * Gate that stops a second load-more from starting while one is running; once a page comes
     * back shorter than maxRows it stays set, which ends further paging.
     */
    private var isLoadMore = false
    private var pastVisiblesItems = 0
    /**
     * Number of non-empty pages appended so far; it becomes gsobj.start for the next load-more
     * request.
     */
    private var startPage = 0
    private var totalItemCount = 0

    private lateinit var user: User
    private var fn_name = "callCategory"
    /**
     * Page size sent as gsobj.rows; a response of exactly this many rows is what allows another
     * load-more.
     */
    private var maxRows = 20
    /**
     * Request parameters shared by search, refresh and load-more; json must be re-serialized from
     * it after every change.
     */
    private var gsobj = GsonObject()
    private var visibleItemCount = 0
    private lateinit var header: View
    private var json = ""
    private var list: ArrayList<String>? = ArrayList()
    private var adapter = ContactCateAdapter(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contact)
        setSupportActionBar(toolbar)

        val toggle = ActionBarDrawerToggle(
                this, drawer_layout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close
        )
        drawer_layout.addDrawerListener(toggle)
        toggle.syncState()

        nav_view.setNavigationItemSelectedListener(this)
        user = User(this)


        val layoutManager = LinearLayoutManager(this)

        recyclerview.layoutManager = layoutManager
        recyclerview.adapter = adapter

        recyclerview.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Only downward scrolls are checked, so upward scrolling never triggers a load.
                if (dy > 0) {
                    visibleItemCount = layoutManager.childCount
                    totalItemCount = layoutManager.itemCount
                    pastVisiblesItems = layoutManager.findFirstVisibleItemPosition()
                    if (!isLoadMore) {
                        // True when the last visible row is the last adapter row, for example 12
                        // visible rows starting at position 8 with 20 items.
                        if (visibleItemCount + pastVisiblesItems >= totalItemCount) {
                            // A first page shorter than maxRows means there is nothing more to
                            // fetch, so load-more is never started for it.
                            if (totalItemCount >= maxRows) {
                                initLoadMore()
                            }
                        }
                    }
                }
            }
        })
        swipeRefreshLayout.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                refreshItems()
            }
        })
        // The first page is requested before the drawer is set up; the list and the drawer header
        // do not depend on each other.
        init()
        setupNavigationUser()
        setupSearch()
    }

    // Returning from LoginActivity (the drawer's login) or a logout elsewhere refreshes the header.
    override fun onResume() {
        super.onResume()
        checkLogin()
    }

    private fun setupNavigationUser() {
        nav_view.setNavigationItemSelectedListener(this)
        nav_view.itemIconTintList = null
        // header must be assigned here before checkLogin runs, including the call made by
        // onResume.
        header = nav_view.getHeaderView(0)
        setLoginButton()
        setLogOut()
        checkLogin()
    }

    private fun setLoginButton() {
        header.findViewById<Button>(R.id.login).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val intent = Intent(this@ContactActivity, LoginActivity::class.java)
                startActivity(intent)
            }
        })
    }

    private fun setLogOut() {
        header.findViewById<TextView>(R.id.logout).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val builder = AlertDialog.Builder(this@ContactActivity)

                // Confirmation dialog; logging out happens only from the positive button.
                builder.setMessage("ยืนยันการออกจากระบบ?")
                builder.setPositiveButton("ยืนยัน") { dialog, which ->
                    logout()
                    Toast.makeText(applicationContext, "ออกจากระบบแล้ว", Toast.LENGTH_SHORT).show()
                }

                builder.setNegativeButton("ยกเลิก") { dialog, which ->
                    dialog.dismiss()
                }
                builder.show()


            }
        })
    }

    private fun checkLogin() {
        // User is rebuilt on every check so that a login or logout made in another screen is
        // picked up.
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
        Glide.with(this)
                .load(user.userAvatar)
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(header.findViewById<CircleImageView>(R.id.avatar))

        header.findViewById<TextView>(R.id.fullname).text = user.userFullname
    }

    fun logout() {
        if (user.logInType == "fb") {
            // A Facebook login also ends the Facebook SDK session before the local user data is
            // cleared.
            LoginManager.getInstance().logOut()
        }
        user.clearUserData()
        checkLogin()
    }

    private fun setupSearch() {
        search_view.setVoiceSearch(false)

        search_view.setCursorDrawable(R.drawable.custom_cursor)
        search_view.setEllipsize(true)

        search_view.setOnQueryTextListener(object : MaterialSearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                // A new keyword restarts paging: the adapter and startPage are cleared, and init
                // resets start to 0.
                adapter.clearDataArray()
                startPage = 0
                gsobj.keyword = query
                init()
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                return false
            }
        })

        search_view.setOnSearchViewListener(object : MaterialSearchView.SearchViewListener {
            override fun onSearchViewClosed() {

            }

            override fun onSearchViewShown() {

            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Voice search result
        if (requestCode == 9999 && resultCode == Activity.RESULT_OK) {
            val matches = data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
            if (matches != null && matches.size > 0) {
                val searchWrd = matches[0]
                if (!TextUtils.isEmpty(searchWrd)) {
                    search_view.setQuery(searchWrd, false)
                }
            }

            return
        }

        super.onActivityResult(requestCode, resultCode, data)
    }


    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    /**
     * Swaps the list for the full-screen progress view; used only around the first-page load.
     */
    fun showProgress(isShow: Boolean) {
        if (isShow == false) {
            swipeRefreshLayout.visibility = View.VISIBLE
            progressing.visibility = View.GONE
        } else {
            swipeRefreshLayout.visibility = View.GONE
            progressing.visibility = View.VISIBLE
        }
    }

    /**
     * Separate indicator for load-more, so rows already in the list stay visible while the next
     * page loads.
     */
    fun showProgress2(isShow: Boolean) {
        if (isShow == false) {
            progressing2.visibility = View.GONE
        } else {
            progressing2.visibility = View.VISIBLE
        }
    }

    fun showNoResult(isShow: Boolean) {
        if (isShow == false) {
            swipeRefreshLayout.visibility = View.VISIBLE
            // Hiding the no-result view also shows the progress view; setupList follows this at
            // once with showProgress(true), which then hides the list.
            progressing.visibility = View.VISIBLE
            layout_no_result.visibility = View.GONE
        } else {
            swipeRefreshLayout.visibility = View.GONE
            progressing.visibility = View.GONE
            layout_no_result.visibility = View.VISIBLE
        }
    }

    private fun init() {

        // Always asks for the first page; callers that also clear the list reset startPage
        // themselves.
        gsobj.start = 0
        gsobj.rows = maxRows

        json = Gson().toJson(gsobj)

        setupList()
    }

    private fun setupList() {
        showNoResult(false)
        showProgress(true)
        doAsync {
            val service = HttpService(fn_name, json)
            val result = service.execute()

            uiThread {
                showProgress(false)
                // An empty body or a literal empty JSON array is treated as no result, and the
                // no-result view replaces the list.
                if (result.length > 0 && result != "[]") {
                    updateList(result)
                } else {
                    showNoResult(true)
                }
            }
        }
    }

    private fun refreshItems() {
        gsobj.start = 0
        startPage = 0
        adapter.clearDataArray()
        init()
        // Stops the swipe spinner straight away, without waiting for the request; the full-screen
        // progress view shows the loading state instead.
        onItemsLoadComplete()
    }

    private fun onItemsLoadComplete() {
        swipeRefreshLayout.setRefreshing(false)
    }

    private fun initLoadMore() {
        if (!isLoadMore) {
            isLoadMore = true
            // start carries the page counter, not a row offset: after two full pages of 20 rows
            // the request carries start 2.
            gsobj.start = startPage
            json = Gson().toJson(gsobj)
            loadmoreList()
        }
    }

    private fun loadmoreList() {
        showProgress2(true)
        doAsync {
            val service = HttpService(fn_name, json)
            val result = service.execute()

            uiThread {
                showProgress2(false)
                // An empty response is not passed to updateList, so isLoadMore stays true and no
                // further pages are requested until a refresh or search brings back a full page.
                if (result.length > 0 && result != "[]") {
                    updateList(result)
                }
            }
        }
    }

    /**
     * startPage counts the non-empty pages appended since the last search or refresh. It is sent as the start
     * of the next load-more, so after one page of 20 rows the next request carries start 1.
     */
    fun updateList(result: String) {
        // The response is parsed into a list of strings; each item is appended to the adapter as
        // it is.
        list = JSArrayObject(result).getJSObject()
        // Example: a first page of 20 rows sets startPage to 1 and reopens the gate; a following
        // page of 7 rows sets startPage to 2 and leaves the gate closed.
        if (list!!.size > 0) {
            adapter.addDataArray(list!!)
            startPage++
            if (list!!.size == maxRows) {
                isLoadMore = false
            }
        } else {
            // A parsed but empty list also closes the gate.
            isLoadMore = true
        }
    }


    override fun onBackPressed() {
        // Back closes the search box first, then the drawer, and only then leaves the screen.
        if (search_view.isSearchOpen) {
            search_view.closeSearch()
        } else if (drawer_layout.isDrawerOpen(GravityCompat.START)) {
            drawer_layout.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        val item = menu.findItem(R.id.action_search)
        // Binds the search view to the toolbar's search action so that tapping it opens the search
        // box.
        search_view.setMenuItem(item)
        return true
    }


    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // The selected item's id is passed to CustomNavigation, and the drawer is closed whatever
        // item was picked.
        CustomNavigation(this, item.itemId)
        drawer_layout.closeDrawer(GravityCompat.START)
        return true
    }

    fun customClickBottom(v: View) {
        // Passes the clicked view's id to CustomNavigationBottom together with this activity.
        CustomNavigationBottom(this, v.id)
    }
}
