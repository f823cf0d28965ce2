/*
 * Robolectric tests that drive the events list and its search, the monthly events screen, the
 * activities list and the calendar list against the server rule, asserting rows, extras and
 * started screens. Small extension helpers build each screen from an intent with start, read the
 * started intent back with next, and wait on RecyclerView contents with loaded before tapping
 * rows. pull and pick act like a user's swipe and date choice, and each of them runs the main
 * looper or a listener so the screen's response has happened before the next assertion.
 */
package th.go.solnetix.app

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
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
import th.go.solnetix.app.calendar.CalendarActivity
import th.go.solnetix.app.events.EventsActivity
import th.go.solnetix.app.events.EventsSearchActivity
import th.go.solnetix.app.events2.Events2Activity
import th.go.solnetix.app.events3.Events3Activity
import th.go.solnetix.app.travel.DetailActivityTravel

/** The events list and its search, the monthly events, the activities and the calendar. */
@RunWith(RobolectricTestRunner::class)
class EventsTest {
    /**
     * Runs around every test; the screens in these tests load their rows from the server behind
     * it.
     */
    @get:Rule
    val server = StandInServerRule()

    /**
     * Read on each use through a getter, so each test gets the application Robolectric set up for
     * it.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Builds the activity class named by the intent's component and runs it through setup, so the
     * intent and its extras reach the screen; an intent with no component throws on the !!.
     */
    private fun <T : Activity> start(intent: Intent): T {
        // The class comes from a name string, so the cast to Class<T> cannot be checked; a wrong T
        // only fails where the result is used.
        @Suppress("UNCHECKED_CAST")
        return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).setup().get()
    }

    /**
     * Takes the next intent this activity started, or null if it started none since the last read.
     */
    private fun Activity.next(): Intent = shadowOf(this).nextStartedActivity

    /**
     * Every screen tested here keeps its list under the same recyclerview id.
     */
    private fun Activity.list(): RecyclerView = findViewById(R.id.recyclerview)

    private fun RecyclerView.loaded(n: Int): List<String> {
        // With n at 0 there are no children to wait for, so only the item count is checked;
        // otherwise a bound child is also needed before the visible texts are read.
        waitFor("$n rows") { adapter!!.itemCount == n && (n == 0 || childCount > 0) }
        return visibleTexts(this)
    }

    private fun RecyclerView.row(position: Int): View {
        scrollToPosition(position)
        // Running the main looper lays out the scrolled position, so the holder exists; without it
        // the !! below could throw on rows off screen.
        shadowOf(Looper.getMainLooper()).idle()
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * The click goes to a view inside the row, the list view by default, because the row's
     * listener is set on that view and not on the item view.
     */
    private fun RecyclerView.tap(position: Int, id: Int = R.id.list) = row(position).findViewById<View>(id).performClick()

    /**
     * Each position is scrolled into view through row, so the subjects come from every item in the
     * adapter and not only the visible ones.
     */
    private fun RecyclerView.subjects() = (0 until adapter!!.itemCount).map { row(it).findViewById<TextView>(R.id.subject).text.toString() }

    /**
     * The progress bar turns GONE once a load has finished, so this waits on it rather than on a
     * row count.
     */
    private fun Activity.idle() = waitFor("the list") { findViewById<View>(R.id.progressBar).visibility == View.GONE }

    /** Pulls [swipe] down, as the user does to refresh. */
    private fun pull(swipe: SwipeRefreshLayout) {
        // The spinner is turned on first and the private listener is then called by reflection, as
        // a real drag does, because setting isRefreshing alone never calls the listener.
        swipe.isRefreshing = true
        SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
                .let { (it.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh() }
    }

    /** Picks a date in the DatePickerDialog that a tap on [field] opens. */
    private fun pick(field: TextView, year: Int, month: Int, day: Int) {
        field.performClick()
        val dialog = ShadowDialog.getLatestDialog() as DatePickerDialog
        // DatePickerDialog months start at zero, so the month given as 10 is set as 9.
        dialog.updateDate(year, month - 1, day)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The click's date callback writes to the field; running its looper makes the new text
        // readable at once.
        shadowOf(field.context.mainLooper).idle()
    }

    @Test
    fun eventsPageRefreshAndOpenTheirDetail() {
        // The drawer's nav_calendar starts EventsActivity without extras.
        val events = start<EventsActivity>(Intent(app, EventsActivity::class.java))
        // A full first page holds ten rows.
        val rows = events.list().loaded(10)
        assertTrue(rows.toString(), rows.containsAll(listOf("งานไหลเรือไฟ", "20-26 ต.ค. 2569", "งานลอยกระทง")))

        // Scrolling to the end of a full page asks for the next one.
        events.list().scrollBy(0, 10_000)
        // Scrolling to the end loads a second page, and the total of 11 shows that this page held
        // a single row.
        events.list().loaded(11)
        events.list().scrollBy(0, 10_000)
        assertTrue(visibleTexts(events.list()).contains("ตลาดนัดชุมชนครั้งที่ 8"))

        // A pull starts again from the first page.
        pull(events.findViewById(R.id.swipeRefreshLayout))
        // The pull reloads, so the count falls back to the first page's ten rows rather than
        // adding to the eleven.
        events.idle()
        assertEquals(10, events.list().adapter!!.itemCount)

        events.list().tap(1)
        val open = events.next()
        assertEquals(DetailActivityTravel::class.java.name, open.component!!.className)
        // The second row, at position 1, carries event id 2.
        assertEquals(2, open.getIntExtra("id", 0))
        assertEquals("events2Detail", open.getStringExtra("fn_name"))
        val detail = start<DetailActivityTravel>(open)
        waitFor("the event's detail") { detail.texts().contains("งานลอยกระทง") }
    }

    @Test
    fun searchReopensTheListFiltered() {
        val events = start<EventsActivity>(Intent(app, EventsActivity::class.java))
        events.list().loaded(10)
        events.findViewById<View>(R.id.calendar_search).performClick()
        val search = start<EventsSearchActivity>(events.next())

        pick(search.findViewById(R.id.start_date), 2026, 10, 1)
        pick(search.findViewById(R.id.end_date), 2026, 11, 30)
        // The field shows the date as day-month-year, while the extras below carry it as
        // year-month-day.
        assertEquals("01-10-2026", search.findViewById<TextView>(R.id.start_date).text.toString())
        search.findViewById<EditText>(R.id.search_word).setText("ลอย")
        search.findViewById<View>(R.id.search_btn).performClick()
        // The search does not return a result; it finishes and starts a new, filtered
        // EventsActivity.
        assertTrue(search.isFinishing)
        val again = search.next()
        assertEquals("2026-10-01", again.getStringExtra("search_by_start_date"))
        assertEquals("2026-11-30", again.getStringExtra("search_by_end_date"))
        val filtered = start<EventsActivity>(again)
        // The one matching row shows only its subject and its date.
        assertEquals(listOf("งานลอยกระทง", "24 พ.ย. 2569"), filtered.list().loaded(1))
    }

    @Test
    fun eventsSayWhenNothingMatchesOrOffline() {
        val none = start<EventsActivity>(Intent(app, EventsActivity::class.java)
                .putExtra("search_by_start_date", "2026-10-01").putExtra("search_by_end_date", "2026-10-31")
                .putExtra("search_by_word", "ลอยกระทง"))
        waitFor("the no-data status") { none.texts().contains("ไม่พบข้อมูล") }

        // Offline each screen says so; its retry loads the list once the network is back.
        val cm = app.getSystemService(ConnectivityManager::class.java)
        // Kept so that each screen can have its network back before its retry.
        val network = cm.activeNetworkInfo
        for (screen in listOf(EventsActivity::class.java, Events2Activity::class.java, Events3Activity::class.java, CalendarActivity::class.java)) {
            // With no active network the screen shows the no-internet text instead of loading.
            shadowOf(cm).setActiveNetworkInfo(null)
            val offline = start<Activity>(Intent(app, screen))
            assertTrue(screen.simpleName, offline.texts().contains(offline.getString(R.string.no_internet)))
            shadowOf(cm).setActiveNetworkInfo(network)
            offline.findViewById<View>(R.id.retry).performClick()
            // The adapter may still be null before the first load, so a missing adapter counts as
            // not loaded.
            waitFor(screen.simpleName) { offline.list().adapter.let { it != null && it.itemCount > 0 } }
        }
    }

    @Test
    fun monthlyEventsShowTheFeaturedEventAndStepThroughMonths() {
        // The seed's events by month; the featured one is the next event from today (else the latest).
        val byMonth = mapOf("ต.ค. 2569" to listOf("งานไหลเรือไฟ"), "พ.ย. 2569" to listOf("งานลอยกระทง"),
                "ม.ค. 2570" to listOf("เดิน-วิ่งการกุศลริมโขง"), "มิ.ย. 2569" to (1..8).map { "ตลาดนัดชุมชนครั้งที่ $it" })
        // No screen of the app starts Events2Activity; it is built without extras.
        val monthly = start<Events2Activity>(Intent(app, Events2Activity::class.java))
        val label = monthly.findViewById<TextView>(R.id.setmonth)
        waitFor("the featured event") { label.text.isNotEmpty() }
        val featured = monthly.findViewById<TextView>(R.id.subject).text.toString()
        fun shown(): List<String> {
            monthly.idle()
            // Months that have no events in the map expect zero rows, so loaded waits only on an
            // empty adapter.
            val expected = byMonth[label.text.toString()].orEmpty()
            monthly.list().loaded(expected.size)
            return monthly.list().subjects()
        }
        assertTrue(shown().contains(featured))

        // A pull loads the month once more, in place of its rows, and the spinner stops.
        val swipe = monthly.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        pull(swipe)
        // The spinner is already off when pull returns, before any background work is awaited.
        assertFalse(swipe.isRefreshing)
        // The background calls and the progress bar are waited on twice, so that shown counts the
        // rows of the reload rather than the rows from before it.
        repeat(2) { awaitBackgroundCalls(); monthly.idle() }
        assertTrue(shown().contains(featured))

        val months = listOf("ม.ค.", "ก.พ.", "มี.ค.", "เม.ย.", "พ.ค.", "มิ.ย.", "ก.ค.", "ส.ค.", "ก.ย.", "ต.ค.", "พ.ย.", "ธ.ค.")
        fun step(label: String, by: Int): String {
            val (m, y) = label.split(" ")
            // Adding 12 keeps i from going negative: for the first month with by −1, i is 11,
            // giving the last month and the year y + 0 − 1, the year before; for the last month
            // with by +1, i is 24, giving the first month and the year y + 2 − 1, the year after.
            val i = months.indexOf(m) + by + 12
            return months[i % 12] + " " + (y.toInt() + i / 12 - 1)
        }
        // imageView21 steps back one month and imageView27 forward one, so after two steps back
        // and three forward the screen ends one month past where it started.
        for ((arrow, by) in listOf(R.id.imageView21 to -1, R.id.imageView21 to -1, R.id.imageView27 to 1, R.id.imageView27 to 1, R.id.imageView27 to 1)) {
            val want = step(label.text.toString(), by)
            monthly.findViewById<View>(arrow).performClick()
            assertEquals(want, label.text.toString())
            // The expected month is the assertion message, so a failure names the month whose rows
            // differ.
            assertEquals(want, byMonth[want].orEmpty(), shown())
        }

        // A tap on the main view opens the featured event in the travel detail screen.
        monthly.findViewById<View>(R.id.main).performClick()
        val open = monthly.next()
        assertEquals(DetailActivityTravel::class.java.name, open.component!!.className)
        assertEquals("events2Detail", open.getStringExtra("fn_name"))
    }

    @Test
    fun activitiesAndTheCalendarList() {
        val menu = Robolectric.buildActivity(MenuAllActivity::class.java).setup().get()
        menu.findViewById<View>(R.id.activity_menu).performClick()
        val activities = start<Events3Activity>(menu.next())
        activities.list().loaded(2)
        assertEquals(listOf("ปลูกต้นไม้เฉลิมพระเกียรติ", "อบรมอาสาสมัครป้องกันภัย"), activities.list().subjects())
        activities.list().tap(0, R.id.action_share)
        // The share intent is a chooser, and the real share is wrapped inside it under
        // EXTRA_INTENT.
        val share = activities.next().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The first row is activity 1, so the shared text ends with that activity's web path.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("/web/activity/1"))
        activities.list().tap(1)
        val open = activities.next()
        // The second row carries id 2, sent as an Int extra.
        assertEquals(2, open.getIntExtra("id", 0))
        assertEquals("activityDetail", open.getStringExtra("fn_name"))

        // No screen of the app starts CalendarActivity; it is built without extras.
        val calendar = start<CalendarActivity>(Intent(app, CalendarActivity::class.java))
        // The calendar list holds three rows, and a meeting's date, title and place all appear
        // among their texts.
        val rows = calendar.list().loaded(3)
        assertTrue(rows.toString(), rows.containsAll(listOf("18 ธ.ค. 2569", "ประชุมสภาเทศบาลสมัยสามัญ", "ณ ห้องประชุมสภาเทศบาล")))
    }
}
