/*
 * Drives the account screens under Robolectric against StandInServerRule's server. Activities are
 * built directly or taken from the intent a tap queued, fields are typed and buttons tapped, and
 * waitFor is given the condition that shows a background reply was handled. Dialogs and toasts are
 * read through Robolectric shadows. Results are checked in three places: the next started intent,
 * what User holds on the device, and the server's data, read through lastOtp or serverUser.
 * Several tests end by logging in again, which proves the server kept the change.
 */
package th.go.solnetix.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import th.go.solnetix.app.aboutus.InfoActivity
import th.go.solnetix.app.complain.ComplainActivity
import th.go.solnetix.app.contactus.FollowContactusActivity
import th.go.solnetix.app.follow.FollowActivity
import th.go.solnetix.app.library.utils.User
import th.go.solnetix.app.main.ForgotPasswordActivity
import th.go.solnetix.app.main.ForgotPasswordOtpActivity
import th.go.solnetix.app.main.ForgotPasswordWebActivity
import th.go.solnetix.app.main.LoginActivity
import th.go.solnetix.app.main.RegistActivity
import th.go.solnetix.app.notice.NoticeActivity
import th.go.solnetix.app.pet.PetActivity
import th.go.solnetix.app.safety.SafetyListActivity
import th.go.solnetix.app.setting.ChangePasswordActivity
import th.go.solnetix.app.setting.EditProfileActivity
import th.go.solnetix.app.setting.SettingActivity
import th.go.solnetix.app.tax.TaxLoginActivity

/** Accounts: login, registration, forgotten passwords and the settings screen. */
@RunWith(RobolectricTestRunner::class)
class AccountsTest {
    @get:Rule
    val server = StandInServerRule()

    /**
     * A getter, so the application is looked up on each use rather than once when the test
     * instance is made.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Takes the oldest queued started intent off the queue, so each call sees the next one, and
     * returns null when none is left.
     */
    private fun started(): Intent? = shadowOf(app).nextStartedActivity

    /**
     * Checks that the queued intent targets cls, then builds the activity from that same intent so
     * its extras reach it; setup runs it up to resumed.
     */
    private fun <T : Activity> next(cls: Class<T>): T {
        val intent = started()!!
        assertEquals(cls.name, intent.component!!.className)
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    private fun type(a: Activity, id: Int, text: String) = a.findViewById<EditText>(id).setText(text)

    private fun tap(a: Activity, id: Int) = a.findViewById<View>(id).performClick()

    /**
     * Throws ClassCastException if the latest dialog is not an AlertDialog.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /** Presses the shown alert's OK button; its handler runs on the main looper. */
    private fun pressOk() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The message of the alert shown now, if one is. */
    private fun alert(): String? = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }
        ?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    /** Types the last code the server sent to [phone] into the open OTP dialog and confirms it. */
    private fun enterOtp(phone: String, wrong: Boolean = false) {
        // Both the stored code and a showing dialog are awaited, so typing never happens before
        // the dialog is up.
        waitFor("the OTP dialog") { server.server.lastOtp(phone) != null && ShadowDialog.getLatestDialog()?.isShowing == true }
        val code = server.server.lastOtp(phone)
        // The wrong code is the real one reversed plus a 9, one character longer. It differs even
        // from a code that reads the same backwards, e.g. 123321 gives 1233219.
        dialog().findViewById<EditText>(R.id.otpEditText)!!.setText(if (wrong) code.reversed() + "9" else code)
        pressOk()
    }

    /** Fills the registration form for a new member on [phone] (password secret1), sends it and enters the code sent. */
    private fun register(regist: Activity, phone: String) {
        type(regist, R.id.text_phone, phone)
        // Moving focus from text_phone to text_user sets off the phone check, as the known-phone
        // case shows, so a new number passes it before submitting.
        regist.findViewById<View>(R.id.text_phone).requestFocus()
        regist.findViewById<View>(R.id.text_user).requestFocus()
        type(regist, R.id.text_user, "ใหม่ สมาชิก")
        type(regist, R.id.text_password, "secret1")
        type(regist, R.id.text_password_again, "secret1")
        tap(regist, R.id.policyCheckBox)
        tap(regist, R.id.btn_submit)
        enterOtp(phone)
    }

    /** A user row as the stand-in server holds it. */
    private fun serverUser(uid: String): JsonObject {
        // Reaches into the server by reflection: the private field api, its method t called with
        // users, then byId on the result. Renaming any of them makes this throw
        // NoSuchFieldException or NoSuchMethodException.
        val api = server.server.javaClass.getDeclaredField("api").apply { isAccessible = true }.get(server.server)
        val users = api.javaClass.getDeclaredMethod("t", String::class.java).apply { isAccessible = true }.invoke(api, "users")
        return users.javaClass.getDeclaredMethod("byId", String::class.java).apply { isAccessible = true }.invoke(users, uid) as JsonObject
    }

    @Test
    fun loginGoesOnWhereTheCallerAskedAndRegistersForPush() {
        val menu = Robolectric.buildActivity(MenuAllActivity::class.java).setup().get()
        // Logged out, the follow menu opens LoginActivity, and after login the app goes on to
        // FollowActivity.
        tap(menu, R.id.safety_follow_menu)
        val login = next(LoginActivity::class.java)
        type(login, R.id.username, "0812345678")
        type(login, R.id.password, "user1234")
        tap(login, R.id.login)
        waitFor("the login") { login.isFinishing }

        assertEquals(FollowActivity::class.java.name, started()!!.component!!.className)
        val user = User(login)
        assertEquals("สมชาย ใจดี", user.userFullname)
        assertEquals("1", user.userId)
        // A successful login subscribes to the member topic and to local.id plus the user's uid.
        assertTrue(FirebaseMessaging.getSubscribedTopics().containsAll(listOf("local.id.1", "member")))
        // The token is awaited on the server's user row rather than checked once, since it may
        // arrive after the login screen closes.
        waitFor("the push token") { serverUser("1").get("noti_token")?.asString == FirebaseInstanceId.getInstance().token }
    }

    @Test
    fun loginRefusesEmptyFieldsAndAWrongPasswordAndFacebookNeverSignsIn() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        tap(login, R.id.login)
        // Empty fields are refused on the device: both get the required error and no dialog is
        // ever created.
        assertEquals(login.getString(R.string.error_field_required), login.findViewById<EditText>(R.id.username).error)
        assertEquals(login.getString(R.string.error_field_required), login.findViewById<EditText>(R.id.password).error)
        assertNull(ShadowDialog.getLatestDialog())

        type(login, R.id.username, "0812345678")
        type(login, R.id.password, "wrong-pass")
        tap(login, R.id.login)
        waitFor("the answer") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("ชื่อผู้ใช้หรือรหัสผ่านไม่ถูกต้อง", ShadowToast.getTextOfLatestToast())
        // After a refused login the progress dialog is closed, no user is stored and the screen
        // stays open.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertFalse(User(login).logInState || login.isFinishing)

        // A reply that is not JSON (an error page) only closes the dialog.
        server.answerWithPages()
        tap(login, R.id.login)
        waitFor("the login dialog to close on a page") { !ShadowDialog.getLatestDialog().isShowing }
        assertFalse(User(login).logInState || login.isFinishing)

        // Stopping the server makes the next login fail to connect, and the dialog must still
        // close.
        server.server.stop()
        tap(login, R.id.login)
        waitFor("the login dialog to close when the server does not answer") { !ShadowDialog.getLatestDialog().isShowing }

        // The btnLoginFacebook path ends with the Login Cancel toast here, storing no user and
        // starting no activity.
        tap(login, R.id.btnLoginFacebook)
        waitFor("the Facebook answer") { ShadowToast.getTextOfLatestToast() == "Login Cancel" }
        assertFalse(User(login).logInState)
        assertNull(started())
    }

    @Test
    fun afterLoginEachRedirectOpensItsScreen() {
        loginAs("0812345678", "user1234")
        val redirects = listOf(
            "FollowActivity" to FollowActivity::class.java, "FollowContactusActivity" to FollowContactusActivity::class.java,
            "SettingActivity" to SettingActivity::class.java,
            "NoticeActivity" to NoticeActivity::class.java, "SafetyListActivity" to SafetyListActivity::class.java,
            "ComplainActivity" to ComplainActivity::class.java, "PetActivity" to PetActivity::class.java,
            "MainActivity" to MainActivity::class.java, "TaxLoginActivity" to TaxLoginActivity::class.java,
            "GarbageLoginActivity" to TaxLoginActivity::class.java, "WaterLoginActivity" to TaxLoginActivity::class.java,
            "PetLoginActivity" to TaxLoginActivity::class.java)
        val menus = mapOf("TaxLoginActivity" to "tax", "GarbageLoginActivity" to "garbage", "WaterLoginActivity" to "water",
            "PetLoginActivity" to "pet")
        for ((redirect, cls) in redirects) {
            // Clears the queue each round so started() sees only the intent of this LoginActivity.
            shadowOf(app).clearNextStartedActivities()
            // The user is already logged in, so LoginActivity forwards at once to the redirect
            // target and finishes.
            val login = Robolectric.buildActivity(LoginActivity::class.java, Intent().putExtra("redirect", redirect)).setup().get()
            val intent = started()!!
            assertEquals(redirect, cls.name, intent.component!!.className)
            // The four *LoginActivity redirects all open TaxLoginActivity and differ only in the
            // menu extra. For the others menus gives null, which matches an intent without that
            // extra.
            assertEquals(redirect, menus[redirect], intent.getStringExtra("menu"))
            assertTrue(login.isFinishing)
        }
    }

    @Test
    fun registeringChecksTheOtpAndLogsTheNewMemberIn() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        tap(login, R.id.regist_new)
        val regist = next(RegistActivity::class.java)
        val phone = "0811112222"
        register(regist, phone)

        // The welcome alert shows that the registration reply was handled, and by then User
        // already holds the new member.
        waitFor("the welcome") { alert() == "สมัครสมาชิกเรียบร้อยแล้ว" }
        val user = User(regist)
        assertTrue(user.logInState)
        assertEquals("ใหม่ สมาชิก", user.userFullname)
        assertEquals(phone, user.userPhone)
        pressOk()
        assertEquals(MainActivity::class.java.name, started()!!.component!!.className)
        assertTrue(regist.isFinishing)

        // Logging out locally and in again with the registered password proves the account exists
        // on the server.
        user.clearUserData()
        loginAs(phone, "secret1")
    }

    @Test
    fun registeringRefusesAKnownPhoneAnUncheckedPolicyAndAWrongOtp() {
        val known = Robolectric.buildActivity(RegistActivity::class.java).setup().get()
        type(known, R.id.text_phone, "0812345678")
        known.findViewById<View>(R.id.text_phone).requestFocus()
        known.findViewById<View>(R.id.text_user).requestFocus()
        // A phone the server already knows raises this alert on the focus change alone, before any
        // submit.
        waitFor("the phone check") { alert() == "เบอร์โทรศัพท์ 0812345678 ลงทะเบียนแล้ว กรุณาเข้าสู่ระบบ" }
        pressOk()
        assertTrue(known.isFinishing)

        val regist = Robolectric.buildActivity(RegistActivity::class.java).setup().get()
        val phone = "0811113333"
        type(regist, R.id.text_phone, phone)
        type(regist, R.id.text_user, "ใหม่ สมาชิก")
        type(regist, R.id.text_password, "secret1")
        type(regist, R.id.text_password_again, "secret2")
        // This submit happens with the policy unchecked. Because started() returns the oldest
        // queued intent, the InfoActivity check below also shows that this submit started nothing.
        tap(regist, R.id.btn_submit)
        tap(regist, R.id.policyText)
        assertEquals(InfoActivity::class.java.name, started()!!.component!!.className)
        tap(regist, R.id.policyCheckBox)
        assertTrue(regist.findViewById<CheckBox>(R.id.policyCheckBox).isChecked)
        tap(regist, R.id.btn_submit)
        assertEquals(regist.getString(R.string.error_password_not_match), regist.findViewById<EditText>(R.id.text_password_again).error)
        // No code was requested for this phone, so the password check runs before setOtp is ever
        // called.
        assertNull(server.server.lastOtp(phone))

        type(regist, R.id.text_password_again, "secret1")
        tap(regist, R.id.btn_submit)
        enterOtp(phone, wrong = true)
        waitFor("the refusal") { ShadowToast.getTextOfLatestToast() == "รหัส OTP ไม่ถูกต้อง" }
        assertFalse(User(regist).logInState)
    }

    @Test
    fun registeringWithoutAnAnswerClosesItsDialogs() {
        // A Facebook sign-up whose account check gets no answer closes its loading dialog.
        server.noAnswer()
        // An id extra starts the sign-up account check at creation. noAnswer leaves it without a
        // reply, and answer restores replies before the next part.
        Robolectric.buildActivity(RegistActivity::class.java, Intent(app, RegistActivity::class.java).putExtra("id", "fb-77")).setup()
        waitFor("the check's dialog to close") { !ShadowDialog.getLatestDialog().isShowing }
        server.answer()

        // A registration whose send gets no answer closes its dialog and says so.
        val regist = Robolectric.buildActivity(RegistActivity::class.java).setup().get()
        register(regist, "0811114444")
        awaitReplies()
        // noAnswer is set only after awaitReplies, so the OTP steps inside register are still
        // answered, and only what is sent afterwards goes unanswered.
        server.noAnswer()
        waitFor("the failure") { ShadowToast.getTextOfLatestToast() == "ส่งข้อมูลไม่สำเร็จ กรุณาลองใหม่อีกครั้ง" }
        assertFalse(ShadowDialog.getLatestDialog().isShowing || User(regist).logInState)
    }

    @Test
    fun aForgottenPasswordIsResetBySms() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        tap(login, R.id.forgot_pass_login)
        val forgot = next(ForgotPasswordOtpActivity::class.java)
        type(forgot, R.id.text_phone, "0812345678")
        tap(forgot, R.id.btn_send_otp)
        enterOtp("0812345678")
        // After a right code the new-password fields become visible; after a wrong one they stay
        // GONE, as checked below.
        waitFor("the new password form") { forgot.findViewById<View>(R.id.show_password).visibility == View.VISIBLE }
        type(forgot, R.id.text_password, "newpass1")
        type(forgot, R.id.text_password_again, "newpass1")
        tap(forgot, R.id.btn_submit)
        waitFor("the reset") { forgot.isFinishing }
        assertEquals("ตั้งรหัสผ่านใหม่เรียบร้อยแล้ว", ShadowToast.getTextOfLatestToast())
        // Signing in with the new password proves the reset reached the server.
        loginAs("0812345678", "newpass1")
    }

    @Test
    fun forgottenPasswordOtherWays() {
        val web = Robolectric.buildActivity(ForgotPasswordWebActivity::class.java).setup().get()
        // The web route only loads the server's app/forgotPassword page, built from the same
        // baseUrl.
        assertEquals(server.server.baseUrl() + "app/forgotPassword", shadowOf(web.findViewById<WebView>(R.id.webView)).lastLoadedUrl)

        val byName = Robolectric.buildActivity(ForgotPasswordActivity::class.java).setup().get()
        type(byName, R.id.username, "nobody")
        tap(byName, R.id.btn_submit)
        waitFor("the refusal") { ShadowToast.getTextOfLatestToast() == "ไม่พบบัญชีผู้ใช้นี้" }
        // An unknown name is refused and leaves the screen open. A known one finishes it, and only
        // the toast's ending is checked.
        assertFalse(byName.isFinishing)
        type(byName, R.id.username, "admin")
        tap(byName, R.id.btn_submit)
        waitFor("the answer") { byName.isFinishing }
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("0823456789 แล้ว"))

        val otp = Robolectric.buildActivity(ForgotPasswordOtpActivity::class.java).setup().get()
        type(otp, R.id.text_phone, "0899990000")
        tap(otp, R.id.btn_send_otp)
        enterOtp("0899990000", wrong = true)
        waitFor("the refusal") { ShadowToast.getTextOfLatestToast() == "รหัส OTP ไม่ถูกต้อง" }
        assertEquals(View.GONE, otp.findViewById<View>(R.id.show_password).visibility)
    }

    @Test
    fun settingsSwitchNotificationsOpenTheAccountFormsAndLogOut() {
        loginAs("0812345678", "user1234")
        shadowOf(app).clearNextStartedActivities()
        val menu = Robolectric.buildActivity(MenuAllActivity::class.java).setup().get()
        tap(menu, R.id.setting_menu)
        val setting = next(SettingActivity::class.java)
        assertEquals("สมชาย ใจดี", setting.findViewById<TextView>(R.id.text_name).text.toString())

        val switch = setting.findViewById<Switch>(R.id.notify_switch)
        assertTrue(switch.isChecked)
        // The switch state is read back from this preferences file under notify_on_off_key.
        val prefs = setting.getSharedPreferences(setting.getString(R.string.setting_shared_preferences_key), Context.MODE_PRIVATE)
        switch.performClick()
        assertFalse(FirebaseMessaging.getSubscribedTopics().contains("newsList") || FirebaseMessaging.getSubscribedTopics().contains("notificationList"))
        // Each getBoolean default is the opposite of the expected value, so a missing key fails
        // the check instead of passing by default.
        assertFalse(prefs.getBoolean(setting.getString(R.string.notify_on_off_key), true))
        switch.performClick()
        assertTrue(FirebaseMessaging.getSubscribedTopics().containsAll(listOf("newsList", "notificationList")))
        assertTrue(prefs.getBoolean(setting.getString(R.string.notify_on_off_key), false))

        tap(setting, R.id.edit_profile)
        assertEquals(EditProfileActivity::class.java.name, started()!!.component!!.className)
        tap(setting, R.id.change_pass)
        assertEquals(ChangePasswordActivity::class.java.name, started()!!.component!!.className)

        tap(setting, R.id.list_logout)
        // Logging out asks for confirmation first. Pressing OK clears User, opens MainActivity and
        // finishes the settings screen.
        pressOk()
        assertFalse(User(setting).logInState)
        assertEquals(MainActivity::class.java.name, started()!!.component!!.className)
        assertTrue(setting.isFinishing)
    }

    @Test
    fun editingTheProfileAndChangingThePasswordReachTheServer() {
        loginAs("0812345678", "user1234")
        shadowOf(app).clearNextStartedActivities()
        val setting = Robolectric.buildActivity(SettingActivity::class.java).setup()
        tap(setting.get(), R.id.edit_profile)
        val edit = next(EditProfileActivity::class.java)
        // The edit form starts filled from the logged-in user's stored data.
        assertEquals("somchai@example.com", edit.findViewById<EditText>(R.id.edit_email).text.toString())
        type(edit, R.id.edit_name, "สมชาย ใจงาม")
        tap(edit, R.id.btn_submit)
        waitFor("the profile") { edit.isFinishing }
        assertEquals("สมชาย ใจงาม", User(edit).userFullname)
        // The new name is checked both in User on the device and in the server's user row.
        assertEquals("สมชาย ใจงาม", serverUser("1").get("fullname").asString)
        // Back on the settings, the new name shows.
        setting.pause().resume()
        assertEquals("สมชาย ใจงาม", setting.get().findViewById<TextView>(R.id.text_name).text.toString())

        val change = Robolectric.buildActivity(ChangePasswordActivity::class.java).setup().get()
        type(change, R.id.current_password, "not-mine")
        type(change, R.id.new_password, "fresh123")
        type(change, R.id.confirm_password, "fresh123")
        tap(change, R.id.btn_submit)
        // A wrong current password is refused and keeps the form open for another try.
        waitFor("the refusal") { ShadowToast.getTextOfLatestToast() == "รหัสผ่านเดิมไม่ถูกต้อง" }
        assertFalse(change.isFinishing)
        type(change, R.id.current_password, "user1234")
        tap(change, R.id.btn_submit)
        waitFor("the change") { change.isFinishing }
        // Clears the local session so loginAs has to authenticate with the new password against
        // the server.
        User(change).clearUserData()
        loginAs("0812345678", "fresh123")
    }
}
