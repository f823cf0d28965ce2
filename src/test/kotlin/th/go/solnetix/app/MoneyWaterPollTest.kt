/*
 * Checks the allowance lookup, water levels, the river screen and the poll screens, against a
 * StandInServerRule built for each test. Each test builds a screen, fills or taps its views, then
 * waits for the answer or takes the intent the tap queued. next() asserts which screen was started
 * and builds it from that intent. offline() cuts connectivity and returns a function that restores
 * it, so each test controls when a screen sees the network. Because these screens may show content
 * only after a layout pass, row() and frames() measure and lay out views at fixed sizes.
 */
package th.go.solnetix.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import th.go.solnetix.app.library.service.BaseURL
import th.go.solnetix.app.library.service.HttpService
import th.go.solnetix.app.moneycheck.MoneyCheckActivity
import th.go.solnetix.app.moneycheck.MoneyUserListActivity
import th.go.solnetix.app.poll.PollActivity
import th.go.solnetix.app.river.RiverActivity
import th.go.solnetix.app.water.WaterActivity
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MoneyWaterPollTest {
    @get:Rule
    val server = StandInServerRule()

    @Test
    fun allowanceCheckListsPeopleAndShowsMaskedDetail() {
        val menu = Robolectric.buildActivity(MenuAllActivity::class.java).setup().get()
        // The mon2 item opens the check screen for the disability allowance, whose title is
        // asserted below.
        menu.findViewById<View>(R.id.mon2).performClick()
        val check = next(menu, MoneyCheckActivity::class.java)
        assertEquals("เบี้ยยังชีพผู้พิการ", check.findViewById<TextView>(R.id.textView3).text.toString())
        // Only the village number is filled; that is enough for the search to run.
        check.findViewById<EditText>(R.id.moo).setText("1")
        check.findViewById<View>(R.id.checkBtn).performClick()
        // peek leaves the intent in the queue, so the next step can still take it.
        waitFor("the list screen") { shadowOf(check).peekNextStartedActivity() != null }

        // The controller is kept so the same screen can be recreated further down.
        val screen = Robolectric.buildActivity(MoneyUserListActivity::class.java, shadowOf(check).nextStartedActivity).setup()
        val people = screen.get()
        val list = people.findViewById<RecyclerView>(R.id.recyclerview)
        waitFor("the people") { list.adapter!!.itemCount == 1 }
        val person = row(list, 0)
        // The row shows the ID number with its last three digits masked, along with the name and
        // the amount.
        assertEquals(listOf("นายสมหวัง ตั้งใจ", "1480100033xxx", "1000"), visibleTexts(person))

        person.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // single() also asserts that the row tap added exactly one fragment, the detail dialog.
        val detail = (people as AppCompatActivity).supportFragmentManager.fragments.single() as DialogFragment
        val texts = visibleTexts(detail.requireView())
        assertTrue(texts.toString(), texts.containsAll(listOf("นายสมหวัง ตั้งใจ", "1480100033xxx", "1000", "7 หมู่ 1", "รับเงินสด")))
        // The unmasked number must not appear anywhere in the dialog.
        assertFalse(texts.contains("1480100033333"))

        // The detail comes back with its values when the screen is made again, as on a rotation.
        screen.recreate()
        shadowOf(Looper.getMainLooper()).idle()
        // The recreated screen restores its fragments from saved state, so only the dialog among
        // them is taken.
        val again = (screen.get() as AppCompatActivity).supportFragmentManager.fragments.single { it is DialogFragment }
        assertTrue(visibleTexts(again.requireView()).containsAll(listOf("นายสมหวัง ตั้งใจ", "1480100033xxx")))
    }

    @Test
    fun allowanceCheckRulesAndPaging() {
        // Extras without the menu key pick the disabled allowance, as no extras do.
        val other = Robolectric.buildActivity(MoneyCheckActivity::class.java, Intent().putExtra("title", "เบี้ย")).setup().get()
        assertEquals("เบี้ยยังชีพผู้พิการ", other.findViewById<TextView>(R.id.textView3).text.toString())
        val check = Robolectric.buildActivity(MoneyCheckActivity::class.java, Intent().putExtra("menu", "1")).setup().get()
        assertEquals("เบี้ยยังชีพผู้สูงอายุ", check.findViewById<TextView>(R.id.textView3).text.toString())
        // With every search field empty, the screen shows an alert and does not search.
        check.findViewById<View>(R.id.checkBtn).performClick()
        assertEquals("กรุณากรอกข้อมูล", alertTitle())

        check.findViewById<EditText>(R.id.textAll).setText("สมหวัง")
        check.findViewById<View>(R.id.checkBtn).performClick()
        waitFor("no data") { alertTitle() == "ไม่มีข้อมูล" }
        // A search by a name that matches no one ends in the "no data" alert, and no list screen
        // is started.
        assertEquals(null, shadowOf(check).nextStartedActivity)

        // The name field is cleared so the next search goes by village number alone.
        check.findViewById<EditText>(R.id.textAll).setText("")
        check.findViewById<EditText>(R.id.moo).setText("4")
        check.findViewById<View>(R.id.checkBtn).performClick()
        waitFor("the list screen") { shadowOf(check).peekNextStartedActivity() != null }
        val people = next(check, MoneyUserListActivity::class.java)
        val list = people.findViewById<RecyclerView>(R.id.recyclerview)
        waitFor("the first page") { list.adapter!!.itemCount > 0 }
        // The first page holds ten people.
        assertEquals(10, list.adapter!!.itemCount)
        // Laying out row 0 first gives the list a size, so the scroll below has something to move.
        row(list, 0)
        // A scroll far past the end of the rows reaches the bottom and brings in the next page;
        // the total of 11 then means that page holds one more person.
        list.scrollBy(0, 100_000)
        waitFor("the second page") { list.adapter!!.itemCount > 10 }
        assertEquals(11, list.adapter!!.itemCount)
        assertEquals(listOf("นายเหรียญ ทองแท้", "3480100044xxx", "700"), visibleTexts(row(list, 10)))

        // A list that gets no answer closes its loading dialog.
        server.noAnswer()
        // A second list screen is built from the same intent, so it sends the same query, this
        // time to a server set by noAnswer().
        Robolectric.buildActivity(MoneyUserListActivity::class.java, people.intent).setup()
        awaitBackgroundCalls()
        waitFor("the loading dialog to close") { !ShadowDialog.getLatestDialog().isShowing }
    }

    @Test
    fun waterLevelsAndRiver() {
        // offline() takes the device offline now and returns the function that brings it back.
        val online = offline()
        val water = Robolectric.buildActivity(WaterActivity::class.java).setup().get()
        assertTrue(water.texts().contains(water.getString(R.string.no_internet)))

        online()
        water.findViewById<View>(R.id.retry).performClick()
        val list = water.findViewById<RecyclerView>(R.id.recyclerview)
        waitFor("the stations") { list.adapter!!.itemCount == 3 }
        assertEquals(listOf("สถานีวัดน้ำหน้าเทศบาล", "ระดับน้ำ 8.40 ม. (ปกติ)"), visibleTexts(row(list, 0)))
        // Once the stations load, the offline message is gone.
        assertFalse(water.texts().contains(water.getString(R.string.no_internet)))

        val river = Robolectric.buildActivity(RiverActivity::class.java).setup().get()
        river.findViewById<View>(R.id.view1).performClick()
        // The river screen reports missing data with a toast rather than a dialog.
        assertEquals("ไม่มีข้อมูล", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun pollVotesOnceAndOpensUrlPolls() {
        // The login makes the admin poll item available on the menu screen.
        loginAs("admin", "admin1234")
        val menu = Robolectric.buildActivity(MenuAllActivity::class.java).setup().get()
        menu.findViewById<View>(R.id.admin_poll_menu).performClick()
        // Connectivity is cut after the menu tap has already queued its intent, so only the poll
        // screen starts offline.
        val online = offline()
        val poll = next(menu, PollActivity::class.java)
        assertTrue(poll.texts().contains(poll.getString(R.string.no_internet)))
        online()
        poll.findViewById<View>(R.id.retry).performClick()
        val spinner = poll.findViewById<Spinner>(R.id.spinner)
        // frames() is called on every check, so layout runs before each look at the vote area.
        waitFor("the polls") { frames(poll); poll.findViewById<View>(R.id.show_vote).isShown }
        // The spinner's first entry is the "please choose" prompt, followed by the three poll
        // subjects.
        assertEquals(listOf(poll.getString(R.string.pls_choose), "ความพึงพอใจต่อการให้บริการของเทศบาล",
                "ความพึงพอใจต่อการเก็บขยะ", "แบบสำรวจออนไลน์ความต้องการของชุมชน"),
                (0 until spinner.adapter.count).map { spinner.adapter.getItem(it).toString() })
        val options = poll.findViewById<RecyclerView>(R.id.recyclerview_vote)
        assertEquals(listOf("พอใจมาก"), visibleTexts(row(options, 0)))

        row(options, 0).performClick()
        waitFor("the vote") { poll.findViewById<View>(R.id.already_vote).isShown }
        assertEquals("ขอบคุณสำหรับการประเมินความพึงพอใจ", ShadowToast.getTextOfLatestToast())
        // Reads the poll list straight from the server, to show that the vote raised the first
        // option's count to 11.
        assertTrue(HttpService("pollList", "{}").execute().contains("\"subject\":\"พอใจมาก\",\"count\":11"))

        val again = Robolectric.buildActivity(PollActivity::class.java).setup().get()
        // A fresh poll screen shows the earlier vote as already cast and hides the voting area.
        waitFor("the remembered vote") { frames(again); again.findViewById<View>(R.id.already_vote).isShown }
        assertFalse(again.findViewById<View>(R.id.show_vote).isShown)

        // The third poll is a link poll, so choosing it opens the browser at poll/15 on the base
        // URL.
        again.findViewById<Spinner>(R.id.spinner).setSelection(3)
        frames(again)
        val browser = shadowOf(again).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals(BaseURL().baseurl + "poll/15", browser.dataString)

        // A poll asked for by its cid is the one chosen.
        val asked = Robolectric.buildActivity(PollActivity::class.java, Intent().putExtra("cid", "14")).setup().get()
        // The cid extra "14" makes the screen select the second poll.
        waitFor("the asked poll") { frames(asked); asked.findViewById<Spinner>(R.id.spinner).selectedItem == "ความพึงพอใจต่อการเก็บขยะ" }
    }

    /** Takes the device offline; the returned function brings it back. */
    private fun offline(): () -> Unit {
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivity.activeNetworkInfo
        shadowOf(connectivity).setActiveNetworkInfo(null)
        return { shadowOf(connectivity).setActiveNetworkInfo(network) }
    }

    /**
     * Returns null when the latest dialog is not an AppCompat AlertDialog or has no title view.
     */
    private fun alertTitle(): String? {
        val dialog = ShadowDialog.getLatestDialog() as? androidx.appcompat.app.AlertDialog ?: return null
        return dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text?.toString()
    }

    private fun frames(activity: Activity) {
        // Advancing the clock by 50 ms runs delayed posts. The whole window is then measured and
        // laid out at a fixed 1080 by 1920, and the main looper is idled again so anything that
        // layout posted also runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        val root = activity.window.decorView
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 1920)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The list is laid out at 1080 by 800 so the scroll has a size to work with. Because
     * scrollToPosition only requests a layout, a second measure and layout binds the target row;
     * the !! fails if that position still has no holder.
     */
    private fun row(list: RecyclerView, position: Int): View {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 800)
        list.scrollToPosition(position)
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 800)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * Takes the intent from the given activity's shadow and checks that it names the expected
     * class before building that screen.
     */
    private fun <T : Activity> next(from: Activity, type: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(type.name, intent.component!!.className)
        return Robolectric.buildActivity(type, intent).setup().get()
    }
}
