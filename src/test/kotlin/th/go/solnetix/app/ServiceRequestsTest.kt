/*
 * Drives the service-centre map, the service request form and the request-following screens end to
 * end, each test starting from a logged-in or fresh state against the server rule. Screens are
 * built with Robolectric, and each next screen is built from the intent the previous one started,
 * so every step passes along its real extras. Asynchronous loads are awaited with waitFor on what
 * the screen shows. Results are then checked against the server itself through direct HttpService
 * calls. Switching the rule between answer, noAnswer and answerWithPages decides how the next
 * calls fail or succeed.
 */
package th.go.solnetix.app

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.darsh.multipleimageselect.activities.AlbumSelectActivity
import com.darsh.multipleimageselect.models.Image
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.gson.JsonParser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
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
import th.go.solnetix.app.follow.FollowServiceFormActivity
import th.go.solnetix.app.follow.ServiceFormDetailActivity
import th.go.solnetix.app.library.result.MapsResultActivity
import th.go.solnetix.app.library.service.HttpService
import th.go.solnetix.app.library.utils.User
import th.go.solnetix.app.service.SeasonDetailActivity
import th.go.solnetix.app.service.ServiceCenterActivity
import th.go.solnetix.app.service.ServiceFormActivity
import th.go.solnetix.app.travel.DetailActivityTravel
import java.io.File

/** Service centres on the map, the service request form, and following and updating requests. */
@RunWith(RobolectricTestRunner::class)
class ServiceRequestsTest {
    @get:Rule
    val server = StandInServerRule()

    /** Spinners report a selection once laid out, as on a device, not at once from setSelection. */
    @Before
    fun deviceSpinners() {
        // Set before each test builds a screen, so every spinner in the test reports selections
        // only after layout and a main-looper idle; that is why the tests idle the looper after
        // setSelection.
        System.setProperty("robolectric.useRealSpinnerSelection", "true")
    }

    @After
    fun defaultSpinners() {
        // Cleared afterwards so the switch does not leak into tests in other classes that share
        // the JVM.
        System.clearProperty("robolectric.useRealSpinnerSelection")
    }

    /**
     * Pops the intent the screen started, checks it targets the expected class, then builds that
     * class with the very same intent and runs it through setup, so the new screen sees exactly
     * the extras the app put there.
     */
    private fun <T : Activity> next(from: Activity, cls: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(cls.name, intent.component!!.className)
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    /**
     * A list with no adapter yet counts as empty, so waitFor conditions on this stay false instead
     * of throwing while data is still loading.
     */
    private fun count(a: Activity, id: Int) = a.findViewById<RecyclerView>(id).adapter?.itemCount ?: 0

    private fun tap(rv: RecyclerView, i: Int) {
        // Rows are bound only after the adapter is filled and laid out, so the view holder is
        // awaited before use.
        waitFor("row $i") { rv.findViewHolderForAdapterPosition(i) != null }
        // The click goes to the inner R.id.list view rather than the row itself, since that is the
        // view carrying the click listener in these rows.
        rv.findViewHolderForAdapterPosition(i)!!.itemView.findViewById<View>(R.id.list).performClick()
    }

    /**
     * Calls the server function directly and parses its reply, so tests can read what the app
     * stored without going through any screen.
     */
    private fun api(fn: String, json: String) = JsonParser.parseString(HttpService(fn, json).execute())

    private fun dialog(message: String): AlertDialog {
        // Waits until the newest dialog is a showing AlertDialog whose view tree contains the
        // message. A dialog that is showing but has other text, such as a progress dialog, keeps
        // the wait going.
        waitFor("the dialog '$message'") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true &&
                visibleTexts(ShadowDialog.getLatestDialog().window!!.decorView).contains(message) }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    // ---------------------------------------------------------------- service centres

    private fun centreFromMenu(): ServiceCenterActivity {
        val menu = Robolectric.buildActivity(MenuAllActivity::class.java).setup().get()
        menu.findViewById<View>(R.id.service_unit_menu).performClick()
        return next(menu, ServiceCenterActivity::class.java)
    }

    private fun mapOf(centre: ServiceCenterActivity): GoogleMap {
        var map: GoogleMap? = null
        (centre.supportFragmentManager.findFragmentById(R.id.fragment_map) as SupportMapFragment).getMapAsync { map = it }
        waitFor("the map") { map != null }
        return map!!
    }

    private fun titles(map: GoogleMap) = map.markers.map { it.title }

    /** Taps a marker's row on the stand-in map, which stands for its info window. */
    private fun tapMarker(centre: ServiceCenterActivity, title: String) {
        // Collects every TextView under the map fragment depth-first. Each info-window row is a
        // TextView, so this yields the rows in layout order.
        fun rows(v: View): List<TextView> = when (v) {
            is TextView -> listOf(v)
            is ViewGroup -> (0 until v.childCount).flatMap { rows(v.getChildAt(it)) }
            else -> emptyList()
        }
        // Matches by prefix because a row may carry more text after the place title; the first
        // matching row is clicked.
        rows(centre.supportFragmentManager.findFragmentById(R.id.fragment_map)!!.requireView())
            .first { it.text.startsWith(title) }.performClick()
    }

    @Test
    fun serviceCentresShowCategoriesTheirMarkersAndAPlaceDetail() {
        val centre = centreFromMenu()
        val map = mapOf(centre)
        // With no category chosen, every place is a marker (3) and the category list has 4 rows.
        waitFor("every place and the categories") { map.markers.size == 3 && count(centre, R.id.rv_pin_map) == 4 }
        assertTrue(centre.texts().containsAll(listOf("หน่วยงานราชการ", "สถานพยาบาล", "สถานที่ท่องเที่ยว", "ตลาดสด")))
        // The view-all link is hidden while nothing is filtered.
        assertFalse(centre.findViewById<View>(R.id.text_view_all).isShown)

        // Row 1 is the category holding exactly one place, so the markers shrink to that place and
        // the view-all link appears.
        tap(centre.findViewById(R.id.rv_pin_map), 1)
        waitFor("the places of the category") { titles(map) == listOf("ศูนย์บริการสาธารณสุขเทศบาล") }
        assertTrue(centre.findViewById<View>(R.id.text_view_all).isShown)

        tapMarker(centre, "ศูนย์บริการสาธารณสุขเทศบาล")
        val place = next(centre, SeasonDetailActivity::class.java)
        assertEquals("ศูนย์บริการสาธารณสุขเทศบาล", text(place, R.id.text_name))
        assertEquals("ตรวจรักษาโรคทั่วไป ฉีดวัคซีน", text(place, R.id.desc))
        assertEquals("ถนนนิตโยธิน", text(place, R.id.text_address))
        place.findViewById<View>(R.id.img_direction).performClick()
        // The direction button opens a maps URL with the place's latitude and longitude as the
        // destination.
        assertEquals("http://maps.google.com/maps?daddr=17.4062,104.7773", shadowOf(place).nextStartedActivity.data.toString())

        // View all clears the filter, so the markers return to all three and the link hides again.
        centre.findViewById<View>(R.id.text_view_all).performClick()
        waitFor("every place again") { map.markers.size == 3 }
        assertFalse(centre.findViewById<View>(R.id.text_view_all).isShown)
    }

    @Test
    fun serviceCentresSayNotFoundOpenTravelPlacesAndAskForThePolicyOnce() {
        var centre = centreFromMenu()
        val map = mapOf(centre)
        waitFor("the categories") { map.markers.size == 3 && count(centre, R.id.rv_pin_map) == 4 }
        assertFalse(centre.findViewById<View>(R.id.policyView).isShown)
        // Row 3 is a category with no places: the app shows the not-found dialog and leaves the
        // filter off, so view-all stays hidden.
        tap(centre.findViewById(R.id.rv_pin_map), 3)
        dialog("ไม่พบข้อมูล")
        assertFalse(centre.findViewById<View>(R.id.text_view_all).isShown)

        // A marker for a travel place opens the travel detail with that place's id and the fn_name
        // that detail screen loads by.
        tapMarker(centre, "ลานพญาศรีสัตตนาคราช")
        val travel = shadowOf(centre).nextStartedActivity
        assertEquals(DetailActivityTravel::class.java.name, travel.component!!.className)
        assertEquals(3, travel.getIntExtra("id", 0))
        assertEquals("travelDetail", travel.getStringExtra("fn_name"))

        loginAs("0899990000", "manee1234")
        // A policy question that gets no answer, or on the menu a page that is not JSON, changes nothing.
        server.noAnswer()
        // The screen is built and dropped while the policy call goes unanswered. Background work
        // is awaited and the main looper idled so its callbacks finish before the server mode
        // changes.
        Robolectric.buildActivity(ServiceCenterActivity::class.java).setup()
        awaitBackgroundCalls()
        shadowOf(Looper.getMainLooper()).idle()
        server.answerWithPages()
        // Same again for the menu with a non-JSON page, so neither failure can count as the policy
        // having been answered.
        Robolectric.buildActivity(MenuAllActivity::class.java).setup()
        awaitBackgroundCalls()
        shadowOf(Looper.getMainLooper()).idle()
        server.answer()
        // Only with a real answer does the banner appear for this user.
        centre = Robolectric.buildActivity(ServiceCenterActivity::class.java).setup().get()
        waitFor("the policy banner") { centre.findViewById<View>(R.id.policyView).isShown }
        centre.findViewById<View>(R.id.poilcyText).performClick()
        // The policy text opens the info screen on the privacy-policy content.
        assertEquals("contentPrivacyPolicy", next(centre, InfoActivity::class.java).intent.getStringExtra("menu"))
        centre.findViewById<View>(R.id.poilcyBtn).performClick()
        waitFor("the banner to go") { !centre.findViewById<View>(R.id.policyView).isShown }
        // Accepting is checked on the server by asking it directly for uid 4.
        assertEquals("success", api("getAcceptPrivacyPolicy", "{\"uid\":\"4\"}").asJsonObject["status"].asString)
    }

    // ---------------------------------------------------------------- the request form

    /** Picks one image in the gallery picker the screen starts, as the picker hands it back. */
    private fun pickImage(screen: Activity, name: String) {
        // The picked file name ends in .jpg. The mapping is registered so the screen can resolve
        // that extension to a MIME type, which the default Robolectric map would not.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("jpg", "image/jpeg")
        val started = shadowOf(screen).nextStartedActivityForResult
        assertEquals(AlbumSelectActivity::class.java.name, started.intent.component!!.className)
        // The picker is asked for at most 5 images.
        assertEquals(5, started.intent.getIntExtra("limit", 0))
        // A real three-byte file is written so the screen has something to read and upload.
        val file = File(screen.cacheDir, name).apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val images = arrayListOf(Image(1, name, file.path, true))
        // Hands back one image the way the picker returns it, as a parcelable list under "images".
        shadowOf(screen).receiveResult(started.intent, Activity.RESULT_OK, Intent().putParcelableArrayListExtra("images", images))
    }

    /**
     * The uid filter picks whose requests come back; an empty uid is used later to count every
     * stored request.
     */
    private fun forms(uid: String) = api("serviceFormList", "{\"uid\":\"$uid\"}").asJsonArray

    private fun form(cid: String? = null): ServiceFormActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), ServiceFormActivity::class.java)
        // Without a cid the form leaves its category unselected; with one it preselects the
        // matching category.
        if (cid != null) intent.putExtra("cid", cid)
        val form = Robolectric.buildActivity(ServiceFormActivity::class.java, intent).setup().get()
        // The form is usable only once its three categories have loaded into the spinner.
        waitFor("the categories") { form.findViewById<Spinner>(R.id.spinner).adapter?.count == 3 }
        return form
    }

    @Test
    fun serviceFormSendsTheRequestWithItsImage() {
        loginAs("0812345678", "user1234")
        val form = form()
        form.findViewById<Spinner>(R.id.spinner).setSelection(1)
        // Idling delivers the selection to the form's listener, because real spinner selection is
        // switched on.
        shadowOf(form.mainLooper).idle()
        form.findViewById<EditText>(R.id.text_detail).setText("กิ่งมะม่วงพาดสายไฟ")
        form.findViewById<EditText>(R.id.text_user).setText("สมชาย ใจดี")
        form.findViewById<EditText>(R.id.text_tel).setText("0812345678")
        form.findViewById<View>(R.id.choose_img).performClick()
        pickImage(form, "branch 1.jpg")
        assertTrue(form.findViewById<View>(R.id.show_img).isShown)
        form.findViewById<View>(R.id.choose_location).performClick()
        val pick = shadowOf(form).nextStartedActivityForResult
        assertEquals(MapsResultActivity::class.java.name, pick.intent.component!!.className)
        // Coordinates come back as strings, and the form shows them joined as "16.9, 104.7".
        shadowOf(form).receiveResult(pick.intent, Activity.RESULT_OK, Intent().putExtra("latitude", "16.9").putExtra("longitude", "104.7"))
        assertEquals("16.9, 104.7", form.findViewById<TextView>(R.id.latlon).text.toString())

        // A send that gets no answer closes its dialog and says so; the next one goes through.
        server.noAnswer()
        form.findViewById<View>(R.id.next_btn).performClick()
        waitFor("the failure") { ShadowToast.getTextOfLatestToast() == "ส่งข้อมูลไม่สำเร็จ กรุณาลองใหม่อีกครั้ง" }
        // The progress dialog of the failed send is closed, so the form is ready for the next
        // attempt.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        server.answer()
        form.findViewById<View>(R.id.next_btn).performClick()
        dialog("ส่งเรื่องไปยังเจ้าหน้าที่ของเทศบาลเรียบร้อยแล้ว กรุณารอการติดต่อกลับจากเจ้าหน้าที่")
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(form.mainLooper).idle()
        // Confirming success sends the user to the main screen and finishes the form.
        assertEquals(MainActivity::class.java.name, shadowOf(form).nextStartedActivity.component!!.className)
        assertTrue(form.isFinishing)

        // Row 0 for uid 1 is the request just sent.
        val sent = forms("1")[0].asJsonObject
        // Spinner index 1 stored as cid "2" with that category's name as the subject. The key
        // "longtitude" is the one the server reply uses.
        assertEquals(listOf("2", "ขอตัดกิ่งไม้", "กิ่งมะม่วงพาดสายไฟ", "สมชาย ใจดี", "0812345678", "16.9", "104.7"),
            listOf("cid", "subject", "description", "fullname", "phone", "latitude", "longtitude").map { sent[it].asString })
        val images = api("informImage", "{\"upload_key\":\"" + sent["uploadKey"].asString + "\"}").asJsonArray
        // The one picked image is stored under the request's upload key with attachment type "i".
        assertEquals(listOf("i"), images.map { it.asJsonObject["attact_type"].asString })
    }

    @Test
    fun serviceFormNeedsDetailNameAndPhoneAndPreselectsTheGivenCategory() {
        val form = form()
        // Submitting empty flags all three required fields at once.
        form.findViewById<View>(R.id.next_btn).performClick()
        for (id in listOf(R.id.text_detail, R.id.text_user, R.id.text_tel)) {
            assertEquals(form.getString(R.string.error_field_required), form.findViewById<EditText>(id).error.toString())
        }
        shadowOf(form.mainLooper).idle()
        // Two rows in total means the refused form stored nothing.
        assertEquals(2, forms("").size())

        // cid "3" preselects the third category.
        assertEquals("ขอใช้รถบรรทุกน้ำ", form("3").findViewById<Spinner>(R.id.spinner).selectedItem)
        // A selection reported without its item view (as after a restore) is taken too.
        val spinner = form.findViewById<Spinner>(R.id.spinner)
        // Passing a null view mirrors a selection reported after a restore; the listener must cope
        // with it.
        spinner.onItemSelectedListener!!.onItemSelected(spinner, null, 1, 1)
    }

    // ---------------------------------------------------------------- following requests

    private fun follow(admin: Boolean): FollowServiceFormActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), FollowServiceFormActivity::class.java)
        // The admin_menu extra switches the list from the user's own requests to everyone's.
        if (admin) intent.putExtra("admin_menu", "admin_menu")
        return Robolectric.buildActivity(FollowServiceFormActivity::class.java, intent).setup().get()
    }

    @Test
    fun adminFollowsRequestsAndUpdatesOneWithImageAndNotice() {
        loginAs("admin", "admin1234")
        val menu = Robolectric.buildActivity(MenuAllActivity::class.java).setup().get()
        menu.findViewById<View>(R.id.follow_service_form_menu).performClick()
        val list = next(menu, FollowServiceFormActivity::class.java)
        // The admin sees both stored requests.
        waitFor("every request") { count(list, R.id.recyclerview) == 2 }
        assertTrue(list.texts().containsAll(listOf("ขอรับถังขยะ", "กำลังดำเนินการ", "ขอตัดกิ่งไม้", "รอรับเรื่อง")))

        tap(list.findViewById(R.id.recyclerview), 0)
        val detail = next(list, ServiceFormDetailActivity::class.java)
        // Row 0 opens request id "1", passed as a string extra.
        assertEquals("1", detail.intent.getStringExtra("id"))
        val status = detail.findViewById<Spinner>(R.id.spinnerStatus)
        // Request text, the three status choices and the one image load separately, so all three
        // are awaited together.
        waitFor("the request, its status and image") { text(detail, R.id.subject) == "ขอรับถังขยะ" &&
                status.adapter?.count == 3 && count(detail, R.id.recycler_image2) == 1 }
        assertEquals(listOf("สมชาย ใจดี", "0812345678", "ขอถังขยะเพิ่ม 1 ใบ สำหรับบ้านเลขที่ 12"),
            listOf(R.id.fullname, R.id.phone, R.id.detail).map { text(detail, it) })
        // Idling lets the spinner report the request's current status selection.
        shadowOf(detail.mainLooper).idle()
        assertEquals("กำลังดำเนินการ", status.selectedItem)

        status.setSelection(2)
        shadowOf(detail.mainLooper).idle()
        detail.findViewById<View>(R.id.switch_button).performClick()
        detail.findViewById<View>(R.id.choose_img).performClick()
        pickImage(detail, "done 1.jpg")
        // An update that gets no answer says so and keeps the screen.
        server.noAnswer()
        // A failed update shows the failure toast and leaves the detail screen open for a retry.
        detail.findViewById<View>(R.id.btn_update).performClick()
        waitFor("the failure") { ShadowToast.getTextOfLatestToast() == "ส่งข้อมูลไม่สำเร็จ กรุณาลองใหม่อีกครั้ง" }
        assertFalse(detail.isFinishing)
        server.answer()
        detail.findViewById<View>(R.id.btn_update).performClick()
        dialog("บันทึกสถานะเรียบร้อยแล้ว").getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(detail.mainLooper).idle()
        // Success returns RESULT_OK so the list can refresh, then the screen finishes.
        assertEquals(Activity.RESULT_OK, shadowOf(detail).resultCode)
        assertTrue(detail.isFinishing)

        val row = api("serviceFormList", "{\"id\":1}").asJsonArray[0].asJsonObject
        // Spinner index 2 is stored as status 3.
        assertEquals("3", row["status_int"].asString)
        // The requester (uid 1) gets a notice naming the request as done.
        val notices = api("noticeList", "{\"uid\":\"1\"}").asJsonArray.map { it.asJsonObject["subject"].asString }
        assertTrue(notices.toString(), notices.contains("คำร้อง \"ขอรับถังขยะ\" ดำเนินการเรียบร้อย"))
        // The reply image may finish uploading after the dialog, so the server is polled until an
        // "i_reply" attachment appears under the request's upload key.
        waitFor("the reply image") {
            api("informImage", "{\"upload_key\":\"service_form-1\"}").asJsonArray.any { it.asJsonObject["attact_type"].asString == "i_reply" }
        }
    }

    @Test
    fun followListsOnlyOwnRequestsWithoutTheAdminMenu() {
        loginAs("0812345678", "user1234")
        // Opened offline, the list loads on retry.
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        // The real network state is kept so it can be restored after faking offline.
        val network = cm.activeNetworkInfo
        // With no active network the list shows retry instead of loading.
        shadowOf(cm).setActiveNetworkInfo(null)
        var list = follow(admin = false)
        assertTrue(list.findViewById<View>(R.id.retry).isShown)
        shadowOf(cm).setActiveNetworkInfo(network)
        list.findViewById<View>(R.id.retry).performClick()
        // A normal user sees only the one request of their own.
        waitFor("the user's own request after the retry") { count(list, R.id.recyclerview) == 1 }

        list = follow(admin = false)
        waitFor("the user's own request") { count(list, R.id.recyclerview) == 1 }
        assertTrue(list.texts().contains("ขอรับถังขยะ"))

        // The previous user's data is cleared before switching accounts so nothing carries over.
        User(RuntimeEnvironment.getApplication()).clearUserData()
        loginAs("superadmin", "super1234")
        list = follow(admin = false)
        // Without the admin extra, superadmin has no requests of its own and sees not-found.
        waitFor("not found") { list.findViewById<View>(R.id.show_status).isShown }
        assertEquals("ไม่พบข้อมูล", text(list, R.id.text_status))
        list = follow(admin = true)
        // With the extra, the same account sees every request.
        waitFor("every request") { count(list, R.id.recyclerview) == 2 }
    }
}
