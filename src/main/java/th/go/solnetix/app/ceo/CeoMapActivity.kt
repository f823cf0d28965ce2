/*
 * Presents a tabbed screen: a ViewPager filled by ManagerAdapter and linked to a TabLayout,
 * alongside a navigation drawer and a bottom bar. onCreate inflates the layout, stores the
 * drawer's header view and a User, then checks connectivity. Offline hides the swipe layout and
 * shows a status message; online builds the tabs. The login/logout helpers work on the stored
 * header, so they need onCreate to have assigned it first. The header reflects login state by
 * toggling between its "not_login" and "loged_in" sections.
 */
package th.go.solnetix.app.ceo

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
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.facebook.login.LoginManager
import com.google.android.material.navigation.NavigationView
import com.google.gson.Gson

import de.hdodenhof.circleimageview.CircleImageView

import kotlinx.android.synthetic.main.activity_ceo_map.*

import th.go.solnetix.app.R
import th.go.solnetix.app.library.Object.GsonObject
import th.go.solnetix.app.library.adapter.NewsAdapter
import th.go.solnetix.app.library.module.CustomNavigation
import th.go.solnetix.app.library.module.CustomNavigationBottom
import th.go.solnetix.app.library.service.ConnectionServices
import th.go.solnetix.app.library.utils.User
import th.go.solnetix.app.main.LoginActivity
import th.go.solnetix.app.service.ManagerAdapter

class CeoMapActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {
    private val functionName = "newsList"

    private var mFA: FragmentActivity? = null

    private var gsobj = GsonObject()
    private var gson = Gson()
    private var json = ""
    private var start = 0
    private var wa: NewsAdapter? = null
    private var maxRows = 10

    private val iService = ConnectionServices()
    /**
     * Taken from nav_view's first header view; every header lookup below fails unless onCreate has
     * assigned it.
     */
    private lateinit var header: View
    private lateinit var user: User
    private var isLoadMore = false
    private var lm: LinearLayoutManager? = null

    private var visibleItemCount: Int = 0
    private var pastVisiblesItems: Int = 0
    private var totalItemCount: Int = 0
    private var alist: ArrayList<String>? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ceo_map)
        // Must come before any header lookup, since those use this lateinit field.
        header = nav_view.getHeaderView(0)
        user = User(this)

        checkInternetAlert()
        setTintMenuBottom()
    }

    private fun setTintMenuBottom(){
        // MULTIPLY blends the icon's pixels with btm_tint; only the bottom bar's menu item is
        // tinted here.
        img_btm_nav_menu.setColorFilter(ContextCompat.getColor(this, R.color.btm_tint), android.graphics.PorterDuff.Mode.MULTIPLY);
        text_btm_nav_menu.setTextColor(resources.getColor(R.color.btm_tint))

    }

    fun customClickBottom(v: View){
        CustomNavigationBottom(this,v.id)
    }

    /**
     * Listeners are wired before checkLogin chooses which header section is visible.
     */
    private fun setupNavigationUser() {

        setLoginButton()
        setLogOut()
        checkLogin()
    }

    private fun setLoginButton() {
        val loginButton = header.findViewById<Button>(R.id.login)
        loginButton.setOnClickListener {
            val intent = Intent(this@CeoMapActivity, LoginActivity::class.java)
            startActivity(intent)
        }
    }

    private fun setLogOut() {
        val logout = header.findViewById<TextView>(R.id.logout)
        logout.setOnClickListener {
            // Confirming runs logout and shows a short toast; cancelling only dismisses the
            // dialog.
            val builder: AlertDialog.Builder = AlertDialog.Builder(this@CeoMapActivity)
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
    }

    private fun checkLogin() {
        // A new User is built so the header reflects the stored login state at this moment,
        // including right after clearUserData.
        user = User(this)
        // The two sections are shown exclusively; the avatar and name are filled only when logged
        // in.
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

        // DiskCacheStrategy.ALL lets Glide cache both the downloaded and the transformed image,
        // and centerCrop fills the circular view.
        Glide.with(this).load(user.userAvatar)
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(header.findViewById<CircleImageView>(R.id.avatar))

        header.findViewById<TextView>(R.id.fullname).text = user.userFullname

    }

    fun logout() {

        // Only a session whose logInType is "fb" is also ended through the Facebook LoginManager.
        if (user.logInType == "fb") {
            LoginManager.getInstance().logOut();
        }

        user.clearUserData()
        // Re-reads the now-cleared user, which switches the header back to the not-logged-in
        // section.
        checkLogin()

    }

    /**
     * Offline swaps the list area for the status text, with no retry; online builds the tabs.
     */
    private fun checkInternetAlert(){
        if(iService != null){
            if (!iService.isInternetConnected(this)) {
                val noInternet = resources.getString(R.string.no_internet)
                show_status(true, noInternet)
            }else{
                init()
            }
        }else{
            init()
        }
    }

    /**
     * Delegates offline handling to checkInternetAlert, so init runs only when a check finds a
     * connection.
     */
    private fun checkInternet(){
        if(iService != null){
            if (!iService.isInternetConnected(this)) {
                checkInternetAlert()
            }else{
                init()
            }
        }else{
            init()
        }
    }

    /**
     * The swipe layout and the status panel are always shown exclusively of each other.
     */
    private fun show_status(is_show: Boolean, text: String = ""){
        if(is_show){
            swipeRefreshLayout.visibility = View.GONE
            show_status.visibility = View.VISIBLE
            text_status.text = text
        }else{
            swipeRefreshLayout.visibility = View.VISIBLE
            show_status.visibility = View.GONE
        }
    }

    private fun init(){
        // A new adapter on the support fragment manager supplies the pages, and setupWithViewPager
        // builds one tab from each page title.
        viewPager.adapter = ManagerAdapter(supportFragmentManager)
        tabLayout.setupWithViewPager(viewPager)
    }

    override fun onBackPressed() {
        if (drawer_layout.isDrawerOpen(GravityCompat.START)) {
            drawer_layout.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {

        CustomNavigation(this,item.itemId)

        // This class's simple name is never "MainActivity", so the activity finishes after
        // navigating.
        if (this::class.java.simpleName != "MainActivity") {
            finish()
        }

        drawer_layout.closeDrawer(GravityCompat.START)
        return true
    }

    /**
     * Converts density-independent pixels to rounded pixels, for example 16 dp at density 2.0
     * gives 32 px and at 1.5 gives 24 px.
     */
    private fun dpToPx(dp: Int) = Math.round(
            TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    dp.toFloat(),
                    resources.displayMetrics
            )
    )
}
