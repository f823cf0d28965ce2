/*
 * Drives the complaint flow from start to end. A logged-in member picks a category, writes the
 * complaint, attaches a gallery photo and a map point, reviews it on a second screen and sends it.
 * The test then reads the saved complaint and its images back from the server through HttpService.
 * Other tests cover the login redirect and required fields, the camera photo across recreation,
 * the follow list with paging, empty and offline states, and a row's status colour after
 * rebinding. Screens are chained through next, and the looper helpers let posted UI work run
 * before each assertion.
 */
package th.go.solnetix.app

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.darsh.multipleimageselect.activities.AlbumSelectActivity
import com.darsh.multipleimageselect.helpers.Constants
import com.darsh.multipleimageselect.models.Image
import com.google.android.material.navigation.NavigationView
import com.google.gson.JsonParser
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
import th.go.solnetix.app.complain.ComplainActivity
import th.go.solnetix.app.complain.ComplainActivity2
import th.go.solnetix.app.complain.FollowComplainActivity
import th.go.solnetix.app.contactus.FollowContactDetail
import th.go.solnetix.app.library.adapter.FollowComplainList
import th.go.solnetix.app.library.service.HttpService
import th.go.solnetix.app.library.utils.DialogCondition
import th.go.solnetix.app.library.utils.User
import th.go.solnetix.app.main.LoginActivity
import th.go.solnetix.app.map.MapsActivity
import java.io.File
import java.time.Duration

/** Complaints to the city in two steps, and following them to the staff's reply. */
@RunWith(RobolectricTestRunner::class)
class ComplaintsTest {
    @get:Rule
    val server = StandInServerRule()

    /**
     * A getter, so each use reads the current test's application rather than one captured when the
     * class was built.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    private fun <T : Activity> next(from: Activity, cls: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(cls.name, intent.component!!.className)
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    private fun type(a: Activity, id: Int, value: String) = a.findViewById<EditText>(id).setText(value)

    /**
     * Moves the main looper's clock forward 50 ms and runs everything that falls due, such as
     * posted layout and selection callbacks.
     */
    private fun frames() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

    private fun row(list: RecyclerView, position: Int): View {
        // Each attempt scrolls to the row and runs frames, because a holder exists only once its
        // row has been laid out, and rows below the screen are bound only after the scroll.
        waitFor("row $position") { list.scrollToPosition(position); frames(); list.findViewHolderForAdapterPosition(position) != null }
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * Calls the server directly by function name and JSON body, bypassing the screens, and parses
     * the returned string on the test thread.
     */
    private fun ask(fn: String, body: String) = JsonParser.parseString(HttpService(fn, body).execute())

    /** Opens the drawer item [item] of the home screen, as the user does. */
    private fun <T : Activity> fromDrawer(item: Int, cls: Class<T>): T {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(item, 0)
        return next(main, cls)
    }

    private fun latestAlert(message: String): AlertDialog {
        // Both conditions are needed: the latest dialog must be a showing AlertDialog, and one of
        // its texts must start with the expected message.
        waitFor("the dialog '$message'") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true &&
                visibleTexts(ShadowDialog.getLatestDialog().window!!.decorView).any { it.startsWith(message) } }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    private fun acceptTerms() {
        val terms = ShadowDialog.getLatestDialog()
        // The form shows its terms dialog when it opens, so every test that opens the form accepts
        // the terms first.
        assertTrue(terms is DialogCondition && terms.isShowing)
        terms.findViewById<View>(R.id.btn_accept).performClick()
        assertFalse(terms.isShowing)
    }

    @Test
    fun memberSendsAComplaintInTwoSteps() {
        loginAs("0812345678", "user1234")
        val form = fromDrawer(R.id.nav_complain, ComplainActivity::class.java)
        acceptTerms()
        val spinner = form.findViewById<Spinner>(R.id.spinner)
        // The adapter holds four entries, including the prompt item that is selected at first.
        waitFor("the categories") { spinner.adapter?.count == 4 }
        assertEquals(form.getString(R.string.complain_select_subject), spinner.selectedItem)
        // Position 2 is the category that is read back as cid "2" at the end of the test.
        spinner.setSelection(2)
        frames()
        type(form, R.id.subject, "รอคิวนาน")
        type(form, R.id.desc, "รอคิวทะเบียนราษฎรกว่าสามชั่วโมง")

        form.findViewById<View>(R.id.choose_img).performClick()
        val gallery = shadowOf(form).nextStartedActivityForResult
        // The picker is the album screen, with its limit set to five images.
        assertEquals(AlbumSelectActivity::class.java.name to 5, gallery.intent.component!!.className to gallery.intent.getIntExtra(Constants.INTENT_EXTRA_LIMIT, 0))
        // Registers jpg as image/jpeg in Robolectric's MimeTypeMap before the photo is handed
        // back.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("jpg", "image/jpeg")
        // A small file is written to the cache directory so the path handed back points at a file
        // that really exists.
        val photo = File(app.cacheDir, "queue.jpg").apply { writeBytes(byteArrayOf(-1, -40, -1, -32, 7)) }
        // receiveResult gives the form the picker's reply as if the album screen had returned it,
        // and the Image carries the file's name and path.
        shadowOf(form).receiveResult(gallery.intent, Activity.RESULT_OK,
                Intent().putParcelableArrayListExtra(Constants.INTENT_EXTRA_IMAGES, arrayListOf(Image(0, photo.name, photo.path, true))))
        assertTrue(form.findViewById<View>(R.id.show_img).isShown)

        form.findViewById<View>(R.id.choose_location).performClick()
        val where = shadowOf(form).nextStartedActivityForResult
        // The map screen is built from the very intent the form started for a result.
        val maps = Robolectric.buildActivity(MapsActivity::class.java, where.intent).setup().get()
        waitFor("the map centre") { text(maps, R.id.location) == "7.166754,100.609072" }
        maps.findViewById<View>(R.id.send).performClick()
        // The map's result code and intent are passed back to the form by hand, because
        // Robolectric does not deliver results between activities that were built separately.
        shadowOf(form).receiveResult(where.intent, shadowOf(maps).resultCode, shadowOf(maps).resultIntent)
        // The map shows the point as "lat,lon" with no space, while the form shows it with a space
        // after the comma.
        assertEquals("7.166754, 100.609072", text(form, R.id.latlon))

        form.findViewById<View>(R.id.next_btn).performClick()
        val send = next(form, ComplainActivity2::class.java)
        // The review screen repeats the subject, the description, the point and a count of photos.
        assertTrue(send.texts().containsAll(listOf("รอคิวนาน", "รอคิวทะเบียนราษฎรกว่าสามชั่วโมง", "7.166754, 100.609072", "1 รูป")))
        send.findViewById<View>(R.id.send_btn).performClick()
        latestAlert("ส่งเรื่องไปยังเจ้าหน้าที่ของเทศบาลเรียบร้อยแล้ว").getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // frames lets the start of the home screen happen after the alert is accepted and before
        // it is checked.
        frames()
        assertEquals(MainActivity::class.java.name, shadowOf(send).nextStartedActivity.component!!.className)

        // The first complaint listed for uid 1 is the one just sent, and its fields are compared
        // under the server's own keys.
        val sent = ask("complainList", "{\"uid\":\"1\"}").asJsonArray[0].asJsonObject
        assertEquals(listOf("2", "รอคิวนาน", "รอคิวทะเบียนราษฎรกว่าสามชั่วโมง", "7.166754", "100.609072"),
                listOf("cid", "subject", "description", "latitude", "longtitude").map { sent[it].asString })
        // The upload key links the complaint to its images; exactly one image is stored, the photo
        // that was chosen.
        val files = ask("informImage", "{\"upload_key\":\"" + sent["uploadKey"].asString + "\"}").asJsonArray
        assertEquals(1, files.size())
    }

    @Test
    fun complaintNeedsALoginACategoryAndADescription() {
        var form = fromDrawer(R.id.nav_complain, ComplainActivity::class.java)
        val login = shadowOf(form).nextStartedActivity
        // Without a login, the form starts the login screen with a redirect extra naming the form,
        // and then finishes itself.
        assertEquals(LoginActivity::class.java.name to "ComplainActivity", login.component!!.className to login.getStringExtra("redirect"))
        assertTrue(form.isFinishing)
        val loginScreen = Robolectric.buildActivity(LoginActivity::class.java, login).setup().get()
        type(loginScreen, R.id.username, "0812345678")
        type(loginScreen, R.id.password, "user1234")
        loginScreen.findViewById<View>(R.id.login).performClick()
        // peekNextStartedActivity looks at the intent without taking it, so next can still take it
        // afterwards.
        waitFor("the login") { shadowOf(loginScreen).peekNextStartedActivity()?.component?.className == ComplainActivity::class.java.name }

        form = next(loginScreen, ComplainActivity::class.java)
        acceptTerms()
        waitFor("the categories") { form.findViewById<Spinner>(R.id.spinner).adapter?.count == 4 }
        frames()
        // Intents left over from earlier steps are cleared, so the later null check sees only what
        // the next button starts.
        shadowOf(form).clearNextStartedActivities()
        form.findViewById<View>(R.id.next_btn).performClick()
        val required = form.getString(R.string.error_field_required)
        // One tap sets both errors: on the description's EditText and on the spinner's selected
        // TextView.
        assertEquals(required, form.findViewById<EditText>(R.id.desc).error?.toString())
        assertEquals(required, (form.findViewById<Spinner>(R.id.spinner).selectedView as TextView).error?.toString())
        type(form, R.id.desc, "มีรายละเอียดแล้ว")
        // A description alone is not enough while no category is chosen, so nothing is started.
        form.findViewById<View>(R.id.next_btn).performClick()
        assertNull(shadowOf(form).peekNextStartedActivity())

        // Without categories (no answer) the form still only asks for one.
        server.noAnswer()
        val bare = Robolectric.buildActivity(ComplainActivity::class.java).setup().get()
        acceptTerms()
        // The failed category request finishes, and frames runs what it posted, before the form is
        // filled in.
        awaitBackgroundCalls()
        frames()
        type(bare, R.id.desc, "มีรายละเอียดแล้ว")
        bare.findViewById<View>(R.id.next_btn).performClick()
        assertNull(shadowOf(bare).peekNextStartedActivity())
    }

    @Test
    fun aCameraPhotoOutlivesTheFormsRecreation() {
        loginAs("0812345678", "user1234")
        // The controller rather than the activity is kept, so the helper can recreate the screen.
        val screen = Robolectric.buildActivity(ComplainActivity::class.java).setup()
        acceptTerms()
        assertCameraPhotoOutlivesRecreation(screen, "CitizenGuide")
    }

    @Test
    fun followComplaintsListsTheMembersAndOpensTheReply() {
        loginAs("0812345678", "user1234")
        val follow = fromDrawer(R.id.nav_follow_complain, FollowComplainActivity::class.java)
        val list = follow.findViewById<RecyclerView>(R.id.recyclerview)
        // Waiting for row 1 to be laid out ensures both rows are loaded before the count is read.
        row(list, 1)
        assertEquals(2, list.adapter!!.itemCount)
        assertTrue(follow.texts().containsAll(listOf("เจ้าหน้าที่ให้บริการล่าช้า", "ดำเนินการเรียบร้อย", "เสนอให้ติดตั้งกล้องวงจรปิด", "รอรับเรื่อง")))
        row(list, 0).performClick()
        // A complaint with a reply shows that reply, while one without a reply shows the fixed
        // no-reply text.
        assertEquals("ได้เพิ่มช่องบริการในช่วงเช้าแล้ว ขอบคุณที่แจ้งค่ะ", text(next(follow, FollowContactDetail::class.java), R.id.reply))
        row(list, 1).performClick()
        assertEquals("ยังไม่มีการตอบกลับจากเจ้าหน้าที่", text(next(follow, FollowContactDetail::class.java), R.id.reply))
    }

    @Test
    fun aRecycledRowTakesItsOwnStatusColour() {
        // A bare FragmentActivity hosts the adapter, so this test checks binding alone, with no
        // screen and no server.
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        fun row(status: String) = """{"id":1,"subject":"เรื่อง","reply":"","create_date":"","status":"สถานะ $status","status_int":"$status"}"""
        val rows = FollowComplainList(host)
        rows.addDataArray(arrayListOf(row("3"), row("2")))
        // One holder is bound to row 0 and then to row 1, as a recycled view would be. The
        // expected colour is the one for status 2, which means binding sets the colour anew each
        // time.
        val holder = rows.onCreateViewHolder(RecyclerView(host).apply { layoutManager = LinearLayoutManager(host) }, 0)
        rows.onBindViewHolder(holder, 0)
        rows.onBindViewHolder(holder, 1)
        val status = holder.itemView.findViewById<TextView>(R.id.text_status)
        assertEquals(host.getColor(R.color.text_normal), status.currentTextColor)
    }

    @Test
    fun followComplaintsPagesShowsEmptyAndOfflineAndNeedsALogin() {
        // Without a login, the follow screen finishes itself during setup.
        assertTrue(Robolectric.buildActivity(FollowComplainActivity::class.java).setup().get().isFinishing)

        // Eleven complaints are added for uid 4 so that the list spans a first page of ten and a
        // second page of one.
        for (i in 1..11) ask("complainAdd", "{\"uid\":\"4\",\"cid\":\"1\",\"subject\":\"เรื่องที่ $i\"}")
        loginAs("0899990000", "manee1234")
        val follow = Robolectric.buildActivity(FollowComplainActivity::class.java).setup().get()
        val list = follow.findViewById<RecyclerView>(R.id.recyclerview)
        row(list, 0)
        waitFor("the first page") { list.adapter!!.itemCount == 10 }
        // Scrolling far past the end reaches the last row, and reaching it loads the second page.
        list.scrollBy(0, 100_000)
        waitFor("the second page") { list.adapter!!.itemCount == 11 }
        // Complaint 1, the first one added, is the last row, at position 10.
        assertEquals("เรื่องที่ 1", visibleTexts(row(list, 10)).first())

        User(follow).clearUserData()
        loginAs("superadmin", "super1234")
        var empty = Robolectric.buildActivity(FollowComplainActivity::class.java).setup().get()
        waitFor("the empty list") { empty.findViewById<View>(R.id.show_status).isShown }
        assertEquals("ไม่พบข้อมูล", text(empty, R.id.text_status))

        val cm = app.getSystemService(ConnectivityManager::class.java)
        val network = cm.activeNetworkInfo
        // A null active network puts the screen offline, and the saved info restores it before the
        // retry.
        shadowOf(cm).setActiveNetworkInfo(null)
        empty = Robolectric.buildActivity(FollowComplainActivity::class.java).setup().get()
        assertEquals(empty.getString(R.string.no_internet), text(empty, R.id.text_status))
        // While offline the screen sets no adapter at all, not even an empty one.
        assertNull(empty.findViewById<RecyclerView>(R.id.recyclerview).adapter)
        shadowOf(cm).setActiveNetworkInfo(network)
        empty.findViewById<View>(R.id.retry).performClick()
        waitFor("the list after retry") { text(empty, R.id.text_status) == "ไม่พบข้อมูล" }
    }
}
