/*
 * Sets up a screen whose navigation drawer is locked closed and whose bottom-bar entry for this
 * screen is tinted to mark it as current. Drawer and bottom-bar clicks only pass the clicked id on
 * to CustomNavigation or CustomNavigationBottom, which pick the destination. After a drawer choice
 * this screen finishes and then closes the drawer. Back presses do nothing, so leaving goes
 * through the navigation controls.
 */
package th.go.solnetix.app.safetyMail

import android.app.ProgressDialog
import android.os.Bundle
import android.util.TypedValue
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.android.material.navigation.NavigationView
import com.google.gson.Gson

import th.go.solnetix.app.R
import th.go.solnetix.app.library.Object.GsonObject
import th.go.solnetix.app.library.Object.InformObject
import th.go.solnetix.app.library.adapter.AttachImageAdapter
import th.go.solnetix.app.library.adapter.NewsAdapter
import th.go.solnetix.app.library.module.CustomNavigation
import th.go.solnetix.app.library.module.CustomNavigationBottom
import th.go.solnetix.app.library.service.ConnectionServices
import th.go.solnetix.app.library.utils.User

class SafetyMailListActivity : AppCompatActivity() , NavigationView.OnNavigationItemSelectedListener {

    private var header: View? = null
    private var alist: ArrayList<String>? = null

    private var start: Int = 0
    private var isLoadMore: Boolean = false
    private var visibleItemCount: Int = 0
    private var totalItemCount: Int = 0
    private var pastVisiblesItems: Int = 0

    private var lm: LinearLayoutManager? = null
    private var wa: NewsAdapter? = null
    private var sl: AttachImageAdapter? = null
    private var pd: ProgressDialog? = null
    private var user: User? = null
    protected var fn_name_cate = "categoryList/?cmd="+"complain"
    protected var fn_name_division = "divisionList"
    private val functionName = "complainAdd"
    private  var gsobj: GsonObject = GsonObject()
    private  var gson: Gson = Gson()
    private var json: String = ""
    private var maxRows = 10
    private val iService = ConnectionServices()


    private val REQUEST_GELERRY = 901
    private val REQUEST_TAKE_PHOTO = 902
    private val REQUEST_MAP = 903
    private val ifo = InformObject()




    private var mCurrentPhotoPath: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_safety_list)
        val drawer = findViewById(R.id.drawer_layout) as DrawerLayout
        // Locking the drawer closed stops the user from swiping it open, although
        // onNavigationItemSelected still closes it by code.
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        setTintMenuBottom()

    }
    /**
     * Passes only the clicked view's id, so each bottom-bar button must carry the id
     * CustomNavigationBottom expects.
     */
    public fun customClickBottom(v:View) {
        CustomNavigationBottom(this,v.id)

    }

     private fun setTintMenuBottom(){

        // MULTIPLY multiplies each icon pixel by btm_tint, so white areas take the tint and
        // transparent areas stay transparent.
        val imgBtm = findViewById<ImageView>(R.id.img_btm_nav_safety)
        imgBtm.setColorFilter(ContextCompat.getColor(this, R.color.btm_tint), android.graphics.PorterDuff.Mode.MULTIPLY);
        val textBtm = findViewById<TextView>(R.id.text_btm_nav_safety)
        textBtm.setTextColor(getResources().getColor(R.color.btm_tint))

    }
    override fun onNavigationItemSelected(item: MenuItem): Boolean {

        val id = item.itemId
        CustomNavigation(this,id)

        // The runtime simple name of this class is "SafetyMailListActivity", so finish() runs
        // after every drawer choice unless a subclass is named MainActivity.
        if(this.javaClass.simpleName !="MainActivity"){
            finish()
        }
        val drawer = findViewById(R.id.drawer_layout) as DrawerLayout

        // The drawer is closed even though finish() has already been requested, because finishing
        // only takes effect after this callback returns.
        drawer.closeDrawer(GravityCompat.START)


        // Returning true tells NavigationView the selection was handled, so the item is shown as
        // selected.
        return true
    }
    // Back navigation is disabled on this screen
    override fun onBackPressed() {
    }






    /**
     * Scales by screen density and rounds to the nearest pixel, for example 3 dp at density 1.5
     * gives 4.5 and rounds to 5 px.
     */
    private fun dpToPx(dp: Int): Int {
        val r = this.getResources()
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), r.getDisplayMetrics()))
    }

}
