package th.go.solnetix.app

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.EditText
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.darsh.multipleimageselect.activities.AlbumSelectActivity
import com.darsh.multipleimageselect.models.Image
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.gson.JsonParser
import kotlin.concurrent.thread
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
import th.go.solnetix.app.ceo.MapDetailActivity
import th.go.solnetix.app.emergency.EmergencyDetailActivity
import th.go.solnetix.app.follow.FollowActivity
import th.go.solnetix.app.library.adapter.AttachImageAdapter
import th.go.solnetix.app.library.result.MapsResultActivity
import th.go.solnetix.app.library.service.HttpService
import th.go.solnetix.app.library.utils.User
import th.go.solnetix.app.map.MapsActivity
import th.go.solnetix.app.safety.SafetyActivity
import th.go.solnetix.app.safety.SafetyListActivity
import java.io.File
import java.time.Duration
import java.util.concurrent.CountDownLatch

/** Reports to the city: categories, the form and its map pickers, following them, their detail and admin update. */
@RunWith(RobolectricTestRunner::class)
class ReportsTest {
    /**
     * The tests call noAnswer and answer on this rule around sends that should fail.
     * whileTheServerWaits also reaches into its server field by reflection.
     */
    @get:Rule
    val server = StandInServerRule()

    /**
     * This is a getter rather than a stored value, so each use reads the application Robolectric
     * set up for the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Takes the intent that from started and asserts by class name that it targets cls. It then
     * builds that activity with the same intent so the extras reach it, and setup runs it up to
     * resumed.
     */
    private fun <T : Activity> next(from: Activity, cls: Class<T>): T {
        // If nothing was started, the intent is null and the next line throws, which fails the
        // test.
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(cls.name, intent.component!!.className)
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    /**
     * Works for any TextView, EditText included, and returns a plain string so it can be compared
     * with assertEquals.
     */
    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /**
     * Sets text with no key or focus events. Checks the form runs when a field loses focus do not
     * fire from this alone, which is why leaveEmail moves focus separately.
     */
    private fun type(a: Activity, id: Int, value: String) = a.findViewById<EditText>(id).setText(value)

    /** Lets the screen lay out, so lists and spinners show their rows and spinners report picks. */
    private fun frames() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

    /**
     * Without the idle after setSelection, the screen would not yet have reacted to the pick when
     * the test goes on.
     */
    private fun pick(a: Activity, spinner: Int, position: Int) {
        a.findViewById<Spinner>(spinner).setSelection(position)
        frames()
    }

    private fun row(list: RecyclerView, position: Int): View {
        // Each check first scrolls to the position and idles, because a RecyclerView binds holders
        // only for rows that are laid out. For example, row(grid, 3) makes the fourth category
        // bound before its texts are read.
        waitFor("row $position") { list.scrollToPosition(position); frames(); list.findViewHolderForAdapterPosition(position) != null }
        // This repeats the lookup that just succeeded, so the !! holds as long as the list does
        // not change in between.
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** The stand-in server's answer to [fn] with the JSON [body], asked as the app asks. */
    private fun ask(fn: String, body: String) = JsonParser.parseString(HttpService(fn, body).execute())

    /**
     * Every report the server lists for uid, each as a JSON object. uid is placed into the JSON
     * text as it is, so it has to be a plain id such as "1".
     */
    private fun informs(uid: String) = ask("informList", "{\"uid\":\"$uid\"}").asJsonArray.map { it.asJsonObject }

    /**
     * Keeps only the attact_type of each attachment under an upload key. Tests therefore compare
     * kinds such as "i", "i_reply" and "i_after" rather than files.
     */
    private fun attachments(uploadKey: String) =
        ask("informImage", "{\"upload_key\":\"$uploadKey\"}").asJsonArray.map { it.asJsonObject["attact_type"].asString }

    private fun latestAlert(message: String): AlertDialog {
        // Both parts must hold: the newest dialog is a showing AlertDialog, and some visible text
        // in its window starts with message. An older dialog, or a longer message passed only by
        // its start, is handled this way.
        waitFor("the dialog '$message'") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true &&
                visibleTexts(ShadowDialog.getLatestDialog().window!!.decorView).any { it.startsWith(message) } }
        // Read again after the wait, because the condition's result is not kept.
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    /** A photo on the device. */
    private fun photo(name: String): File {
        // Maps the jpg extension to image/jpeg, so MimeTypeMap lookups in the app resolve these
        // files as images.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("jpg", "image/jpeg")
        // The file sits in the app cache with a few fixed bytes. The pickers only pass on its name
        // and path.
        return File(app.cacheDir, name).apply { writeBytes(byteArrayOf(-1, -40, -1, -32, 1, 2, 3)) }
    }

    /** The user picks [files] in the gallery picker that [a] opened. */
    private fun choosePhotos(a: Activity, vararg files: File) {
        // Takes the pending startActivityForResult call. The result is later delivered with this
        // same intent, which is how the shadow finds the request code.
        val request = shadowOf(a).nextStartedActivityForResult
        assertEquals(AlbumSelectActivity::class.java.name, request.intent.component!!.className)
        // The screen asks the gallery for at most five photos.
        assertEquals(5, request.intent.getIntExtra("limit", 0))
        // Each file becomes an Image with id 0 and its selected flag set, carrying the file's name
        // and path.
        val images = ArrayList(files.map { Image(0, it.name, it.path, true) })
        // The list goes back under the images extra with RESULT_OK, and the idle after it lets the
        // screen show the new rows.
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, Intent().putParcelableArrayListExtra("images", images))
        frames()
    }

    /**
     * Grants fine location and sets a last known GPS fix. Screens that ask the LocationManager for
     * the device's place then get these coordinates, for example 17.4105, 104.7801.
     */
    private fun deviceAt(latitude: Double, longitude: Double) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val location = Location(LocationManager.GPS_PROVIDER).apply { this.latitude = latitude; this.longitude = longitude }
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location)
    }

    /** Runs the map picker that [caller] opened: it waits for the centre and taps send; the caller gets the result. */
    private fun pickOnTheMap(caller: Activity) {
        val request = shadowOf(caller).nextStartedActivityForResult
        assertEquals(MapsResultActivity::class.java.name, request.intent.component!!.className)
        // The picker is built with the caller's own request intent, so it sees whatever extras the
        // caller sent.
        val picker = Robolectric.buildActivity(MapsResultActivity::class.java, request.intent).setup().get()
        // Waits until the location label is filled and no longer shows the placeholder text the
        // picker starts with.
        waitFor("the map centre") { text(picker, R.id.location).isNotEmpty() && text(picker, R.id.location) != "เลือกตำแหน่ง" }
        picker.findViewById<View>(R.id.send).performClick()
        // send must finish the picker. Its resultCode and resultIntent are then handed to the
        // caller unchanged.
        assertTrue(picker.isFinishing)
        shadowOf(caller).receiveResult(request.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
    }

    private fun map(a: androidx.fragment.app.FragmentActivity): GoogleMap {
        // The map arrives in a callback rather than as a return value. The wait loops until the
        // callback has set this variable.
        var map: GoogleMap? = null
        (a.supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync { map = it }
        waitFor("the map") { map != null }
        return map!!
    }

    /** Runs [block] while the stand-in server holds every call it gets; they are answered after it. */
    private fun whileTheServerWaits(block: () -> Unit) {
        // Reads the private field api of the server object by reflection. The holder thread locks
        // that object, so any server code synchronized on it stalls for as long as the lock is
        // held.
        val api = server.server.javaClass.getDeclaredField("api").apply { isAccessible = true }.get(server.server)
        // held makes sure the holder thread owns the monitor before block starts. done keeps it
        // owned until block ends.
        val held = CountDownLatch(1)
        val done = CountDownLatch(1)
        val holder = thread { synchronized(api) { held.countDown(); done.await() } }
        held.await()
        try {
            block()
        } finally {
            done.countDown()
            holder.join()
        }
    }

    @Test
    fun categoriesOpenTheReportForm() {
        loginAs("0812345678", "user1234")
        val menu = Robolectric.buildActivity(MenuAllActivity::class.java).setup().get()
        menu.findViewById<View>(R.id.safety_menu).performClick()
        val list = next(menu, SafetyListActivity::class.java)
        val grid = list.findViewById<RecyclerView>(R.id.rv_inform)
        // Laying out row 3 binds the last of the four categories before the count and the texts
        // are read.
        row(grid, 3)
        assertEquals(4, grid.adapter!!.itemCount)
        assertTrue(list.texts().containsAll(listOf("ไฟฟ้าสาธารณะชำรุด", "ถนน/ทางเท้าชำรุด", "ขยะและสิ่งปฏิกูล", "น้ำประปาไม่ไหล")))
        assertFalse(list.findViewById<View>(R.id.policyView).isShown)

        row(grid, 1).performClick()
        val form = next(list, SafetyActivity::class.java)
        // Tapping row 1 opens the form with cid "2", the id of the second category.
        assertEquals("2", form.intent.getStringExtra("cid"))
        waitFor("the form's categories") { form.findViewById<Spinner>(R.id.spinner).adapter?.count == 4 }
        // One more idle after the adapter fills lets the spinner apply the selection that matches
        // cid.
        frames()
        assertEquals("ถนน/ทางเท้าชำรุด", form.findViewById<Spinner>(R.id.spinner).selectedItem)
    }

    @Test
    fun categoriesNeedALoginAndShowThePrivacyBannerUntilAccepted() {
        val menu = Robolectric.buildActivity(MenuAllActivity::class.java).setup().get()
        menu.findViewById<View>(R.id.safety_menu).performClick()
        // Without a login the menu does not open the list. The intent it starts carries the list's
        // name under redirect.
        assertEquals("SafetyListActivity", shadowOf(menu).nextStartedActivity.getStringExtra("redirect"))

        loginAs("0899990000", "manee1234")
        // A policy question that gets no answer changes nothing.
        server.noAnswer()
        // This list is built while the server is silent. Its background calls and main-looper work
        // are drained before the server answers again, so nothing from it reaches the next list.
        Robolectric.buildActivity(SafetyListActivity::class.java).setup()
        awaitBackgroundCalls()
        shadowOf(Looper.getMainLooper()).idle()
        server.answer()
        // The second list does get answers. For this member the banner shows until the policy is
        // accepted.
        var list = Robolectric.buildActivity(SafetyListActivity::class.java).setup().get()
        waitFor("the privacy banner") { list.findViewById<View>(R.id.policyView).isShown }
        list.findViewById<View>(R.id.poilcyText).performClick()
        assertEquals("contentPrivacyPolicy", next(list, InfoActivity::class.java).intent.getStringExtra("menu"))
        // Accepting is stored on the server: getAcceptPrivacyPolicy for uid 4 answers success
        // afterwards.
        list.findViewById<View>(R.id.poilcyBtn).performClick()
        waitFor("the banner to go") { !list.findViewById<View>(R.id.policyView).isShown }
        assertEquals("success", ask("getAcceptPrivacyPolicy", "{\"uid\":\"4\"}").asJsonObject["status"].asString)
    }

    @Test
    fun memberSendsAReportWithItsPlaceAndPhotos() {
        loginAs("0812345678", "user1234")
        // The map picker centres on this fix. It later shows on the form as "17.4105, 104.7801"
        // and is stored as separate latitude and longtitude values.
        deviceAt(17.4105, 104.7801)
        val form = Robolectric.buildActivity(SafetyActivity::class.java, Intent(app, SafetyActivity::class.java)
                .putExtra("cid", "2").putExtra("subject", "ถนน/ทางเท้าชำรุด").putExtra("img_icon", "")).setup().get()
        waitFor("the categories") { form.findViewById<Spinner>(R.id.spinner).adapter?.count == 4 }
        type(form, R.id.text_subject, "ฝาท่อระบายน้ำหาย")
        type(form, R.id.text_near, "หน้าตลาดสด")
        type(form, R.id.text_detail, "ฝาท่อหายไปสองฝา อันตรายมาก")

        form.findViewById<View>(R.id.choose_location).performClick()
        pickOnTheMap(form)
        // The form joins the pair with a comma and a space, while the picker's own label has no
        // space.
        assertEquals("17.4105, 104.7801", text(form, R.id.latlon))
        assertTrue(form.findViewById<View>(R.id.block_location).isShown)

        form.findViewById<View>(R.id.choose_img).performClick()
        choosePhotos(form, photo("drain 1.jpg"))
        // Registers an activity for ACTION_IMAGE_CAPTURE so the capture intent has a handler on
        // the test package manager.
        val camera = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera"; name = "Camera" } }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera)
        form.findViewById<View>(R.id.choose_camera).performClick()
        val capture = shadowOf(form).nextStartedActivityForResult
        // The form gives the camera a content Uri to write to, and the test checks that Uri's
        // authority.
        val output = capture.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("th.go.phatthalungcity.app.fileprovider", output.authority)
        // single() also asserts that the form created exactly one file in Pictures/SaftyKrabi. The
        // test writes into it what a camera would have saved.
        File(app.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES), "SaftyKrabi").listFiles()!!.single()
                .writeBytes(byteArrayOf(-1, -40, -1, -32, 4, 5, 6))
        // A capture into EXTRA_OUTPUT returns no data intent, so the form has to pick up the file
        // it prepared itself.
        shadowOf(form).receiveResult(capture.intent, Activity.RESULT_OK, null)
        frames()
        assertTrue(form.findViewById<View>(R.id.show_img).isShown)
        // Two rows: the gallery pick and the camera photo.
        assertEquals(2, form.findViewById<RecyclerView>(R.id.recycler_image).adapter!!.itemCount)

        // For a signed-in member, next_btn moves to step two with no password field. The contact
        // fields are filled from the member's profile.
        form.findViewById<View>(R.id.next_btn).performClick()
        assertFalse(form.findViewById<View>(R.id.text_subject).isShown)
        assertFalse(form.findViewById<View>(R.id.text_password).isShown)
        assertEquals(listOf("somchai@example.com", "สมชาย ใจดี", "0812345678"),
                listOf(R.id.text_email, R.id.text_user, R.id.text_tel).map { text(form, it) })
        // A send that gets no answer closes its dialog and says so; the next one goes through.
        server.noAnswer()
        form.findViewById<View>(R.id.btn_submit).performClick()
        waitFor("the failure") { ShadowToast.getTextOfLatestToast() == "ส่งข้อมูลไม่สำเร็จ กรุณาลองใหม่อีกครั้ง" }
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        server.answer()
        form.findViewById<View>(R.id.btn_submit).performClick()
        latestAlert("ส่งข้อมูลเรียบร้อยแล้ว กรุณารอเจ้าหน้าที่ติดต่อกลับ").getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        frames()
        // Confirming the success dialog opens MainActivity and closes the form.
        assertEquals(MainActivity::class.java.name, shadowOf(form).nextStartedActivity.component!!.className)
        assertTrue(form.isFinishing)

        // The first entry listed for uid 1 is read as the report just sent.
        val sent = informs("1").first()
        // type_id comes from cid 2, and level_id and damage_id stay empty for this form. latitude
        // and longtitude, keys as the server spells them, are the picked place split at the comma.
        assertEquals(listOf("ฝาท่อระบายน้ำหาย", "หน้าตลาดสด", "ฝาท่อหายไปสองฝา อันตรายมาก", "2", "", "", "17.4105", "104.7801"),
                listOf("subject", "near_location", "description", "type_id", "level_id", "damage_id", "latitude", "longtitude")
                        .map { sent[it].asString })
        // Both photos are stored as kind i under the report's uploadKey.
        assertEquals(listOf("i", "i"), attachments(sent["uploadKey"].asString))
    }

    @Test
    fun aCameraPhotoOutlivesTheFormsRecreation() {
        loginAs("0812345678", "user1234")
        // The ActivityController from setup is passed rather than the activity, together with the
        // folder name the form writes camera photos into.
        val screen = Robolectric.buildActivity(SafetyActivity::class.java, Intent(app, SafetyActivity::class.java).putExtra("cid", "2")).setup()
        assertCameraPhotoOutlivesRecreation(screen, "SaftyKrabi")
    }

    @Test
    fun reportFormChecksItsFieldsAndLetsAGuestSignInOrSignUp() {
        // Each call builds a fresh guest form for category 1, so a scenario never inherits the
        // previous one's fields.
        val guestForm = { Robolectric.buildActivity(SafetyActivity::class.java, Intent(app, SafetyActivity::class.java).putExtra("cid", "1")).setup().get() }
        // A ready-made picker result. In this test the map picker is not run; only its result is
        // delivered.
        val place = Intent().putExtra("latitude", "17.4101").putExtra("longitude", "104.7799")
        // Fills step one with valid values and a place, then checks that step two asks a guest for
        // a password.
        fun stepOne(form: SafetyActivity) {
            waitFor("the categories") { form.findViewById<Spinner>(R.id.spinner).adapter?.count == 4 }
            type(form, R.id.text_subject, "ไฟกะพริบ")
            type(form, R.id.text_near, "ซอย 3")
            type(form, R.id.text_detail, "ไฟกะพริบทั้งคืน")
            form.findViewById<View>(R.id.choose_location).performClick()
            shadowOf(form).receiveResult(shadowOf(form).nextStartedActivityForResult.intent, Activity.RESULT_OK, place)
            form.findViewById<View>(R.id.next_btn).performClick()
            assertTrue(form.findViewById<View>(R.id.text_password).isShown)
        }
        // Focus moves into the email field and then away from it. That triggers the form's check
        // on leaving the email field, which setText alone does not.
        fun leaveEmail(form: SafetyActivity) {
            form.findViewById<View>(R.id.text_email).requestFocus()
            form.findViewById<View>(R.id.text_user).requestFocus()
        }

        var form = guestForm()
        // Pressing next on an empty form shows a toast for the missing place. It also marks each
        // of the three text fields as required and keeps the submit button hidden.
        form.findViewById<View>(R.id.next_btn).performClick()
        assertEquals("กรุณาเลือกพิกัด", ShadowToast.getTextOfLatestToast())
        val required = form.getString(R.string.error_field_required)
        assertEquals(listOf(required, required, required),
                listOf(R.id.text_subject, R.id.text_near, R.id.text_detail).map { form.findViewById<EditText>(it).error?.toString() })
        assertFalse(form.findViewById<View>(R.id.btn_submit).isShown)

        // a member signs in on the form
        stepOne(form)
        // A known phone number brings up the member notice and the forgot-password link. A wrong
        // password then shows pass_wrong, and the right one signs in on the form and fills the
        // name.
        type(form, R.id.text_email, "0812345678")
        leaveEmail(form)
        waitFor("the member notice") { form.findViewById<View>(R.id.text_input_member).isShown }
        assertTrue(form.findViewById<View>(R.id.forgot_password).isShown)
        type(form, R.id.text_password, "wrong12")
        leaveEmail(form)
        waitFor("the wrong password") { form.findViewById<View>(R.id.pass_wrong).isShown }
        type(form, R.id.text_password, "user1234")
        leaveEmail(form)
        waitFor("the sign-in") { text(form, R.id.text_input_member) == "(ยืนยันตัวตนเรียบร้อยแล้ว)" }
        // The sign-in persists in User, so it is cleared before the next scenario starts as a
        // guest.
        assertTrue(User(form).logInState)
        assertEquals("สมชาย ใจดี", text(form, R.id.text_user))
        form.findViewById<View>(R.id.btn_submit).performClick()
        latestAlert("ส่งข้อมูลเรียบร้อยแล้ว").getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        frames()
        assertEquals("ไฟกะพริบ", informs("1").first()["subject"].asString)
        User(form).clearUserData()

        // a new member sets a password
        form = guestForm()
        stepOne(form)
        // An unknown number brings up the new-member notice and a second password field.
        type(form, R.id.text_email, "0877776666")
        leaveEmail(form)
        waitFor("the new-member notice") { form.findViewById<View>(R.id.text_input_no_member).isShown }
        assertTrue(form.findViewById<View>(R.id.text_password_again).isShown)
        type(form, R.id.text_user, "ใจ ใหม่")
        type(form, R.id.text_tel, "0877776666")
        // abc12 is rejected with error_invalid_password while abc123 gets past that check. After
        // that, a confirmation that differs fails with error_password_not_match.
        type(form, R.id.text_password, "abc12")
        type(form, R.id.text_password_again, "abc12")
        form.findViewById<View>(R.id.btn_submit).performClick()
        assertEquals(form.getString(R.string.error_invalid_password), form.findViewById<EditText>(R.id.text_password).error?.toString())
        type(form, R.id.text_password, "abc123")
        type(form, R.id.text_password_again, "abc124")
        form.findViewById<View>(R.id.btn_submit).performClick()
        assertEquals(form.getString(R.string.error_password_not_match), form.findViewById<EditText>(R.id.text_password_again).error?.toString())
        type(form, R.id.text_password_again, "abc123")
        form.findViewById<View>(R.id.btn_submit).performClick()
        latestAlert("ส่งข้อมูลเรียบร้อยแล้ว")
        // Sending as a new member registers and signs in the account. User holds the typed name,
        // the report is filed under the new id, and the server accepts the new credentials.
        val user = User(form)
        assertTrue(user.logInState)
        assertEquals("ใจ ใหม่", user.userFullname)
        assertEquals("ไฟกะพริบ", informs(user.userId).single()["subject"].asString)
        assertEquals("success", ask("checkUserLogin", "{\"username\":\"0877776666\",\"password\":\"abc123\"}").asJsonObject["status"].asString)
    }

    @Test
    fun pickersReturnTheMapCentreAndCancelReturnsNothing() {
        deviceAt(17.4105, 104.7801)
        var picker = Robolectric.buildActivity(MapsResultActivity::class.java).setup().get()
        // MapsResultActivity starts at the device's fix, shown without a space after the comma.
        waitFor("the device's place") { text(picker, R.id.location) == "17.4105,104.7801" }
        picker.findViewById<View>(R.id.send).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)
        assertEquals(listOf("17.4105", "104.7801"), listOf("latitude", "longitude").map { shadowOf(picker).resultIntent.getStringExtra(it) })
        picker = Robolectric.buildActivity(MapsResultActivity::class.java).setup().get()
        // Cancel gives RESULT_CANCELED with a result intent that carries no extras.
        picker.findViewById<View>(R.id.cancel).performClick()
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).resultCode)
        assertNull(shadowOf(picker).resultIntent.extras)

        var maps = Robolectric.buildActivity(MapsActivity::class.java).setup().get()
        // MapsActivity starts at this fixed centre rather than at the device's fix, while still
        // turning on the my-location layer.
        waitFor("the map centre") { text(maps, R.id.location) == "7.166754,100.609072" }
        assertTrue(map(maps).isMyLocationEnabled)
        maps.findViewById<View>(R.id.send).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(maps).resultCode)
        assertEquals(listOf("7.166754", "100.609072"), listOf("latitude", "longitude").map { shadowOf(maps).resultIntent.getStringExtra(it) })
        maps = Robolectric.buildActivity(MapsActivity::class.java).setup().get()
        maps.findViewById<View>(R.id.cancel).performClick()
        assertEquals(Activity.RESULT_CANCELED, shadowOf(maps).resultCode)
        assertNull(shadowOf(maps).resultIntent.extras)
    }

    @Test
    fun followShowsTheMembersReportsAndOpensOne() {
        loginAs("0812345678", "user1234")
        val menu = Robolectric.buildActivity(MenuAllActivity::class.java).setup().get()
        menu.findViewById<View>(R.id.safety_follow_menu).performClick()
        val follow = next(menu, FollowActivity::class.java)
        val list = follow.findViewById<RecyclerView>(R.id.recyclerview)
        row(list, 1)
        assertEquals(2, list.adapter!!.itemCount)
        assertTrue(follow.texts().containsAll(listOf("ไฟถนนดับหน้าโรงเรียน", "ดำเนินการเรียบร้อย", "ถนนเป็นหลุมลึก", "กำลังดำเนินการ")))
        row(list, 1).performClick()
        val detail = next(follow, MapDetailActivity::class.java)
        assertEquals("2", detail.intent.getStringExtra("id"))
        waitFor("the report") { text(detail, R.id.subject) == "ถนนเป็นหลุมลึก" }
    }

    @Test
    fun followAllReportsForAdminsPagedEmptyAndOffline() {
        // Nine more reports for uid 4 push the admin list past one page. The first page holds ten
        // rows, and with the reports already on the server the total is twelve.
        for (i in 1..9) ask("informAdd", "{\"uid\":\"4\",\"subject\":\"เรื่องที่ $i\",\"type_id\":\"1\"}")
        loginAs("admin", "admin1234")
        val menu = Robolectric.buildActivity(MenuAllActivity::class.java).setup().get()
        menu.findViewById<View>(R.id.safety_admin_follow_menu).performClick()
        val follow = next(menu, FollowActivity::class.java)
        assertEquals("ตรวจสอบเรื่องร้องเรียน", text(follow, R.id.title_follow))
        val list = follow.findViewById<RecyclerView>(R.id.recyclerview)
        row(list, 0)
        waitFor("the first page") { list.adapter!!.itemCount == 10 }
        // Scrolling far past the end makes the list load its next page.
        list.scrollBy(0, 100_000)
        waitFor("the second page") { list.adapter!!.itemCount == 12 }
        row(list, 11)
        // The last row is a report that was on the server before the nine added here.
        assertTrue("ขยะไม่ได้เก็บหลายวัน" in follow.texts())

        User(menu).clearUserData()
        loginAs("superadmin", "super1234")
        // Built with no extras, this list shows the signed-in superadmin's own reports. There are
        // none, so the empty status appears.
        val own = Robolectric.buildActivity(FollowActivity::class.java).setup().get()
        waitFor("the empty list") { own.findViewById<View>(R.id.show_status).isShown }
        assertEquals("ไม่พบข้อมูล", text(own, R.id.text_status))

        val cm = app.getSystemService(ConnectivityManager::class.java)
        val network = cm.activeNetworkInfo
        // With no active network, the list shows no_internet. Restoring the saved network and
        // tapping retry loads again and reaches the same empty state.
        shadowOf(cm).setActiveNetworkInfo(null)
        val offline = Robolectric.buildActivity(FollowActivity::class.java).setup().get()
        assertEquals(offline.getString(R.string.no_internet), text(offline, R.id.text_status))
        shadowOf(cm).setActiveNetworkInfo(network)
        offline.findViewById<View>(R.id.retry).performClick()
        waitFor("the list after retry") { text(offline, R.id.text_status) == "ไม่พบข้อมูล" }
    }

    @Test
    fun reportDetailShowsTheReportItsPlaceAndPhotos() {
        loginAs("0812345678", "user1234")
        val detail = Robolectric.buildActivity(MapDetailActivity::class.java,
                Intent(app, MapDetailActivity::class.java).putExtra("id", "1")).setup().get()
        waitFor("the report") { text(detail, R.id.subject) == "ไฟถนนดับหน้าโรงเรียน" }
        assertEquals(listOf("สมชาย ใจดี", "หน้าโรงเรียนเทศบาล 1", "0812345678", "ไฟฟ้าสาธารณะชำรุด", "ดำเนินการเรียบร้อย", "เปลี่ยนหลอดไฟเรียบร้อยแล้ว"),
                listOf(R.id.name, R.id.place, R.id.tel, R.id.type_text, R.id.status, R.id.reply_text).map { text(detail, it) })
        val marker = map(detail).markers.single()
        assertEquals(17.4089, marker.position.latitude, 1e-6)
        assertEquals(104.7792, marker.position.longitude, 1e-6)
        waitFor("the photos") { detail.findViewById<View>(R.id.showPic2).isShown }
        for (strip in listOf(R.id.recycler_image2, R.id.recycler_reply_show, R.id.recycler_after_show)) {
            assertTrue(detail.findViewById<View>(strip).isShown)
            assertEquals(1, detail.findViewById<RecyclerView>(strip).adapter!!.itemCount)
        }
        // The admin controls stay hidden for a member.
        assertFalse(detail.findViewById<View>(R.id.admin_only).isShown)
        detail.findViewById<View>(R.id.navMap).performClick()
        // navMap starts navigation with a google.navigation URI built from the same coordinates as
        // the marker.
        assertEquals("google.navigation:q=17.4089,104.7792", shadowOf(detail).nextStartedActivity.dataString)
    }

    @Test
    fun adminUpdatesAReportWithReplyAndAfterPhotos() {
        loginAs("admin", "admin1234")
        val detail = Robolectric.buildActivity(MapDetailActivity::class.java,
                Intent(app, MapDetailActivity::class.java).putExtra("id", "2")).setup().get()
        // Both admin spinners fill to five entries, and the extra idle lets them move to the
        // record's current type and status.
        waitFor("the admin panel") { detail.findViewById<Spinner>(R.id.spinnerStatus).adapter?.count == 5 &&
                detail.findViewById<Spinner>(R.id.spinnerType).adapter?.count == 5 }
        frames()
        assertTrue(detail.findViewById<View>(R.id.admin_only).isShown)
        assertEquals("ถนน/ทางเท้าชำรุด", detail.findViewById<Spinner>(R.id.spinnerType).selectedItem)
        assertEquals("กำลังดำเนินการ", detail.findViewById<Spinner>(R.id.spinnerStatus).selectedItem)

        // Type position 4 is stored as type_id 4, but status position 4 is stored as status_int 3.
        // Spinner rows and stored status values therefore differ.
        pick(detail, R.id.spinnerType, 4)
        pick(detail, R.id.spinnerStatus, 4)
        type(detail, R.id.reply, "ซ่อมถนนเรียบร้อยแล้ว")
        detail.findViewById<Switch>(R.id.switch_button).performClick()
        detail.findViewById<View>(R.id.choose_img).performClick()
        choosePhotos(detail, photo("reply 1.jpg"))
        detail.findViewById<View>(R.id.choose_img_after).performClick()
        choosePhotos(detail, photo("after1.jpg"), photo("after2.jpg"))
        // Lays out the rows of both strips before sending: one reply photo and two after photos.
        row(detail.findViewById(R.id.recycler_image3), 0)
        row(detail.findViewById(R.id.recycler_image4), 1)
        // An update that gets no answer says so and keeps the screen.
        server.noAnswer()
        detail.findViewById<View>(R.id.btn_update).performClick()
        waitFor("the failure") { ShadowToast.getTextOfLatestToast() == "ส่งข้อมูลไม่สำเร็จ กรุณาลองใหม่อีกครั้ง" }
        assertFalse(detail.isFinishing)
        server.answer()
        detail.findViewById<View>(R.id.btn_update).performClick()
        latestAlert("บันทึกข้อมูลเรียบร้อยแล้ว").getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        frames()
        // Success returns RESULT_OK to the screen that opened the detail and closes it.
        assertEquals(Activity.RESULT_OK, shadowOf(detail).resultCode)
        assertTrue(detail.isFinishing)

        val report = ask("informList", "{\"id\":2}").asJsonArray[0].asJsonObject
        assertEquals(listOf("4", "3", "ซ่อมถนนเรียบร้อยแล้ว"), listOf("type_id", "status_int", "reply").map { report[it].asString })
        // The attachments are checked inside a wait: the record's photo, one reply photo and two
        // after photos.
        waitFor("the photos") { attachments("inform-2").sorted() == listOf("i", "i_after", "i_after", "i_reply") }
        // The update also files a notice for uid 1 that mentions the report's subject. The whole
        // list goes into the failure message.
        val notices = ask("notificationList", "{\"uid\":\"1\"}").asJsonArray.map { it.asJsonObject["subject"].asString }
        assertTrue(notices.toString(), notices.any { it.contains("ถนนเป็นหลุมลึก") })
    }

    @Test
    fun aPhotoPickedBeforeTheReplyPhotosArriveIsKept() {
        loginAs("admin", "admin1234")
        lateinit var detail: MapDetailActivity
        // The screen is built while the server holds its calls, so its request for the record is
        // sent but not answered until this block ends.
        whileTheServerWaits {
            detail = Robolectric.buildActivity(MapDetailActivity::class.java,
                    Intent(app, MapDetailActivity::class.java).putExtra("id", "1")).setup().get()
        }
        awaitBackgroundCalls()
        // The record's answer sets up the picker and asks for the record's photos; one is picked before those come.
        whileTheServerWaits {
            // Idling runs the record's answer on the main thread, which sends the request for the
            // record's photos. That request stays held while the photo is picked.
            shadowOf(Looper.getMainLooper()).idle()
            detail.findViewById<View>(R.id.choose_img).performClick()
            choosePhotos(detail, photo("early.jpg"))
        }
        val replies = detail.findViewById<RecyclerView>(R.id.recycler_image3)
        // Two rows, the pick and the record's reply photo, so the arriving photos are added beside
        // the pick rather than replacing it.
        waitFor("the record's reply photo beside the pick") { replies.adapter!!.itemCount == 2 }
        // The adapter's dataToString must still name the picked file.
        assertTrue((replies.adapter as AttachImageAdapter).dataToString!!.contains("early.jpg"))
    }

    @Test
    fun adminRemovesAReplyPhotoAndMayLeaveTheTypeUnchosen() {
        loginAs("superadmin", "super1234")
        val detail = Robolectric.buildActivity(MapDetailActivity::class.java,
                Intent(app, MapDetailActivity::class.java).putExtra("id", "1")).setup().get()
        val replies = detail.findViewById<RecyclerView>(R.id.recycler_image3)
        // Removing the first reply photo deletes its i_reply attachment on the server and hides
        // the reply strip.
        row(replies, 0).findViewById<View>(R.id.remove).performClick()
        waitFor("the removal") { "i_reply" !in attachments("inform-1") }
        assertFalse(detail.findViewById<View>(R.id.show_img3).isShown)

        waitFor("the types") { detail.findViewById<Spinner>(R.id.spinnerType).adapter?.count == 5 }
        // Position 0 leaves the type unchosen. The update still succeeds, and the stored type_id
        // stays 1.
        pick(detail, R.id.spinnerType, 0)
        detail.findViewById<View>(R.id.btn_update).performClick()
        latestAlert("บันทึกข้อมูลเรียบร้อยแล้ว")
        assertEquals("1", ask("informList", "{\"id\":1}").asJsonArray[0].asJsonObject["type_id"].asString)
    }

    @Test
    fun emergencyDetailShowsTheReportAndAdminsUpdateIt() {
        // The screen takes the whole report from extras: ids go in as Ints, while inform_id, the
        // texts and the coordinates go in as Strings.
        fun open() = Robolectric.buildActivity(EmergencyDetailActivity::class.java, Intent(app, EmergencyDetailActivity::class.java)
                .putExtra("id", 1).putExtra("inform_id", "1").putExtra("type_id", 1).putExtra("level_id", 2).putExtra("damage_id", 2)
                .putExtra("status_int", 3).putExtra("subject", "ไฟถนนดับหน้าโรงเรียน").putExtra("name", "สมชาย ใจดี")
                .putExtra("tel", "0812345678").putExtra("email", "somchai@example.com").putExtra("create_date", "3 พ.ย. 2568 08:15")
                .putExtra("near_location", "หน้าโรงเรียนเทศบาล 1").putExtra("emergency", "").putExtra("description", "ไฟถนนดับสามดวงติดกัน")
                .putExtra("status", "ดำเนินการเรียบร้อย").putExtra("latitude", "17.4089").putExtra("longtitude", "104.7792")
                .putExtra("uploadKey", "inform-1")).setup().get()

        loginAs("0812345678", "user1234")
        var detail = open()
        waitFor("the report") { detail.findViewById<View>(R.id.inform_layout).isShown }
        // The screen turns ids into labels: type 1, level 2 and damage 2 show as their names. The
        // coordinates show joined by a comma and a space.
        assertTrue(detail.texts().containsAll(listOf("ไฟถนนดับหน้าโรงเรียน", "สมชาย ใจดี", "ไฟฟ้าสาธารณะชำรุด", "เร่งด่วน",
                "เสียหายเล็กน้อย", "ดำเนินการเรียบร้อย", "17.4089, 104.7792")))
        assertFalse(detail.findViewById<View>(R.id.layout_4admin).isShown)
        assertEquals(17.4089, map(detail).markers.single().position.latitude, 1e-6)
        waitFor("the photos") { detail.findViewById<View>(R.id.reply_img).isShown }
        assertEquals(1, detail.findViewById<RecyclerView>(R.id.recycler_image).adapter!!.itemCount)
        assertEquals(1, detail.findViewById<RecyclerView>(R.id.recycler_reply).adapter!!.itemCount)
        User(detail).clearUserData()

        loginAs("admin", "admin1234")
        detail = open()
        waitFor("the admin form") { detail.findViewById<View>(R.id.layout_4admin).isShown }
        frames()
        // For an admin, user1 is hidden and the four spinners start on the values from the extras.
        assertFalse(detail.findViewById<View>(R.id.user1).isShown)
        assertEquals(listOf("ไฟฟ้าสาธารณะชำรุด", "เร่งด่วน", "เสียหายเล็กน้อย", "ดำเนินการเรียบร้อยแล้ว"),
                listOf(R.id.spinner_emerg_type, R.id.spinner_emerg_level, R.id.spinner_damage_level, R.id.spinner_status)
                        .map { detail.findViewById<Spinner>(it).selectedItem })
        // Position 1 in both spinners is stored as level_id 1 and status_int 1, while type and
        // damage keep 1 and 2.
        pick(detail, R.id.spinner_emerg_level, 1)
        pick(detail, R.id.spinner_status, 1)
        detail.findViewById<View>(R.id.choose_img).performClick()
        choosePhotos(detail, photo("scene 1.jpg"))
        assertTrue(detail.findViewById<View>(R.id.show_img2).isShown)
        // An update that gets no answer says so and keeps the screen.
        server.noAnswer()
        detail.findViewById<View>(R.id.btn_update).performClick()
        waitFor("the failure") { ShadowToast.getTextOfLatestToast() == "ส่งข้อมูลไม่สำเร็จ กรุณาลองใหม่อีกครั้ง" }
        assertFalse(detail.isFinishing)
        server.answer()
        detail.findViewById<View>(R.id.btn_update).performClick()
        val done = latestAlert("บันทึกข้อมูลเรียบร้อยแล้ว")
        // The success dialog's title reads success.
        assertEquals("success", done.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        frames()
        assertTrue(detail.isFinishing)
        val report = ask("informList", "{\"id\":1}").asJsonArray[0].asJsonObject
        assertEquals(listOf("1", "1", "2", "1"), listOf("type_id", "level_id", "damage_id", "status_int").map { report[it].asString })
        // The new scene photo is stored as a second i_reply next to the record's existing one.
        waitFor("the photo") { attachments("inform-1").count { it == "i_reply" } == 2 }
    }
}
