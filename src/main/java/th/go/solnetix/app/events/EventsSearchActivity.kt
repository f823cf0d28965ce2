/*
 * Collects a start date, an end date and a search word, then opens EventsActivity with them as
 * extras and closes itself. Dates are shown as dd-MM-yyyy and converted to yyyy-MM-dd only when
 * the search is launched. The activity also hosts a navigation drawer whose header shows either a
 * login block or the user's avatar and name, depending on User's stored login state.
 * setupNavigationUser must run before any header access because it assigns the lateinit header;
 * checkLogin then refreshes the header on create, on every resume and after logout.
 */
package th.go.solnetix.app.events

import android.app.DatePickerDialog
import android.content.Intent
import android.os.Bundle
import android.util.Log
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

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.facebook.login.LoginManager
import com.google.android.material.navigation.NavigationView

import de.hdodenhof.circleimageview.CircleImageView

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import kotlinx.android.synthetic.main.activity_events_search.*

import th.go.solnetix.app.R
import th.go.solnetix.app.library.module.CustomNavigation
import th.go.solnetix.app.library.module.CustomNavigationBottom
import th.go.solnetix.app.library.utils.User
import th.go.solnetix.app.main.LoginActivity

class EventsSearchActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {

    private val fn_name = "ActivityList"
    private var search_by_start_date = ""
    private var search_by_end_date = ""
    private var search_by_word = ""
    /**
     * Assigned in setupNavigationUser; setLoginButton, setLogOut, checkLogin and setLogInNav all
     * read it, so they fail if called before that assignment.
     */
    private lateinit var header: View
    /**
     * Replaced with a new User on each checkLogin call, so logout and setLogInNav work with the
     * instance from the most recent check.
     */
    private lateinit var user: User

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_events_search)
        setSupportActionBar(toolbar)

        val toggle = ActionBarDrawerToggle(
            this, drawer_layout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close
        )
        drawer_layout.addDrawerListener(toggle)
        toggle.syncState()

        nav_view.setNavigationItemSelectedListener(this)

        /*Custom code*/
        setupNavigationUser()

        init()

    }

    // Returning from LoginActivity (the drawer's login) or a logout elsewhere refreshes the header.
    override fun onResume() {
        super.onResume()
        checkLogin()
    }

    private fun init() {
        //get current date
        val c = Calendar.getInstance()
        val mYear = c.get(Calendar.YEAR)
        val mMonth = c.get(Calendar.MONTH)
        val mDay = c.get(Calendar.DAY_OF_MONTH)

        // Calendar.MONTH is zero-based, hence the +1: month index 0 is shown as 01, and day 9 as
        // 09, giving the dd-MM-yyyy text that dateFormat later parses.
        val currentDateTime = String.format(Locale.getDefault(), "%02d-%02d-%04d", mDay, mMonth + 1, mYear)

        start_date.text = currentDateTime
        end_date.text = currentDateTime

        // Both pickers open at the date captured when init ran, not at the date currently shown in
        // the field.
        start_date.setOnClickListener{
            val txtStartDate = findViewById<TextView>(R.id.start_date)
            datePicker(txtStartDate, mYear, mMonth, mDay)
        }

        end_date.setOnClickListener{
            val txtEndDate = findViewById<TextView>(R.id.end_date)
            datePicker(txtEndDate, mYear, mMonth, mDay)
        }

        search_btn.setOnClickListener{
            val grabData = Intent(this, EventsActivity::class.java)
            // Sends the yyyy-MM-dd form, or the raw text if parsing fails.
            grabData.putExtra("search_by_start_date", dateFormat(start_date.text.toString()))
            grabData.putExtra("search_by_end_date", dateFormat(end_date.text.toString()))
            grabData.putExtra("search_by_word", search_word.text.toString())

            startActivity(grabData)

            // Finishing removes the search screen, so Back from the results does not return here.
            finish()
        }

    }

    /**
     * Parses dd-MM-yyyy and reformats it as yyyy-MM-dd, so 09-01 followed by a year becomes that
     * year followed by -01-09. On a ParseException the input is returned unchanged.
     */
    private fun dateFormat(strDate: String): String {
        val df = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault())
        val df_n = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        var dateTime = strDate
        try {
            dateTime = df_n.format(df.parse(strDate))
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        return dateTime
    }

    private fun datePicker(txtDate: TextView, mYear: Int, mMonth: Int, mDay: Int) {

        // Launch Date Picker Dialog
        val dpd = DatePickerDialog(this, DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
            txtDate.text = String.format(Locale.getDefault(), "%02d-%02d-%04d", dayOfMonth, monthOfYear + 1, year)
        }, mYear, mMonth, mDay)
        dpd.show()
    }

    /*CUSTOM CODE*/

    //Custom navigation drawer
    private fun setupNavigationUser() {
        val nav_view: NavigationView = findViewById(R.id.nav_view)
        nav_view.setNavigationItemSelectedListener(this)

        // A null tint list lets menu icons keep their own colours instead of a uniform tint.
        nav_view.setItemIconTintList(null);

        // The header view at index 0 contains both the login block and the logged-in block.
        header = nav_view.getHeaderView(0)

        setLoginButton()
        setLogOut()
        checkLogin()
    }

    private fun setLoginButton() {
        header!!.findViewById<Button>(R.id.login).setOnClickListener{
            val i = Intent(this, LoginActivity::class.java)
            startActivity(i)
        }
    }

    private fun setLogOut() {
        // Get menu from header
        val logout = header!!.findViewById(R.id.logout) as TextView
        logout.setOnClickListener{
            val builder = AlertDialog.Builder(this)
            builder.setMessage("ยืนยันการออกจากระบบ?")
            // Logout runs first, so the header has already switched to the logged-out layout when
            // the toast appears.
            builder.setPositiveButton("ยืนยัน") { dialog, which ->
                logout()
                Toast.makeText(applicationContext, "ออกจากระบบแล้ว", Toast.LENGTH_SHORT).show()
            }

            builder.setNegativeButton("ยกเลิก") { dialog, which ->
                dialog.dismiss()
            }

            val alert = builder.create()
            alert.show()
        }
    }

    private fun checkLogin() {
        user = User(this)

        // Exactly one of the two header blocks is made visible. setLogInNav fills in avatar and
        // name only in the logged-in case.
        if(user!!.getLogInState()) {
            header!!.findViewById<LinearLayout>(R.id.not_login).visibility = View.GONE
            header!!.findViewById<LinearLayout>(R.id.loged_in).visibility = View.VISIBLE

            setLogInNav()
        } else {
            header!!.findViewById<LinearLayout>(R.id.not_login).visibility = View.VISIBLE
            header!!.findViewById<LinearLayout>(R.id.loged_in).visibility = View.GONE
        }
    }

    private fun setLogInNav() {
        //set Avatar
        var circleImageView: CircleImageView = header!!.findViewById(R.id.avatar)
        // Logs the avatar value at error level on every logged-in refresh.
        Log.e("userAvatar", user!!.getUserAvatar())
        Glide.with(this)
            .load(user!!.getUserAvatar())
            .centerCrop()
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(circleImageView)

        //set Fullname
        val fullname = header!!.findViewById<TextView>(R.id.fullname)
        fullname.text = user!!.getUserFullname()
    }

    fun logout() {
        // A login type of "fb" also ends the Facebook SDK session. Stored user data is cleared for
        // every type.
        if(user!!.getLogInType() == "fb") LoginManager.getInstance().logOut()
        user!!.clearUserData()
        // Re-running checkLogin builds a fresh User, which now reports logged out, and swaps the
        // header blocks.
        checkLogin()
    }

    override fun onBackPressed() {
        // When the drawer is open, Back closes it and the activity stays open.
        if (drawer_layout.isDrawerOpen(GravityCompat.START)) {
            drawer_layout.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        CustomNavigation(this, item.itemId)

        // The runtime simple name here is EventsSearchActivity, so this activity finishes after
        // CustomNavigation is called.
        if (this::class.java.simpleName != "MainActivity") finish()

        drawer_layout.closeDrawer(GravityCompat.START)
        return true
    }

    /*Custom code*/
    fun customClickBottom(v: View) {
        // Passes this activity and the clicked view's id to CustomNavigationBottom.
        CustomNavigationBottom(this, v.id)
    }

}
