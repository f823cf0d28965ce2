/*
 * Builds the app's full menu screen. It shows or hides header, account and admin entries based on
 * the stored login state and user class. It wires each menu row to open another screen with the
 * extras that screen reads, and it checks and records privacy-policy acceptance through
 * HttpService. onCreate must keep its order, because user is created there and read by every later
 * handler, and because later steps overwrite visibilities set by earlier ones. Network calls run
 * on a background thread through Anko's doAsync and touch views only inside uiThread, while
 * logging out clears user data and reruns checkLogin so the header shows the logged-out state.
 */
package th.go.solnetix.app

import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout

import com.facebook.login.LoginManager
import com.google.gson.Gson

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.json.JSONException
import org.json.JSONObject

import th.go.solnetix.app.aboutus.InfoActivity
import th.go.solnetix.app.ceo.MapGraphActivity
import th.go.solnetix.app.citizenService.CitizenServiceActivity
import th.go.solnetix.app.citizenService.ServiceBottomView
import th.go.solnetix.app.contactus.ContactCityActivity
import th.go.solnetix.app.contactus.ContactusOtpActivity
import th.go.solnetix.app.contactus.FollowContactusActivity
import th.go.solnetix.app.document.DocumentActivity
import th.go.solnetix.app.events3.Events3Activity
import th.go.solnetix.app.fav.FavoriteActivity
import th.go.solnetix.app.follow.FollowActivity
import th.go.solnetix.app.follow.FollowServiceFormActivity
import th.go.solnetix.app.gallery.GalleryActivity
import th.go.solnetix.app.library.Object.GsonObject
import th.go.solnetix.app.library.module.CustomNavigationBottom
import th.go.solnetix.app.library.service.HttpService
import th.go.solnetix.app.library.utils.User
import th.go.solnetix.app.main.LoginActivity
import th.go.solnetix.app.moneycheck.MoneyCheckActivity
import th.go.solnetix.app.news.NewsFragmentActivity
import th.go.solnetix.app.personal_board.PersonalBoardActivity
import th.go.solnetix.app.pet.PetActivity
import th.go.solnetix.app.poll.PollActivity
import th.go.solnetix.app.safety.SafetyListActivity
import th.go.solnetix.app.service.ServiceCenterActivity
import th.go.solnetix.app.service.ServiceIconActivity
import th.go.solnetix.app.setting.SettingActivity
import th.go.solnetix.app.tax.TaxAdminActivity
import th.go.solnetix.app.tax.TaxLoginActivity
import th.go.solnetix.app.telephone.PhoneListActivity
import th.go.solnetix.app.travel.TravelActivity
import th.go.solnetix.app.travelhighlight.TravelHighlightListActivity

class MenuAllActivity : AppCompatActivity() {
    /**
     * Stays null until startBottomSheet builds a ServiceBottomView; each call to that method
     * replaces the previous instance.
     */
    private var bottomSheetDialog: ServiceBottomView? = null
    /**
     * Set in onCreate before any helper runs, and replaced again by checkLogin; click handlers
     * read whichever instance is current when tapped, so login state and class are judged at tap
     * time, not at setup.
     */
    private lateinit var user: User
    /**
     * One Gson instance serializes the GsonObject request bodies for both privacy-policy calls.
     */
    private val gson = Gson()
    /**
     * Holds the last parsed getAcceptPrivacyPolicy reply; stays null until a non-empty JSON reply
     * arrives, and a reply that fails to parse returns before assignment, so the earlier value is
     * kept.
     */
    var jo:JSONObject? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_menu_all)

        // Locking closed stops user swipes from opening the drawer; code can still open it.
        findViewById<DrawerLayout>(R.id.drawer_layout).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        user = User(this)
        // setting_menu is made visible here; the logged-out branch of checkLogin hides it again.
        if (user.getLogInState()){
            val settingMenu: LinearLayout = findViewById(R.id.setting_menu)
            settingMenu.visibility = View.VISIBLE
        }

        // Order matters: checkLogin runs after the setting_menu step so it can hide that row for
        // logged-out users, and before the admin block below, which has the last word on
        // showForAdmin.
        checkLogin()
        setTintMenuBottom()
        setClickMenu()
        setLogOut()
        // The policy text opens InfoActivity on the privacy policy content, the same target as
        // policy_menu, while the button beside it records acceptance instead.
        findViewById<TextView>(R.id.poilcyText).setOnClickListener {
            val i = Intent(this, InfoActivity::class.java)
            i.putExtra("menu", "contentPrivacyPolicy")
            startActivity(i)
        }
        findViewById<Button>(R.id.poilcyBtn).setOnClickListener {
            setAcceptPrivacyPolicy()
        }
        // Runs after the click wiring, so the banner button already has its listener by the time a
        // server reply can make policyView visible.
        getAcceptPrivacyPolicy()

        // for org user
        if (user.getUserClass() == "admin" || user.getUserClass() == "superadmin") {
            // Example: class "superadmin" or "admin" shows the block, and "user" or an empty class
            // hides it. Because this runs after checkLogin, it alone decides showForAdmin for
            // logged-in users, since checkLogin's logged-in branch never touches that view.
            findViewById<LinearLayout>(R.id.showForAdmin).visibility = View.VISIBLE
        } else {
            findViewById<LinearLayout>(R.id.showForAdmin).visibility = View.GONE
        }
    }

    /**
     * For a logged-in user only, asks the server about the uid's privacy-policy acceptance and
     * shows policyView when the reply's status is "failed", hiding it otherwise. Logged-out users
     * send nothing, so the banner keeps whatever visibility the layout gives it.
     */
    private fun getAcceptPrivacyPolicy() {
        if (user.getLogInState()) {
            val param = GsonObject()
            param.uid = user.getUserId()
            val json = gson.toJson(param)
            // The request is built on the main thread; only execute() below runs on the background
            // thread.
            val atask = HttpService("getAcceptPrivacyPolicy", json)
            doAsync() {
                // execute() runs on the doAsync thread and hands back the reply as a string; an
                // empty string is treated as no answer.
                val result = atask.execute()
                uiThread() {
                    // No answer (server unreachable) or a reply that is not JSON leaves the banner as
                    // it is. A reply without "status" counts as not failed.
                    if (result.isEmpty()) return@uiThread
                    jo = try { JSONObject(result) } catch (e: JSONException) { return@uiThread }
                    // Example: {"status":"failed"} shows the banner, while {"status":"ok"} hides
                    // it.
                    if (jo!!.optString("status") == "failed") {
                        findViewById<LinearLayout>(R.id.policyView).visibility = View.VISIBLE
                    } else {
                        findViewById<LinearLayout>(R.id.policyView).visibility = View.GONE
                    }
                }
            }
        }
    }

    /**
     * Sends the user's uid to setAcceptPrivacyPolicy and hides policyView once the call returns.
     * The reply is not read, so the banner goes away whatever the server answers; only a later
     * getAcceptPrivacyPolicy call, made in onCreate, can bring it back.
     */
    private fun setAcceptPrivacyPolicy() {
        val param = GsonObject()
        param.uid = user.getUserId()
        val json = gson.toJson(param)
        val atask = HttpService("setAcceptPrivacyPolicy", json)
        doAsync() {
            atask.execute()
            uiThread() {
                findViewById<LinearLayout>(R.id.policyView).visibility = View.GONE
            }
        }
    }


    /**
     * Syncs the header and account entries with the stored login state. The logged-in branch shows
     * logout and the mail line, fills both name fields and toggles safety_admin and ceo_map by
     * class, but leaves setting_menu and showForAdmin to onCreate. The logged-out branch shows the
     * login prompt and hides every account and admin entry, which lets logout reset the screen
     * without recreating it.
     */
    private fun checkLogin(){
        // Replaces the shared user field, so every handler that runs afterwards reads this new
        // instance.
        user = User(this)
        if (user.getLogInState()){
            findViewById<TextView>(R.id.menu_login).visibility = View.GONE
            findViewById<ImageView>(R.id.imageView8).visibility = View.GONE

            findViewById<TextView>(R.id.text_fullname).visibility = View.GONE
            findViewById<TextView>(R.id.logout_button).visibility = View.VISIBLE
            findViewById<TextView>(R.id.text_mail).visibility = View.VISIBLE
            findViewById<TextView>(R.id.text_fullname).text = user.getUserFullname()
            findViewById<TextView>(R.id.text_mail).text = user.getUserFullname()

            // ทั้ง admin และ superadmin ใช้งานได้
            if (user.getUserClass() == "admin" || user.getUserClass() == "superadmin") {
                // Example: class "admin" shows both rows, which open MapGraphActivity at positions
                // 1 and 0; any other class hides both.
                findViewById<LinearLayout>(R.id.safety_admin).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.ceo_map).visibility = View.VISIBLE
            } else {
                findViewById<LinearLayout>(R.id.safety_admin).visibility = View.GONE
                findViewById<LinearLayout>(R.id.ceo_map).visibility = View.GONE
            }
        }
        else {
            findViewById<TextView>(R.id.menu_login).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.imageView8).visibility = View.VISIBLE

            findViewById<TextView>(R.id.text_fullname).visibility = View.GONE
            findViewById<TextView>(R.id.text_mail).visibility = View.GONE

            findViewById<TextView>(R.id.logout_button).visibility = View.GONE
            findViewById<LinearLayout>(R.id.setting_menu).visibility = View.GONE
            findViewById<LinearLayout>(R.id.showForAdmin).visibility = View.GONE
        }
    }

    /**
     * Only attaches the listener; logout runs only after the user confirms in the dialog, and the
     * negative button just dismisses it.
     */
    private fun setLogOut(){
        findViewById<TextView>(R.id.logout_button).setOnClickListener {
            val alertDialogBuilder = AlertDialog.Builder(this@MenuAllActivity)
            alertDialogBuilder.setMessage("ยืนยันการออกจากระบบ?")

            // By the time MainActivity starts, checkLogin inside logout has already reset the
            // header; this activity is not finished here.
            alertDialogBuilder.setPositiveButton("ยืนยัน"){ _, _ ->
                logout()
                Toast.makeText(applicationContext, "ออกจากระบบแล้ว", Toast.LENGTH_SHORT).show()
                val intent = Intent(this, MainActivity::class.java)
                startActivity(intent)

            }
            alertDialogBuilder.setNegativeButton("ยกเลิก"){dialog, _ ->
                dialog.dismiss()
            }
            alertDialogBuilder.show()
        }
    }

    /**
     * Ends a Facebook session through the Facebook SDK's LoginManager only when the stored login
     * type is "fb". Then it clears user data and calls checkLogin, in that order, so checkLogin
     * reads the cleared state and hides the account entries.
     */
    fun logout(){
        if (user.getLogInType() == "fb") {
            LoginManager.getInstance().logOut()
        }
        user.clearUserData()
        checkLogin()
    }

    /**
     * Wires every menu row to its target screen. Rows that need an account check
     * user.getLogInState() at tap time and, when logged out, open LoginActivity with a "redirect"
     * name instead, sometimes with extra data. Handlers that call finish() remove this menu from
     * the back stack, and the rest leave it under the new screen.
     */
    private fun setClickMenu(){
        // Login and home both pass redirect "MainActivity" and finish this screen.
        findViewById<TextView>(R.id.menu_login).setOnClickListener {
            val intent = Intent(this, LoginActivity::class.java)
            intent.putExtra("redirect", "MainActivity")
            startActivity(intent)
            finish()
        }

        findViewById<LinearLayout>(R.id.home_menu).setOnClickListener {
            val intent = Intent(this, MainActivity::class.java)
            intent.putExtra("redirect", "MainActivity")
            startActivity(intent)
            finish()
        }
        findViewById<LinearLayout>(R.id.favourite_menu).setOnClickListener {
            val intent = Intent(this, FavoriteActivity::class.java)
            startActivity(intent)
        }
        findViewById<LinearLayout>(R.id.news_important_menu).setOnClickListener {
            val intent = Intent(this, NewsFragmentActivity::class.java)
            intent.putExtra("fn_name","newsImportantList")
            intent.putExtra("title","ข่าวสำคัญ")
            startActivity(intent)
        }
        findViewById<LinearLayout>(R.id.gallery_menu).setOnClickListener {
            val intent = Intent(this, GalleryActivity::class.java)
            startActivity(intent)
        }

        findViewById<LinearLayout>(R.id.activity_menu).setOnClickListener {
            val intent = Intent(this, Events3Activity::class.java)
            startActivity(intent)
        }
        findViewById<LinearLayout>(R.id.general_menu).setOnClickListener {
            val intent = Intent(this, InfoActivity::class.java)
            startActivity(intent)
        }
        findViewById<LinearLayout>(R.id.policy_menu).setOnClickListener {
            val i = Intent(this, InfoActivity::class.java)
            i.putExtra("menu", "contentPrivacyPolicy")
            startActivity(i)
        }
        findViewById<LinearLayout>(R.id.travel_hilight).setOnClickListener {
            val intent = Intent(this, TravelHighlightListActivity::class.java)
            startActivity(intent)
        }
        // The five travel rows share TravelActivity and differ only in start_position: food 0,
        // travel 1, hotel 2, otop 3, exercise 4.
        findViewById<LinearLayout>(R.id.food_menu).setOnClickListener {
            val intent = Intent(this, TravelActivity::class.java)
            intent.putExtra("start_position", 0)
            startActivity(intent)
        }
        findViewById<LinearLayout>(R.id.travel_menu).setOnClickListener {
            val intent = Intent(this, TravelActivity::class.java)
            intent.putExtra("start_position", 1)
            startActivity(intent)
        }
        findViewById<LinearLayout>(R.id.hotel_menu).setOnClickListener {
            val intent = Intent(this, TravelActivity::class.java)
            intent.putExtra("start_position", 2)
            startActivity(intent)
        }
        findViewById<LinearLayout>(R.id.otop_menu).setOnClickListener {
            val intent = Intent(this, TravelActivity::class.java)
            intent.putExtra("start_position", 3)
            startActivity(intent)
        }
        findViewById<LinearLayout>(R.id.exercise_menu).setOnClickListener {
            val intent = Intent(this, TravelActivity::class.java)
            intent.putExtra("start_position", 4)
            startActivity(intent)
        }
        findViewById<LinearLayout>(R.id.citizen_service_menu).setOnClickListener {
            val intent = Intent(this, CitizenServiceActivity::class.java)
            startActivity(intent)
        }

        findViewById<LinearLayout>(R.id.mon2).setOnClickListener {
            val intent = Intent(this, MoneyCheckActivity::class.java)
            intent.putExtra("menu","2")
            startActivity(intent)
        }

        findViewById<LinearLayout>(R.id.service_icon_menu).setOnClickListener {
            val intent = Intent(this, ServiceIconActivity::class.java)
            startActivity(intent)
        }
        findViewById<LinearLayout>(R.id.service_unit_menu).setOnClickListener {
            val intent = Intent(this, ServiceCenterActivity::class.java)
            startActivity(intent)
            finish()
        }

        // Logged in, it opens SafetyListActivity and finishes this screen. Logged out, it opens
        // LoginActivity with redirect "SafetyListActivity" and keeps this screen.
        findViewById<LinearLayout>(R.id.safety_menu).setOnClickListener {
            if (user.getLogInState()) {
                val intent = Intent(this, SafetyListActivity::class.java)
                startActivity(intent)
                finish()
            } else {
                val intent = Intent(this, LoginActivity::class.java)
                intent.putExtra("redirect", "SafetyListActivity")
                startActivity(intent)
            }
        }
        findViewById<LinearLayout>(R.id.safety_follow_menu).setOnClickListener {
            if (user.getLogInState()) {
                val intent = Intent(this, FollowActivity::class.java)
                startActivity(intent)
            } else {
                val intent = Intent(this, LoginActivity::class.java)
                intent.putExtra("redirect", "FollowActivity")
                startActivity(intent)
            }
        }
        // Same target as safety_follow_menu, but with admin_menu and a title extra. When logged
        // out, the redirect is plain "FollowActivity" and those extras are not passed to
        // LoginActivity.
        findViewById<LinearLayout>(R.id.safety_admin_follow_menu).setOnClickListener {
            if (user.getLogInState()) {
                val intent = Intent(this, FollowActivity::class.java)
                intent.putExtra("admin_menu", "admin_menu")
                intent.putExtra("title","ตรวจสอบเรื่องร้องเรียน")
                startActivity(intent)
            } else {
                val intent = Intent(this, LoginActivity::class.java)
                intent.putExtra("redirect", "FollowActivity")
                startActivity(intent)
            }
        }

        // Opens FollowServiceFormActivity with admin_menu set, without consulting login state or
        // class.
        findViewById<LinearLayout>(R.id.follow_service_form_menu).setOnClickListener {
            val intent = Intent(this, FollowServiceFormActivity::class.java)
            intent.putExtra("admin_menu", "admin_menu")
            startActivity(intent)
        }

        // ceo_map and safety_admin share MapGraphActivity, with start_position 0 for ceo_map and 1
        // for safety_admin; checkLogin shows both rows only for admin classes.
        findViewById<LinearLayout>(R.id.ceo_map).setOnClickListener {
            val intent = Intent(this, MapGraphActivity::class.java)
            intent.putExtra("start_position", 0)
            startActivity(intent)
        }

        findViewById<LinearLayout>(R.id.safety_admin).setOnClickListener {
            val intent = Intent(this, MapGraphActivity::class.java)
            intent.putExtra("start_position", 1)
            startActivity(intent)
        }

        findViewById<LinearLayout>(R.id.telephone_menu).setOnClickListener {
            val intent = Intent(this, PhoneListActivity::class.java)
            startActivity(intent)
        }
        findViewById<LinearLayout>(R.id.palace_menu).setOnClickListener {
            val intent = Intent(this, PersonalBoardActivity::class.java)
            startActivity(intent)
        }
        findViewById<LinearLayout>(R.id.document_menu).setOnClickListener {
            val intent = Intent(this, DocumentActivity::class.java)
            intent.putExtra("cmd", "news_datacenter")
            startActivity(intent)
        }
        // Logged out, it goes to LoginActivity with redirect "SettingActivity" and finishes this
        // screen; logged in, it opens SettingActivity and stays on the back stack.
        findViewById<LinearLayout>(R.id.setting_menu).setOnClickListener {
            if (user.getLogInState()) {
                val intent = Intent(this, SettingActivity::class.java)
                startActivity(intent)
            } else {
                val intent = Intent(this, LoginActivity::class.java)
                intent.putExtra("redirect", "SettingActivity")
                startActivity(intent)
                finish()
            }
        }
        findViewById<LinearLayout>(R.id.contactus_menu).setOnClickListener {
            val intent = Intent(this, ContactusOtpActivity::class.java)
            startActivity(intent)
        }
        findViewById<LinearLayout>(R.id.contactus_follow_menu).setOnClickListener {
            if (user.getLogInState()) {
                val intent = Intent(this, FollowContactusActivity::class.java)
                startActivity(intent)
            } else {
                val intent = Intent(this, LoginActivity::class.java)
                intent.putExtra("redirect", "FollowContactusActivity")
                startActivity(intent)
            }
        }
        findViewById<LinearLayout>(R.id.contact_dev).setOnClickListener {
            val intent = Intent(this, ContactCityActivity::class.java)
            startActivity(intent)
        }

        // tax function
        findViewById<LinearLayout>(R.id.tax_login).setOnClickListener {
            // Class is checked before login: admin or superadmin gets a long toast and nothing
            // opens. Other users open TaxLoginActivity with menu "tax" when logged in, or
            // LoginActivity with redirect "TaxLoginActivity" when not.
            if (user.getUserClass() == "superadmin" || user.getUserClass() == "admin") {
                val stringError = "User ดังกล่าวไม่สามารถใช้งานส่วนนี้ได้ หากต้องใช้งานกรุณาออกจากระบบ Admin ก่อน"
                Toast.makeText(this, stringError, Toast.LENGTH_LONG).show()
            } else {
                if (user.getLogInState()) {
                    val intent = Intent(this, TaxLoginActivity::class.java)
                    intent.putExtra("menu", "tax")
                    startActivity(intent)
                } else {
                    val intent = Intent(this, LoginActivity::class.java)
                    intent.putExtra("redirect", "TaxLoginActivity")
                    startActivity(intent)
                }
            }
        }

        // garbage function
        findViewById<LinearLayout>(R.id.garbage_login).setOnClickListener {
            // The garbage, water and pet_regis rows follow the tax row's order and reuse
            // TaxLoginActivity with menu "garbage", "water" or "pet"; only the logged-out redirect
            // name differs per row, for example "GarbageLoginActivity" here.
            if (user.getUserClass() == "superadmin" || user.getUserClass() == "admin") {
                val stringError = "User ดังกล่าวไม่สามารถใช้งานส่วนนี้ได้ หากต้องใช้งานกรุณาออกจากระบบ Admin ก่อน"
                Toast.makeText(this, stringError, Toast.LENGTH_LONG).show()
            } else {
                if (user.getLogInState()) {
                    val intent = Intent(this, TaxLoginActivity::class.java)
                    intent.putExtra("menu", "garbage")
                    startActivity(intent)
                } else {
                    val intent = Intent(this, LoginActivity::class.java)
                    intent.putExtra("redirect", "GarbageLoginActivity")
                    startActivity(intent)
                }
            }
        }

        // water function
        findViewById<LinearLayout>(R.id.water_login).setOnClickListener {
            if (user.getUserClass() == "superadmin" || user.getUserClass() == "admin") {
                val stringError = "User ดังกล่าวไม่สามารถใช้งานส่วนนี้ได้ หากต้องใช้งานกรุณาออกจากระบบ Admin ก่อน"
                Toast.makeText(this, stringError, Toast.LENGTH_LONG).show()
            } else {
                if (user.getLogInState()) {
                    val intent = Intent(this, TaxLoginActivity::class.java)
                    intent.putExtra("menu", "water")
                    startActivity(intent)
                } else {
                    val intent = Intent(this, LoginActivity::class.java)
                    intent.putExtra("redirect", "WaterLoginActivity")
                    startActivity(intent)
                }
            }
        }

        // admin tax function
        findViewById<LinearLayout>(R.id.admin_tax_menu).setOnClickListener {
            // The three admin rows open TaxAdminActivity with the same menu values as the citizen
            // rows, "tax", "garbage" and "water"; none of their handlers checks login or class.
            val intent = Intent(this, TaxAdminActivity::class.java)
            intent.putExtra("menu", "tax")
            startActivity(intent)
        }

        // admin garbage function
        findViewById<LinearLayout>(R.id.admin_garbage_menu).setOnClickListener {
            val intent = Intent(this, TaxAdminActivity::class.java)
            intent.putExtra("menu", "garbage")
            startActivity(intent)
        }

        // admin water function
        findViewById<LinearLayout>(R.id.admin_water_menu).setOnClickListener {
            val intent = Intent(this, TaxAdminActivity::class.java)
            intent.putExtra("menu", "water")
            startActivity(intent)
        }

        // admin poll function
        findViewById<LinearLayout>(R.id.admin_poll_menu).setOnClickListener {
            val intent = Intent(this, PollActivity::class.java)
            startActivity(intent)
        }

        // pet form regist
        findViewById<LinearLayout>(R.id.pet_regis).setOnClickListener {
            // Registration of a pet goes through TaxLoginActivity with menu "pet", or through
            // LoginActivity with redirect "PetLoginActivity" when logged out.
            if (user.getUserClass() == "superadmin" || user.getUserClass() == "admin") {
                val stringError = "User ดังกล่าวไม่สามารถใช้งานส่วนนี้ได้ หากต้องใช้งานกรุณาออกจากระบบ Admin ก่อน"
                Toast.makeText(this, stringError, Toast.LENGTH_LONG).show()
            } else {
                if (user.getLogInState()) {
                    val intent = Intent(this, TaxLoginActivity::class.java)
                    intent.putExtra("menu", "pet")
                    startActivity(intent)
                } else {
                    val intent = Intent(this, LoginActivity::class.java)
                    intent.putExtra("redirect", "PetLoginActivity")
                    startActivity(intent)
                }
            }
        }

        // pet list
        findViewById<LinearLayout>(R.id.pet_list).setOnClickListener {
            // Unlike the tax rows, login is checked first and class second. Example: a logged-out
            // user goes to LoginActivity with redirect "PetActivity", a logged-in "admin" gets the
            // toast, and any other logged-in class opens PetActivity with an empty sort_by.
            if (user.getLogInState()) {
                Log.e("user.userClass",user.getUserClass())
                if (user.getUserClass() == "superadmin" || user.getUserClass() == "admin") {
                    val stringError = "User ดังกล่าวไม่สามารถใช้งานส่วนนี้ได้ หากต้องใช้งานกรุณาออกจากระบบ Admin ก่อน"
                    Toast.makeText(this, stringError, Toast.LENGTH_LONG).show()
                } else {
                    val intent = Intent(this, PetActivity::class.java)
                    intent.putExtra("sort_by","")
                    startActivity(intent)
                }
            } else {
                val intent = Intent(this, LoginActivity::class.java)
                intent.putExtra("redirect", "PetActivity")
                startActivity(intent)
            }
        }

        // pet vaccine list
        findViewById<LinearLayout>(R.id.pet_vaccine).setOnClickListener {
            // Same order as pet_list but with sort_by "vaccine"; the logged-out path also forwards
            // sort_by to LoginActivity along with redirect "PetActivity", which pet_list does not.
            if (user.getLogInState()) {
                Log.e("user.userClass",user.getUserClass())
                if (user.getUserClass() == "superadmin" || user.getUserClass() == "admin") {
                    val stringError = "User ดังกล่าวไม่สามารถใช้งานส่วนนี้ได้ หากต้องใช้งานกรุณาออกจากระบบ Admin ก่อน"
                    Toast.makeText(this, stringError, Toast.LENGTH_LONG).show()
                } else {
                    val intent = Intent(this, PetActivity::class.java)
                    intent.putExtra("sort_by","vaccine")
                    startActivity(intent)
                }
            } else {
                val intent = Intent(this, LoginActivity::class.java)
                intent.putExtra("redirect", "PetActivity")
                intent.putExtra("sort_by", "vaccine")
                startActivity(intent)
            }
        }
    }


    /**
     * Builds a new ServiceBottomView on every call and resets it to its defaults before showing
     * it, then calls show_quicklink with "show".
     */
    private fun startBottomSheet(){
        bottomSheetDialog = ServiceBottomView(this)
        bottomSheetDialog!!.resetDefault()
        bottomSheetDialog!!.show()
        bottomSheetDialog!!.show_quicklink("show")
    }

    // Opens the Facebook page in the Facebook app if installed, otherwise in the browser
    private fun getOpenFacebookIntent(context: Context): Intent {
        return try {
            context.packageManager.getPackageInfo("com.facebook.katana", 0)
            Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/1000000000000000"))
        } catch (e: Exception) {
            Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/1000000000000000"))
        }
    }

    private fun setTintMenuBottom(){
        // MULTIPLY multiplies each icon pixel by btm_tint, so white areas take the tint and dark
        // areas stay dark; the label gets the same color directly.
        findViewById<ImageView>(R.id.img_btm_nav_menu).setColorFilter(ContextCompat.getColor(this, R.color.btm_tint), PorterDuff.Mode.MULTIPLY)
        findViewById<TextView>(R.id.text_btm_nav_menu).setTextColor(resources.getColor(R.color.btm_tint))
    }


    /**
     * Public and taking one View, the signature an android:onClick layout attribute needs; it
     * passes this activity and the tapped view's id to CustomNavigationBottom.
     */
    fun customClickBottom(v: View){
        CustomNavigationBottom(this,v.id)
    }
}
