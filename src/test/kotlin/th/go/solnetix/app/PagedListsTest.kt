/*
 * Runs the paged list screens against two server conditions: requests that get no answer, and two
 * refreshes fired back to back. open builds each screen with the extras it needs, and pull fires a
 * refresh through SwipeRefreshLayout's private listener. Each test drains background calls and the
 * main looper before reading the views. Every assertion carries the screen's simple class name, so
 * a failure in the loop names the screen that broke.
 */
package th.go.solnetix.app

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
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
import th.go.solnetix.app.calendar.CalendarActivity
import th.go.solnetix.app.citizenGuide.CitizenGuideActivity
import th.go.solnetix.app.complain.FollowComplainActivity
import th.go.solnetix.app.contactus.FollowContactusActivity
import th.go.solnetix.app.document.DocumentActivity
import th.go.solnetix.app.ebook.EbookActivity
import th.go.solnetix.app.events.EventsActivity
import th.go.solnetix.app.events2.Events2Activity
import th.go.solnetix.app.events3.Events3Activity
import th.go.solnetix.app.follow.FollowActivity
import th.go.solnetix.app.follow.FollowServiceFormActivity
import th.go.solnetix.app.food.FoodActivity
import th.go.solnetix.app.gallery.GalleryActivity
import th.go.solnetix.app.live.LiveActivity
import th.go.solnetix.app.news.NewsActivity
import th.go.solnetix.app.news.fragment.NewsFragment1
import th.go.solnetix.app.otop.OtopActivity
import th.go.solnetix.app.personal_board.PersonalBoardActivity
import th.go.solnetix.app.video.VideoActivity
import th.go.solnetix.app.water.WaterActivity

/**
 * The paged lists: a page that gets no answer stops the spinner, and a first page says so with retry;
 * a refresh drops the answers it replaced.
 */
@RunWith(RobolectricTestRunner::class)
class PagedListsTest {
    @get:Rule
    val server = StandInServerRule()

    private val app get() = RuntimeEnvironment.getApplication()

    /** Opens [cls] with the extras that its callers give: documents a "cmd", guides a "cid". */
    private fun <T : Activity> open(cls: Class<T>): T {
        val intent = Intent(app, cls)
        if (cls == DocumentActivity::class.java) intent.putExtra("cmd", "news_datacenter")
        if (cls == CitizenGuideActivity::class.java) intent.putExtra("cid", "1")
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    /**
     * Finds the refresh layout under root, so both an activity's decor view and a fragment's view
     * work. It then calls the listener's onRefresh, as a pull would.
     */
    private fun pull(root: View) {
        val layout = root.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(layout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    @Test
    fun aPageWithoutAnAnswerStopsTheSpinnerAndAFirstPageSaysSo() {
        loginAs("0812345678", "user1234")
        // From here on the server leaves requests unanswered, so every screen's first page fails.
        server.noAnswer()
        for (cls in listOf(FollowContactusActivity::class.java, DocumentActivity::class.java, LiveActivity::class.java,
                CalendarActivity::class.java, GalleryActivity::class.java, EbookActivity::class.java, Events3Activity::class.java,
                FoodActivity::class.java, OtopActivity::class.java, WaterActivity::class.java, FollowActivity::class.java,
                FollowComplainActivity::class.java, EventsActivity::class.java, NewsActivity::class.java,
                VideoActivity::class.java, CitizenGuideActivity::class.java, FollowServiceFormActivity::class.java,
                PersonalBoardActivity::class.java)) {
            val screen = open(cls)
            // Drains the background calls, then idles the main looper so their failure callbacks
            // have updated the views before the checks.
            awaitBackgroundCalls()
            shadowOf(Looper.getMainLooper()).idle()
            // For every screen the spinner must be hidden, the status must read no_internet, and
            // retry must be shown.
            assertFalse(cls.simpleName, screen.findViewById<View>(R.id.progressBar).isShown)
            val status = screen.findViewById<TextView>(R.id.text_status)
            assertTrue(cls.simpleName, status.isShown && status.text.toString() == app.getString(R.string.no_internet))
            assertTrue(cls.simpleName, screen.findViewById<View>(R.id.retry).isShown)
        }
    }

    @Test
    fun aRefreshDropsTheAnswerToTheRequestItReplaced() {
        // Zero while the list has no adapter yet.
        fun rows(root: View) = root.findViewById<RecyclerView>(R.id.recyclerview).adapter?.itemCount ?: 0
        // Some screens ask for the list from the answer to another call: the answers come in rounds.
        fun settle() = repeat(3) {
            Thread.sleep(50)
            awaitBackgroundCalls()
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Waits for the first page, settles, records the row count, fires two refreshes back to
        // back and settles again; the count must not change. With four rows shown, keeping the
        // answers to both refreshes would leave eight.
        fun check(name: String, root: View) {
            waitFor("the first page of $name") { rows(root) > 0 }
            settle()
            val shown = rows(root)
            pull(root)
            pull(root)
            settle()
            assertEquals(name, shown, rows(root))
        }
        for (cls in listOf(LiveActivity::class.java, Events2Activity::class.java, GalleryActivity::class.java, OtopActivity::class.java,
                FoodActivity::class.java, CitizenGuideActivity::class.java)) {
            // Activities are checked from their decor view, and the fragment below from its own
            // view.
            check(cls.simpleName, open(cls).window.decorView)
        }
        // NewsFragment1 has no activity of its own, so it is hosted in a bare FragmentActivity.
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val news = NewsFragment1()
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, news).commitNow()
        check("NewsFragment1", news.requireView())
    }
}
