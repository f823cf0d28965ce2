/*
 * Tests the contact screens against the server from StandInServerRule. The contact-us form shows
 * the office card and map, sends a member's message, signs up an unknown phone through an OTP
 * dialog, and checks a known phone's password before it sends. The follow screen lists a member's
 * messages and replies and has empty, offline and login-redirect states. The city card and the
 * office map read the same office data. Helpers wait for map markers through getMapAsync, find an
 * info-window row by its text, and move focus between fields, because some checks run when a field
 * loses focus.
 */
package th.go.solnetix.app

import android.app.Activity
import android.content.DialogInterface
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.material.navigation.NavigationView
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
import th.go.solnetix.app.contactus.ContactCityActivity
import th.go.solnetix.app.contactus.ContactusOtpActivity
import th.go.solnetix.app.contactus.FollowContactDetail
import th.go.solnetix.app.contactus.FollowContactusActivity
import th.go.solnetix.app.library.service.HttpService
import th.go.solnetix.app.library.utils.User
import th.go.solnetix.app.main.ForgotPasswordOtpActivity
import th.go.solnetix.app.main.FullscreenInternalActivity
import th.go.solnetix.app.main.LoginActivity
import th.go.solnetix.app.map.MapsContactActivity

/** Contact us (the office card, its map, the form and the sign-up by OTP), the follow-up of its messages, the city card and the office map. */
@RunWith(RobolectricTestRunner::class)
class ContactUsTest {
    @get:Rule
    val server = StandInServerRule()

    private fun <T : Activity> next(from: Activity, cls: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(cls.name, intent.component!!.className)
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    private fun map(activity: FragmentActivity, id: Int): GoogleMap {
        var map: GoogleMap? = null
        (activity.supportFragmentManager.findFragmentById(id) as SupportMapFragment).getMapAsync { map = it }
        waitFor("the map") { map != null && map!!.markers.isNotEmpty() }
        return map!!
    }

    /** Taps the map's row of the marker titled [title], the stand-in's info window. */
    private fun tapInfoWindow(activity: Activity, title: String) {
        fun find(v: View): View? = when {
            // A match has to start with the title and also have a click listener, which sets the
            // tappable row apart from other texts that begin the same way.
            v is TextView && v.text.startsWith(title) && v.hasOnClickListeners() -> v
            // Children are searched depth-first in order, and the first match wins.
            v is android.view.ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        // The !! fails the test if no matching row is on screen.
        find(activity.window.decorView)!!.performClick()
    }

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun type(activity: Activity, id: Int, value: String) = activity.findViewById<EditText>(id).setText(value)

    /** The user moves on from field [from] to field [to]. */
    private fun leave(activity: Activity, from: Int, to: Int) {
        activity.findViewById<View>(from).requestFocus()
        // Focusing from and then to makes from lose focus, which is when the form checks that
        // field.
        activity.findViewById<View>(to).requestFocus()
    }

    private fun latestDialog(message: String): AlertDialog {
        waitFor("the dialog '$message'") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true &&
                visibleTexts(ShadowDialog.getLatestDialog().window!!.decorView).any { it.startsWith(message) } }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    /** Logs in through LoginActivity and drops the screens it opened. */
    private fun login(username: String, password: String) {
        loginAs(username, password)
        // Each call takes one intent off the application's queue, and the loop drains every intent
        // left by the login so later calls to next see only new ones.
        while (shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity != null) Unit
    }

    @Test
    fun contactUsShowsTheOfficeAndSendsAMemberMessage() {
        login("0812345678", "user1234")
        val menu = Robolectric.buildActivity(MenuAllActivity::class.java).setup().get()
        menu.findViewById<View>(R.id.contactus_menu).performClick()
        val contact = next(menu, ContactusOtpActivity::class.java)
        waitFor("the office card") { contact.findViewById<View>(R.id.siteName).isShown }
        assertEquals(listOf("เทศบาลเมืองตัวอย่าง", "042-511-000 โทรสาร 042-511-001", "saraban@municipality.example"),
            listOf(R.id.siteName, R.id.siteFaxPhone, R.id.siteMail).map { text(contact, it) })
        val marker = map(contact, R.id.map_fragment).markers.single()
        assertEquals(7.888458, marker.position.latitude, 1e-6)
        // The info row starts with the latitude rounded to five places, so 7.888458 appears as
        // 7.88846 and that prefix finds it.
        tapInfoWindow(contact, "7.88846")
        next(contact, InfoActivity::class.java)

        // For a logged-in member the form is already filled in with the member's name and phone.
        assertEquals(listOf("สมชาย ใจดี", "0812345678"), listOf(R.id.name, R.id.tel).map { text(contact, it) })
        type(contact, R.id.subject, "ขอแผนที่ตลาดนัด")
        type(contact, R.id.description, "ตลาดนัดวันเสาร์อยู่ที่ไหน")
        // A send that gets no answer closes its dialog and says so; the next one goes through.
        server.noAnswer()
        contact.findViewById<View>(R.id.next_btn).performClick()
        waitFor("the failure") { ShadowToast.getTextOfLatestToast() == "ส่งข้อมูลไม่สำเร็จ กรุณาลองใหม่อีกครั้ง" }
        // The failed send also closes its sending dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        // The server answers again before the second tap.
        server.answer()
        contact.findViewById<View>(R.id.next_btn).performClick()
        latestDialog("ส่งข้อมูลเรียบร้อยแล้ว").getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Accepting the success dialog finishes the screen and starts the home screen.
        waitFor("the way home") { contact.isFinishing }
        assertEquals(MainActivity::class.java.name, shadowOf(contact).nextStartedActivity.component!!.className)

        val follow = Robolectric.buildActivity(FollowContactusActivity::class.java).setup().get()
        // The follow screen lists the message that was just sent.
        waitFor("the sent message") { "ขอแผนที่ตลาดนัด" in follow.texts() }
    }

    @Test
    fun contactUsSignsUpANewPhoneByOtp() {
        val contact = Robolectric.buildActivity(ContactusOtpActivity::class.java).setup().get()
        type(contact, R.id.tel, "0861112222")
        // Leaving the phone field looks the number up, and an unknown number brings up the
        // new-member fields.
        leave(contact, R.id.tel, R.id.subject)
        waitFor("the new-member form") { contact.findViewById<View>(R.id.textNotUser).isShown }
        type(contact, R.id.password, "newpass1")
        leave(contact, R.id.password, R.id.confirm_pass)
        type(contact, R.id.confirm_pass, "newpass1")
        type(contact, R.id.name, "ใหม่ ลองใช้")
        type(contact, R.id.subject, "สมัครและสอบถาม")
        type(contact, R.id.description, "ขอเวลาทำการ")
        contact.findViewById<View>(R.id.next_btn).performClick()

        val otp = latestDialog("ระบุรหัส OTP")
        // A wrong code keeps the dialog open and shows a toast, so the user can try again.
        otp.findViewById<EditText>(R.id.otpEditText)!!.setText("000000x")
        otp.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("the refusal") { ShadowToast.getTextOfLatestToast() == "รหัส OTP ไม่ถูกต้อง" }
        assertTrue(otp.isShowing)
        // The correct code is read from the server object for this phone.
        otp.findViewById<EditText>(R.id.otpEditText)!!.setText(server.server.lastOtp("0861112222"))
        otp.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        latestDialog("ส่งข้อมูลเรียบร้อยแล้ว")
        val user = User(contact)
        assertTrue(user.logInState)
        // A correct code logs in the new member, with the phone as the user's phone.
        assertEquals("0861112222", user.userPhone)

        user.clearUserData()
        // Logging out and back in with the chosen password confirms that the account was created.
        loginAs("0861112222", "newpass1")
    }

    @Test
    fun contactUsChecksTheFormAndAKnownPhonesPassword() {
        val contact = Robolectric.buildActivity(ContactusOtpActivity::class.java).setup().get()
        contact.findViewById<View>(R.id.next_btn).performClick()
        val required = contact.getString(R.string.error_field_required)
        // An empty form marks all four required fields on the same tap.
        for (id in listOf(R.id.subject, R.id.name, R.id.tel, R.id.description)) {
            assertEquals(required, contact.findViewById<EditText>(id).error?.toString())
        }
        type(contact, R.id.tel, "0812")
        contact.findViewById<View>(R.id.next_btn).performClick()
        assertEquals(contact.getString(R.string.error_tel), contact.findViewById<EditText>(R.id.tel).error?.toString())
        // A short number is refused by the form itself, before any dialog opens.
        assertNull(ShadowDialog.getLatestDialog())

        type(contact, R.id.tel, "0812345678")
        leave(contact, R.id.tel, R.id.subject)
        waitFor("the password field") { contact.findViewById<View>(R.id.password).isShown }
        // A known number shows the password field and the forgot-password link.
        assertTrue(contact.findViewById<View>(R.id.forgot_pass).isShown)
        type(contact, R.id.password, "wrong")
        leave(contact, R.id.password, R.id.subject)
        waitFor("the wrong password") { contact.findViewById<View>(R.id.pass_wrong).isShown }
        // While the password is wrong the message is not sent.
        type(contact, R.id.name, "ผู้มาติดต่อ")
        type(contact, R.id.subject, "ขอเวลาทำการ")
        type(contact, R.id.description, "เปิดกี่โมง")
        contact.findViewById<View>(R.id.next_btn).performClick()
        // Send is tapped while the password is wrong. After the background calls settle, the
        // server's message list still lacks the subject.
        awaitBackgroundCalls()
        waitFor("the check") { contact.findViewById<View>(R.id.pass_wrong).isShown }
        assertFalse(HttpService("contactusList", "{}").execute().contains("ขอเวลาทำการ"))
        contact.findViewById<View>(R.id.forgot_pass).performClick()
        next(contact, ForgotPasswordOtpActivity::class.java)

        type(contact, R.id.password, "user1234")
        leave(contact, R.id.password, R.id.subject)
        // The right password confirms the member, hides the password field, fills in the name and
        // logs the member in.
        waitFor("the member") { text(contact, R.id.user_result) == "(ยืนยันตัวตนเรียบร้อยแล้ว)" }
        assertFalse(contact.findViewById<View>(R.id.password).isShown)
        assertEquals("สมชาย ใจดี", text(contact, R.id.name))
        assertTrue(User(contact).logInState)
    }

    @Test
    fun followShowsTheMembersMessagesAndOpensAReply() {
        login("0812345678", "user1234")
        val menu = Robolectric.buildActivity(MenuAllActivity::class.java).setup().get()
        menu.findViewById<View>(R.id.contactus_follow_menu).performClick()
        val follow = next(menu, FollowContactusActivity::class.java)
        val list = follow.findViewById<RecyclerView>(R.id.recyclerview)
        // The wait is for a laid-out first row rather than a count, so that the row can be
        // clicked.
        waitFor("the messages") { list.findViewHolderForAdapterPosition(0) != null }
        assertEquals(1, list.adapter!!.itemCount)
        assertTrue(follow.texts().containsAll(listOf("สอบถามการต่อใบอนุญาตร้านอาหาร", "ดำเนินการเรียบร้อย")))
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val reply = next(follow, FollowContactDetail::class.java)
        assertEquals("ใช้สำเนาบัตรประชาชนและใบอนุญาตเดิม ติดต่อกองสาธารณสุขค่ะ", text(reply, R.id.reply))
    }

    @Test
    fun followNeedsALoginShowsUnansweredEmptyAndOffline() {
        val menu = Robolectric.buildActivity(MenuAllActivity::class.java).setup().get()
        menu.findViewById<View>(R.id.contactus_follow_menu).performClick()
        // Without a login, the menu sends the user to the login screen, and the follow screen
        // finishes itself.
        assertEquals(LoginActivity::class.java.name, shadowOf(menu).nextStartedActivity.component!!.className)
        assertTrue(Robolectric.buildActivity(FollowContactusActivity::class.java).setup().get().isFinishing)

        login("0899990000", "manee1234")
        var follow = Robolectric.buildActivity(FollowContactusActivity::class.java).setup().get()
        waitFor("the message") { "ขอเบอร์ติดต่อกองช่าง" in follow.texts() }
        follow.findViewById<RecyclerView>(R.id.recyclerview).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // This member's message has no reply yet, so the fixed no-reply text is shown.
        assertEquals("ยังไม่มีการตอบกลับจากเจ้าหน้าที่", text(next(follow, FollowContactDetail::class.java), R.id.reply))

        User(follow).clearUserData()
        login("admin", "admin1234")
        follow = Robolectric.buildActivity(FollowContactusActivity::class.java).setup().get()
        // The admin account has no messages, so the status panel shows instead of the list.
        waitFor("the empty list") { follow.findViewById<View>(R.id.show_status).isShown }
        assertEquals("ไม่พบข้อมูล", text(follow, R.id.text_status))

        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        val network = cm.activeNetworkInfo
        // A null active network puts the screen offline; the saved info is put back before retry
        // is tapped.
        shadowOf(cm).setActiveNetworkInfo(null)
        follow = Robolectric.buildActivity(FollowContactusActivity::class.java).setup().get()
        assertEquals(follow.getString(R.string.no_internet), text(follow, R.id.text_status))
        shadowOf(cm).setActiveNetworkInfo(network)
        follow.findViewById<View>(R.id.retry).performClick()
        waitFor("the empty list after retry") { text(follow, R.id.text_status) == "ไม่พบข้อมูล" }
    }

    @Test
    fun contactTheCityFromTheMenuShowsTheOfficeCard() {
        val menu = Robolectric.buildActivity(MenuAllActivity::class.java).setup().get()
        menu.findViewById<View>(R.id.contact_dev).performClick()
        val city = next(menu, ContactCityActivity::class.java)
        waitFor("the card") { city.findViewById<View>(R.id.siteName).isShown }
        // Unlike the contact-us card, the city card also shows the address.
        assertTrue(city.texts().containsAll(listOf("เทศบาลเมืองตัวอย่าง", "99 ถนนอภิบาลบัญชา ตำบลในเมือง อำเภอเมือง จังหวัดนครพนม 48000",
            "042-511-000 โทรสาร 042-511-001", "saraban@municipality.example")))
        assertTrue(city.findViewById<View>(R.id.mapDesign).isShown)

        // Contact us opened while the office card gets no answer shows the form without it.
        server.noAnswer()
        val contact = Robolectric.buildActivity(ContactusOtpActivity::class.java).setup().get()
        awaitBackgroundCalls()
        // The failed card request finishes, and its posted callbacks run, before visibility is
        // checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(contact.findViewById<View>(R.id.siteName).isShown)
    }

    @Test
    fun officeMapFromTheDrawerShowsTheOfficeItsPhotoAndInfo() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_map_contact, 0)
        val office = next(main, MapsContactActivity::class.java)
        val marker = map(office, R.id.map).markers.single()
        assertEquals("สำนักงานเทศบาลเมืองตัวอย่าง", marker.title)
        assertEquals(17.4108, marker.position.latitude, 1e-6)
        assertEquals(104.7786, marker.position.longitude, 1e-6)
        assertTrue(office.findViewById<View>(R.id.show_map).isShown)
        // The progress bar is hidden once the office has loaded.
        assertFalse(office.findViewById<View>(R.id.progressBar).isShown)

        office.findViewById<View>(R.id.map_image).performClick()
        val full = shadowOf(office).nextStartedActivity
        assertEquals(FullscreenInternalActivity::class.java.name, full.component!!.className)
        // The images extra holds the office photo's full URL, built on the server's base URL.
        assertTrue(full.getStringExtra("images")!!.contains(server.server.baseUrl() + "files/site-office.png"))
        // The fullscreen viewer counts a single image.
        assertTrue("1 / 1" in Robolectric.buildActivity(FullscreenInternalActivity::class.java, full).setup().get().texts())

        tapInfoWindow(office, "สำนักงานเทศบาลเมืองตัวอย่าง")
        next(office, InfoActivity::class.java)

        // Opened while the office gets no answer, the map stays without a marker.
        server.noAnswer()
        val empty = Robolectric.buildActivity(MapsContactActivity::class.java).setup().get()
        awaitBackgroundCalls()
        shadowOf(Looper.getMainLooper()).idle()
        var emptyMap: GoogleMap? = null
        (empty.supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync { emptyMap = it }
        waitFor("the map") { emptyMap != null }
        // The map is still created but gets no marker, and the progress bar is hidden in this case
        // too.
        assertTrue(emptyMap!!.markers.isEmpty())
        assertFalse(empty.findViewById<View>(R.id.progressBar).isShown)
    }
}
