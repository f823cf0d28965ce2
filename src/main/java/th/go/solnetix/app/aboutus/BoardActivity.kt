/*
 * Shows the board web page inside a WebView, next to a navigation drawer whose header switches
 * between a login button and the signed-in user's avatar and name. onCreate wires the drawer
 * toggle, sets up the header's login, logout and state, and loads the page when the connection
 * check passes; otherwise it shows the no-internet status bar. checkLogin rebuilds the header from
 * User during setup, on every onResume and after logout. Drawer menu picks go through
 * CustomNavigation and then close this screen.
 */
package th.go.solnetix.app.aboutus

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.facebook.login.LoginManager
import com.google.android.material.navigation.NavigationView
import de.hdodenhof.circleimageview.CircleImageView
import kotlinx.android.synthetic.main.activity_board.*
import th.go.solnetix.app.R
import th.go.solnetix.app.library.module.CustomNavigation
import th.go.solnetix.app.library.service.BaseURL
import th.go.solnetix.app.library.service.ConnectionServices
import th.go.solnetix.app.library.utils.User
import th.go.solnetix.app.main.LoginActivity

class BoardActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_board)
        setSupportActionBar(toolbar)

        val toggle =
            ActionBarDrawerToggle(this, drawer_layout, toolbar, R.string.navigation_drawer_open,
                R.string.navigation_drawer_close)
        drawer_layout.addDrawerListener(toggle)
        toggle.syncState()
        nav_view.setNavigationItemSelectedListener(this)

        setupNavigationUser()
        checkInternet()
    }

    // Returning from LoginActivity (the drawer's login) or a logout elsewhere refreshes the header.
    override fun onResume() {
        super.onResume()
        checkLogin()
    }

    /// navigationManage
    private lateinit var user : User
    /**
     * Holds the first header view of nav_view and is assigned in setupNavigationUser, so the
     * login, logout and checkLogin helpers work only after that call; onResume comes after
     * onCreate, so it is already set there.
     */
    private lateinit var header: View
    private  fun setupNavigationUser(){

        // init navigation
        nav_view.setNavigationItemSelectedListener(this)
        nav_view.itemIconTintList = null
        header = nav_view.getHeaderView(0)
        setLoginButton()
        setLogOut()
        checkLogin()

    }

    private  fun setLoginButton(){
        header.findViewById<Button>(R.id.login).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent(this@BoardActivity, LoginActivity::class.java)
                startActivity(intent)
            }
        })
    }

    private  fun setLogOut(){
        header.findViewById<TextView>(R.id.logout).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                val builder = AlertDialog.Builder(this@BoardActivity)
                builder.setMessage("ยืนยันการออกจากระบบ?")
                // Only the positive button logs out; the toast appears after logout has cleared
                // the data and switched the header back.
                builder.setPositiveButton("ยืนยัน", object : DialogInterface.OnClickListener {
                    override fun onClick(dialogInterface: DialogInterface?, i: Int) {
                        logout()
                        Toast.makeText(applicationContext, "ออกจากระบบแล้ว", Toast.LENGTH_SHORT).show()
                    }
                })
                builder.setNegativeButton("ยกเลิก", object : DialogInterface.OnClickListener {
                    override fun onClick(dialogInterface: DialogInterface, i: Int) {
                        dialogInterface.dismiss()
                    }
                })
                builder.show()

            }
        })
    }

    private  fun checkLogin() {
        user = User(this)
        // Exactly one of the two header sections is visible: the not_login block or the loged_in
        // block.
        if (user.getLogInState()) {
            header.findViewById<LinearLayout>(R.id.not_login).visibility = LinearLayout.GONE
            header.findViewById<LinearLayout>(R.id.loged_in).visibility =
                LinearLayout.VISIBLE
            setLogInNav()
        } else {
            header.findViewById<LinearLayout>(R.id.not_login).visibility =
                LinearLayout.VISIBLE
            header.findViewById<LinearLayout>(R.id.loged_in).visibility = LinearLayout.GONE
        }
    }

    private  fun setLogInNav(){
        Log.e("userAvatar", user.getUserAvatar())
        // Loads the avatar URL into the circular header image, cropped to fill it;
        // DiskCacheStrategy.ALL caches both the downloaded and the resized image on disk.
        Glide.with(this)
            .load(user.getUserAvatar())
            .centerCrop()
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(header.findViewById(R.id.avatar) as CircleImageView)
        header.findViewById<TextView>(R.id.fullname).setText(user.getUserFullname())
    }

    fun logout(){
        // A login type of "fb" also ends the Facebook SDK session; any other type only clears the
        // locally stored user data.
        if( user.getLogInType()=="fb"){
            LoginManager.getInstance().logOut()
        }
        user.clearUserData()
        checkLogin()
    }

    // call server
    private val functionName = "board"
    private val iService: ConnectionServices =  ConnectionServices()

    /**
     * When showing, the bar displays the text, which defaults to empty; when hiding, the text is
     * ignored.
     */
    private fun show_status(is_show: Boolean, text: String = "") {
        if (is_show) {
            findViewById<LinearLayout>(R.id.show_status).visibility = View.VISIBLE
            findViewById<TextView>(R.id.text_status).text = text
        } else {
            findViewById<LinearLayout>(R.id.show_status).visibility = View.GONE
        }
    }

    private fun checkInternetAlert() {
        if (!iService.isInternetConnected(this) ) {
            val str = resources.getString(R.string.no_internet)
            show_status(true,str)
        }else{
            init()
        }
    }
    /**
     * When offline, this goes through checkInternetAlert, which checks again and either shows the
     * no_internet string or loads the page; when online, it loads the page directly.
     */
    private  fun checkInternet() {
        if (!iService.isInternetConnected(this)) {
            checkInternetAlert()
        }else{
            init()
        }
    }
    private fun init(){
        // JavaScript is enabled so the page's scripts run, and the custom client keeps link
        // navigation inside this view.
        webView.getSettings().setJavaScriptEnabled(true)
        webView.webViewClient = myWebViewClient()
        Log.e("updateList", BaseURL().appURL + functionName)
        webView.loadUrl(BaseURL().appURL + functionName)
    }

    inner class myWebViewClient : WebViewClient() {
        /**
         * Each requested URL is loaded into this same WebView, and returning true stops the system
         * from handing the link to another app.
         */
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            Log.e("URL",  url)
            findViewById<WebView>(R.id.webView).loadUrl(url)
            return true
        }
    }

    override fun onBackPressed() {
        // Back first closes an open drawer; only a press with the drawer closed leaves the screen.
        if (drawer_layout.isDrawerOpen(GravityCompat.START)) {
            drawer_layout.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // CustomNavigation acts on the chosen item id. This class's simple name is
        // "BoardActivity", so the check always passes and the screen finishes after each pick.
        CustomNavigation(this, item.getItemId())
        if (this.javaClass.getSimpleName() != "MainActivity") {
            finish()
        }
        drawer_layout.closeDrawer(GravityCompat.START)
        return true
    }
}
