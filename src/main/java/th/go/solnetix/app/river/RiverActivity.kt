/*
 * Shows the river screen with its side drawer locked closed, reads an optional "menu" extra from
 * the launching intent, and checks connectivity before calling init. The loading dialog is built
 * before the connectivity check runs, because the check's alert dismisses that dialog when the
 * user taps its button. Drawer menu selections and bottom-bar clicks are handed to
 * CustomNavigation and CustomNavigationBottom, and drawer navigation also finishes this activity.
 */
package th.go.solnetix.app.river

import android.app.ProgressDialog
import android.os.Bundle
import android.util.TypedValue
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout

import com.google.android.material.navigation.NavigationView
import com.google.gson.Gson

import kotlinx.android.synthetic.main.activity_river.*

import th.go.solnetix.app.R
import th.go.solnetix.app.library.module.CustomNavigation
import th.go.solnetix.app.library.module.CustomNavigationBottom
import th.go.solnetix.app.library.service.ConnectionServices
import th.go.solnetix.app.library.utils.User

import kotlin.math.roundToInt

class RiverActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {

    private val iService = ConnectionServices()
    private var user: User? = null
    private var header:View?=null
    private var gson = Gson()

    /**
     * Assigned only in setup_progress; calling showProgress before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var loadingDialog : ProgressDialog
    private var checkMoneyFunction = "checkUserMoney?cmd=money_elderly"
    private var menu = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_river)
        // Locked closed so the drawer cannot be opened by swiping; onBackPressed still closes it
        // if it is opened another way.
        drawer_layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)

        if (intent.extras != null) {
            // Precondition: whenever extras exist they must hold a non-null "menu" string, because
            // the !! throws otherwise.
            menu = intent.extras!!.getString("menu")!!
        }

        // Must run before checkInternetAlert, since the alert's button calls showProgress, which
        // needs loadingDialog.
        setup_progress()
        checkInternetAlert()

        (view1 as CardView).setOnClickListener {
            Toast.makeText(this,"ไม่มีข้อมูล",Toast.LENGTH_LONG).show()
        }
        (view2 as CardView).setOnClickListener {
            Toast.makeText(this,"ไม่มีข้อมูล",Toast.LENGTH_LONG).show()
        }

    }

    private fun checkInternetAlert() {
        if (!iService.isInternetConnected(this)) {
            showAlert(resources.getString(R.string.no_internet))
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

    private fun showProgress(boo: Boolean) {
        if (boo) {
            loadingDialog.show()
        } else {
            loadingDialog.dismiss()
        }
    }

    private fun setup_progress () {

        loadingDialog = ProgressDialog(this)

        with(loadingDialog)
        {
            // Not cancelable, so back presses do not close the spinner; only showProgress(false)
            // does.
            setCancelable(false)
            setMessage("กรุณารอสักครู่... ")
            isIndeterminate = true
        }


    }

    private fun showAlert (str : String) {
        val builder : AlertDialog.Builder = AlertDialog.Builder(this)
        with(builder)
        {
            setTitle(str)
            // Tapping the button dismisses loadingDialog, so any spinner shown before the alert is
            // cleared when the user acknowledges it.
            setPositiveButton("ตกลง") { _, _ ->
                showProgress(false)
            }
        }
        val dialog: AlertDialog = builder.create()
        dialog.show()
    }

    private fun init() {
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

        // The simple name of this class is "RiverActivity", so this check is true and the activity
        // finishes after handing off navigation.
        if (this::class.java.simpleName != "MainActivity") {
            finish()
        }
        drawer_layout.closeDrawer(GravityCompat.START)
        return true
    }

    private fun dpToPx(dp: Int): Int {
        // Converts using the screen density, for example 8 dp at density 2.0 gives 16.0, which
        // rounds to 16 px.
        return (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
            dp.toFloat(), resources.displayMetrics)).roundToInt()

    }

    /**
     * Public with a single View parameter, the shape that android:onClick handlers require; the
     * clicked view's id selects the destination.
     */
    fun customClickBottom(v : View) {
        CustomNavigationBottom(this,v.id)
    }

}
