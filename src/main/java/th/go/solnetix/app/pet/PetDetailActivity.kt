/*
 * Shows one pet's record, fetched from the server by the id passed in the intent. It also routes
 * the edit button to a login or edit screen depending on the user's role and login state. onCreate
 * builds the user and the loading dialog, then checks connectivity before init starts the request.
 * callGetSync serializes the id, runs HttpService off the main thread with doAsync, and passes a
 * non-empty reply to updateDetail on the UI thread. updateDetail fills the views and closes the
 * dialog. Drawer items and bottom-bar taps are handed to the CustomNavigation helpers.
 */
package th.go.solnetix.app.pet

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.util.TypedValue
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.android.material.navigation.NavigationView
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import th.go.solnetix.app.R
import th.go.solnetix.app.library.Object.GsonObject
import th.go.solnetix.app.library.adapter.PetAdapter
import th.go.solnetix.app.library.module.CustomNavigation
import th.go.solnetix.app.library.module.CustomNavigationBottom
import th.go.solnetix.app.library.service.ConnectionServices
import th.go.solnetix.app.library.service.HttpService
import th.go.solnetix.app.library.utils.User
import th.go.solnetix.app.main.LoginActivity
import th.go.solnetix.app.tax.TaxLoginActivity

class PetDetailActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {
    private var header: View? = null
    private var isLoadMore = false
    /**
     * Assigned in updateDetail from the parsed reply, so reading it before a successful load
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var jo: JsonObject
    /**
     * Created by setup_progress; showProgress fails if it runs before that.
     */
    private lateinit var loadingDialog: ProgressDialog
    private var pastVisiblesItems: Int = 0
    private var startPage: Int = 0
    private var tfa: PetAdapter? = null
    private var totalItemCount: Int = 0
    private lateinit var user: User
    private var visibleItemCount: Int = 0
    private val iService = ConnectionServices()
    protected var maxRows = 10
    private var gson = Gson()
    /**
     * Name of the remote function that HttpService is asked to run.
     */
    private var fn_name = "petDetail"
    private var json = ""
    private var petId = ""
    private var gsobj = GsonObject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pet_detail)

        // Locked closed, so the drawer cannot be swiped open; the close calls below still work.
        findViewById<DrawerLayout>(R.id.drawer_layout).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)

        // Extras without an "id" string make the !! throw a NullPointerException. No extras at all
        // give an empty id, which callGetSync cannot parse.
        petId = if (intent.extras != null) intent.extras!!.getString("id")!! else ""

        user = User(this)
        // Must run before checkInternetAlert, because the request path shows this dialog straight
        // away.
        setup_progress()
        checkInternetAlert()
        findViewById<LinearLayout>(R.id.editPet).setOnClickListener{
            // Admin and superadmin accounts get a long toast instead of the edit flow, whatever
            // their login state.
            if (user.userClass == "superadmin" || user.userClass == "admin"){
                Toast.makeText(
                    this,
                    "User ดังกล่าวไม่สามารถใช้งานส่วนนี้ได้ หากต้องใช้งานกรุณาออกจากระบบ Admin ก่อน",
                    Toast.LENGTH_LONG
                ).show()
            }
            else{
                // Logged-in users reach TaxLoginActivity with menu "petEdit" and the pet id.
                // Others go to LoginActivity with only a redirect marker, so the id is not carried
                // there.
                if (user.logInState) {
                    val intent = Intent(this, TaxLoginActivity::class.java)
                    intent.putExtra("menu", "petEdit")
                    intent.putExtra("editId", petId)
                    startActivity(intent)
                } else {
                    val intent = Intent(this, LoginActivity::class.java)
                    intent.putExtra("redirect", "PetEditLoginActivity")
                    startActivity(intent)
                }

            }

        }
    }

    /**
     * With no connection, the alert's button only dismisses the progress dialog and does not
     * retry, so the screen stays empty.
     */
    private fun checkInternetAlert() {
        if (!iService.isInternetConnected(this)) {
            val str = this@PetDetailActivity.resources.getString(R.string.no_internet)
            showAlert(str)
        } else {
            init()
        }
    }
    private fun checkInternet() {
        if (!iService.isInternetConnected(this)) {
            checkInternetAlert()
        } else {
            init()
        }
    }

    private fun init() {
        callGetSync()
    }

    private fun callGetSync() {
        showProgress(true)

        val gobj = GsonObject()
        // petId must be a decimal integer string here, since toInt throws on anything else,
        // including the empty default.
        gobj.id = petId.toInt()

        val json = gson.toJson(gobj)
        val service = HttpService(fn_name, json)

        // service.execute blocks, so it runs on the background thread. The views are only touched
        // inside uiThread.
        doAsync {
            val data = service.execute()

            uiThread {
                // An empty body or "[]" leaves the screen unchanged and only dismisses the
                // progress dialog.
                if(data.length > 0 && data != "[]") {
                    updateDetail(data)
                } else {
                    showProgress(false)
                }
            }
        }


    }
    /**
     * The reply must be a JSON object, or the cast throws. Each key read below must be present
     * with a string-convertible value, because get returns null for a missing key and asString
     * then fails. Any such failure happens before showProgress(false), so the dialog is not
     * dismissed.
     */
    internal fun updateDetail(data: String) {
        val parser = JsonParser() //from gson
        val element = parser.parse(data)
         jo = element as JsonObject

        findViewById<TextView>(R.id.name).text = jo.get("name").asString
        findViewById<TextView>(R.id.cid).text = jo.get("cid").asString
        findViewById<TextView>(R.id.gender).text = jo.get("gender").asString
        // The same "cid" value fills two separate views.
        findViewById<TextView>(R.id.cid2).text = jo.get("cid").asString
        findViewById<TextView>(R.id.fromwhere).text = jo.get("fromwhere").asString
        findViewById<TextView>(R.id.age).text = jo.get("age").asString
        findViewById<TextView>(R.id.birthday).text = jo.get("birth_date").asString
        findViewById<TextView>(R.id.species).text = jo.get("species").asString
        findViewById<TextView>(R.id.color).text = jo.get("color").asString
        findViewById<TextView>(R.id.sterilization).text = jo.get("sterilization").asString
        findViewById<TextView>(R.id.address).text = jo.get("address").asString
        // display_image is loaded as an image source. DiskCacheStrategy.ALL caches both the
        // original and the center-cropped result on disk.
        Glide.with(this)
            .load(jo.get("display_image").asString)
            .centerCrop()
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(findViewById<ImageView>(R.id.img))


        showProgress(false)

    }



    private fun showProgress(boo: Boolean) {
        if (boo) loadingDialog.show() else loadingDialog.dismiss()
    }

    private fun setup_progress() {
        //ProgressDialog
        loadingDialog = ProgressDialog(this@PetDetailActivity)
        // Not cancelable, so the user cannot back out of a load; only showProgress(false) closes
        // it.
        loadingDialog.setCancelable(false)
        loadingDialog.setMessage("กรุณารอสักครู่... ")
        loadingDialog.isIndeterminate = true
    }

    private fun showAlert(str: String) {
        val builder = AlertDialog.Builder(this@PetDetailActivity)

        builder.setTitle(str)
            .setPositiveButton(
                "ตกลง"
            ) { dialog, which ->
                showProgress(false)
            }
        val dialog = builder.create()
        dialog.show()
    }
    override fun onBackPressed() {
        val drawer_layout = findViewById<DrawerLayout>(R.id.drawer_layout)
        if (drawer_layout.isDrawerOpen(GravityCompat.START)) {
            drawer_layout.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }
    override fun onNavigationItemSelected(menuItem: MenuItem): Boolean {
        CustomNavigation(this, menuItem.itemId)
        // The simple name here is always PetDetailActivity, so every selection finishes this
        // screen after CustomNavigation runs.
        if(javaClass.simpleName != "MainActivity"){
            finish()
        }
        findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        return true
    }

    /**
     * Converts with the device density and rounds to the nearest pixel. For example, 8dp at
     * density 2.0 gives 16px, and 5dp at density 1.5 gives 7.5, which rounds to 8.
     */
    private fun dpToPx(dp: Int): Int {
        val r = resources
        val px = Math.round(
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp.toFloat(),
                r.displayMetrics
            )
        )
        return px
    }

    /**
     * Public with a single View parameter, which fits a layout onClick handler. The tapped view's
     * id picks the destination in CustomNavigationBottom.
     */
    fun customClickBottom(v: View)
    {
        CustomNavigationBottom(this,v.id)
    }
}
