/*
 * Lets the user look up a welfare payment by village number, free text or both, against the
 * elderly or the disabled endpoint. The "menu" extra picks the endpoint, title and image in
 * onCreate. The progress dialog is then built, and if the device is online init wires the check
 * button. On a tap, callGetSync posts the inputs as JSON on a background thread. Back on the UI
 * thread it either opens MoneyUserListActivity with the same inputs and menu value, or shows an
 * alert.
 */
package th.go.solnetix.app.moneycheck

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.util.TypedValue
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout

import com.google.android.material.navigation.NavigationView
import com.google.gson.Gson

import kotlinx.android.synthetic.main.activity_money_check.*

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import th.go.solnetix.app.R
import th.go.solnetix.app.library.Object.GsonObject
import th.go.solnetix.app.library.module.CustomNavigation
import th.go.solnetix.app.library.module.CustomNavigationBottom
import th.go.solnetix.app.library.service.ConnectionServices
import th.go.solnetix.app.library.service.HttpService
import th.go.solnetix.app.library.utils.User

class MoneyCheckActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {
    private var header: View? = null

    private lateinit var loadingDialog: ProgressDialog
    private var user: User? = null
    private val iService = ConnectionServices()
    private var gson: Gson? = Gson()
    /**
     * Default endpoint; onCreate always replaces it with one of its two branches.
     */
    private var checkMoneyFunction:String = "checkUserMoney?cmd=money_elderly"
    /**
     * Stays "" when no extra is passed, which selects the disabled branch; the value is also
     * forwarded to MoneyUserListActivity.
     */
    private var menu: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_money_check)
        // The drawer cannot be swiped open; onBackPressed still closes it if code opens it.
        drawer_layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)

        if(intent.extras != null){
            menu = intent.extras!!.getString("menu", "")
        }
        // Only the exact string "1" chooses the elderly endpoint; for example "2", "" or a missing
        // extra all choose disabled.
        if(menu == "1"){
            textView3.text = "เบี้ยยังชีพผู้สูงอายุ"
            titelText.text = "เบี้ยยังชีพผู้สูงอายุ"
            checkMoneyFunction = "checkUserMoney?cmd=money_elderly"
            imageView45.setImageResource(R.drawable.elderly)
        }else{
            textView3.text = "เบี้ยยังชีพผู้พิการ"
            titelText.text = "เบี้ยยังชีพผู้พิการ"
            checkMoneyFunction = "checkUserMoney?cmd=money_disabled"
            imageView45.setImageResource(R.drawable.disabled)
        }
        // Must run before any showAlert, because the alert's OK button dismisses the lateinit
        // loadingDialog.
        setup_progress()
        checkInternetAlert();
    }

    private fun checkInternetAlert(){
        if(iService != null && !iService!!.isInternetConnected(this)){
            // When offline only the alert is shown; init is not reached, so the check button gets
            // no listener.
            showAlert( resources.getString(R.string.no_internet))
        }else{
            init()
        }
    }

    private fun checkInternet(){
        if(iService != null && !iService!!.isInternetConnected(this))
            checkInternetAlert();
        else
            init()
    }

    private fun init(){

        val textview     = findViewById<TextView>(R.id.checkBtn)
        textview.setOnClickListener{

            var moo = findViewById<EditText>(R.id.moo)
            // Example: moo "" and textAll "" gives flg true, then !true || false is false, so the
            // alert shows. With moo "5", !false makes it true and the request is sent.
            var flg = moo.text.toString().length == 0

            var allText = findViewById<EditText>(R.id.textAll)
            // true when at least one of the two fields is filled in
            flg = !flg || allText.text.toString().length != 0

            if(!flg){
                showAlert( "กรุณากรอกข้อมูล")
            } else {
                callGetSync();
            }
        }
    }



    private fun callGetSync(){
        val obj = GsonObject()
        var moo = findViewById<EditText>(R.id.moo)
        obj.moo = moo.text.toString()

        var textAll = findViewById<EditText>(R.id.textAll)
        obj.textAll = textAll.text.toString()

        val json = gson!!.toJson(obj)
        val service = HttpService(checkMoneyFunction, json)
        // service.execute() blocks on the background thread; uiThread posts the handling back to
        // the main thread.
        doAsync {
            val result = service.execute()
            uiThread {
                // An empty body or a literal JSON "[]" counts as no match. The body itself is not
                // forwarded; the next screen gets the inputs instead.
                if(result.isNotEmpty() && result != "[]"){
                    val intent = Intent(this@MoneyCheckActivity, MoneyUserListActivity::class.java)
                    // The fields are read again when the response arrives, so edits made during
                    // the request are what get passed on.
                    var moo = findViewById<EditText>(R.id.moo)
                    intent.putExtra("moo", moo.text.toString())

                    var textAll = findViewById<EditText>(R.id.textAll)
                    intent.putExtra("textAll", textAll.text.toString())
                    intent.putExtra("menu", menu)

                    startActivity(intent)

                }else{
                    showAlert("ไม่มีข้อมูล")
                }
            }
        }
    }




    private fun showProgress(boo: Boolean){
        if(boo)
            loadingDialog.show()
        else
            loadingDialog.dismiss()
    }

    private fun setup_progress(){
        loadingDialog = ProgressDialog(this)
        loadingDialog.setCancelable(false)
        loadingDialog.setMessage("กรุณารอสักครู่... ")
        loadingDialog.isIndeterminate = true
    }

    /**
     * Every alert's OK button also dismisses the loading dialog.
     */
    internal fun showAlert(str: String) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(str)
        builder.setPositiveButton( "ตกลง"){ _, _ ->
            showProgress(false)
        }
        val dialog = builder.create()
        dialog.show()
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
        // The class name is MoneyCheckActivity, so this activity always finishes after a drawer
        // item is chosen.
        if(javaClass.simpleName != "MainActivity")
            finish()
        drawer_layout.closeDrawer(GravityCompat.START)
        return true
    }

    private fun dpToPx(dp: Int): Int {
        val r = resources
        // Converts using the display density; for example, 10 dp at density 2.0 gives 20 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), r.displayMetrics))
    }
    fun customClickBottom(v: View){
        // Passes the clicked view's id to CustomNavigationBottom along with this activity.
        CustomNavigationBottom(this,v.id)
    }
}
