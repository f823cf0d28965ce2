/*
 * Drives the e-book, gallery, video and live lists and the two full-screen image viewers against a
 * StandInServerRule built for each test. Most steps tap a row and take the intent that tap queued.
 * The test either checks that intent's action and link, or builds the next screen from it with
 * start(). The RecyclerView helpers wait for rows to load, scroll a position into view and tap a
 * child view. Viewers report their place through the "x / y" counter text.
 */
package th.go.solnetix.app

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import th.go.solnetix.app.ebook.EbookActivity
import th.go.solnetix.app.gallery.GalleryActivity
import th.go.solnetix.app.library.utils.User
import th.go.solnetix.app.live.LiveActivity
import th.go.solnetix.app.main.DetailActivity
import th.go.solnetix.app.main.FullscreenInternalActivity
import th.go.solnetix.app.video.VideoActivity

/** E-books, the gallery, videos, live broadcasts and the full-screen image viewers. */
@RunWith(RobolectricTestRunner::class)
class MediaTest {
    @get:Rule
    val server = StandInServerRule()

    /**
     * A getter, so the application is looked up on each use and not captured when the test object
     * is made.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Builds whatever class the intent names, so any started intent can be followed. The caller's
     * T is not checked against that class, so a mismatch surfaces only where the result is used.
     */
    private fun <T : Activity> start(intent: Intent): T {
        @Suppress("UNCHECKED_CAST")
        return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).setup().get()
    }

    /**
     * Takes the next started intent and removes it from the queue.
     */
    private fun Activity.next(): Intent = shadowOf(this).nextStartedActivity

    private fun Activity.list(): RecyclerView = findViewById(R.id.recyclerview)

    /**
     * The condition requires at least one laid-out child as well as n items, so the texts are read
     * only after rows exist on screen.
     */
    private fun RecyclerView.loaded(n: Int): List<String> {
        waitFor("$n rows") { adapter!!.itemCount == n && childCount > 0 }
        return visibleTexts(this)
    }

    /**
     * Idling the main looper runs the layout that the scroll posted. The holder is then bound, or
     * the !! fails at once for a position that was not bound.
     */
    private fun RecyclerView.row(position: Int): View {
        scrollToPosition(position)
        shadowOf(Looper.getMainLooper()).idle()
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * R.id.list is the row's tappable area; another id, such as the share button, can be given.
     */
    private fun RecyclerView.tap(position: Int, id: Int = R.id.list) = row(position).findViewById<View>(id).performClick()

    /**
     * Scrolls to every position in turn, so subjects below the first screenful are read too.
     */
    private fun RecyclerView.subjects() = (0 until adapter!!.itemCount).map { row(it).findViewById<TextView>(R.id.subject).text.toString() }

    /**
     * The counter reads as "current / total", with the current page counted from one.
     */
    private fun Activity.counter(): String = findViewById<TextView>(R.id.page_image).text.toString()

    @Test
    fun ebookSheetOpensThePdfOrTheCover() {
        // The drawer's nav_ebook starts EbookActivity without extras.
        val ebooks = start<EbookActivity>(Intent(app, EbookActivity::class.java))
        assertEquals(listOf("วารสารเทศบาล ฉบับที่ 1/2569", "คู่มือประชาชน"), ebooks.list().loaded(2))

        // The row tap opens a bottom sheet, which is taken as the latest dialog.
        ebooks.list().tap(1)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.menu_bottom_sheet_open_pdf).performClick()
        val pdf = ebooks.next()
        assertEquals(Intent.ACTION_VIEW, pdf.action)
        // Row 1 is the second e-book, so its PDF link ends in ebook/2.
        assertTrue(pdf.dataString!!.endsWith("/web/ebook/2"))

        // The same row is tapped again to reopen the sheet, this time for the cover image.
        ebooks.list().tap(1)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.menu_bottom_sheet_open_img).performClick()
        val cover = start<FullscreenInternalActivity>(ebooks.next())
        // The cover is passed as a one-image list, so the viewer shows "1 / 1".
        assertEquals("1 / 1", cover.counter())
        assertTrue(cover.intent.getStringExtra("images")!!.contains("/files/ebook-2.png"))
    }

    @Test
    fun galleryOpensItsDetailAndItsPictures() {
        val menu = Robolectric.buildActivity(MenuAllActivity::class.java).setup().get()
        menu.findViewById<View>(R.id.gallery_menu).performClick()
        // The gallery screen is built from the intent the menu tap queued.
        val gallery = start<GalleryActivity>(menu.next())
        gallery.list().loaded(3)
        assertEquals(listOf("ภาพงานไหลเรือไฟ 2569", "ภาพกิจกรรมวันแม่", "วิดีโอแนะนำเทศบาล"), gallery.list().subjects())
        // Only the video carries the play mark.
        assertEquals(listOf(View.GONE, View.GONE, View.VISIBLE), (0..2).map { gallery.list().row(it).findViewById<View>(R.id.playIcon).visibility })

        gallery.list().tap(0)
        val open = gallery.next()
        assertEquals(DetailActivity::class.java.name, open.component!!.className)
        val detail = start<DetailActivity>(open)
        // The detail loads its content after it starts, so the test waits until the subject
        // appears before checking the other texts.
        waitFor("the gallery detail") { detail.texts().contains("ภาพงานไหลเรือไฟ 2569") }
        assertTrue(detail.texts().contains("ภาพกิจกรรม"))

        // Both pictures are pages of the top pager; a tap on the second opens the viewer at it.
        val pager = detail.findViewById<ViewPager>(R.id.detail_image)
        // The wait needs both picture pages to be present as children of the pager before the
        // second one is tapped.
        waitFor("the pictures") { pager.childCount == 2 }
        pager.getChildAt(1).findViewById<View>(R.id.top_img).performClick()
        val viewer = start<FullscreenInternalActivity>(detail.next())
        // The second picture opens the viewer at its own place, so the counter reads "2 / 2".
        assertEquals("2 / 2", viewer.counter())

        // A video opens from its picture.
        gallery.list().tap(2)
        val video = start<DetailActivity>(gallery.next())
        // The play button is shown only once the video's detail has loaded.
        waitFor("the video's detail") { video.findViewById<View>(R.id.play_video).isShown }
        video.findViewById<View>(R.id.play_video).performClick()
        val watch = video.next()
        assertEquals(Intent.ACTION_VIEW, watch.action)
        assertTrue(watch.dataString!!.endsWith("/web/video/intro"))
    }

    @Test
    fun videosAndLiveBroadcastsOpenTheirLinks() {
        // No screen of the app starts these two; they are built as the manifest registers them, without extras.
        val videos = start<VideoActivity>(Intent(app, VideoActivity::class.java))
        assertEquals(listOf("แนะนำเทศบาลเมืองตัวอย่าง", "วิธีแยกขยะในครัวเรือน"), videos.list().loaded(2))
        videos.list().tap(1)
        assertTrue(videos.next().dataString!!.endsWith("/web/video/2"))
        videos.list().tap(0, R.id.action_share)
        // The share tap starts a chooser, and the share intent itself is carried inside it as
        // EXTRA_INTENT.
        val share = videos.next().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("/web/video/1"))

        val live = start<LiveActivity>(Intent(app, LiveActivity::class.java))
        assertEquals(listOf("ถ่ายทอดสดการประชุมสภาเทศบาล", "ถ่ายทอดสดงานลอยกระทง"), live.list().loaded(2))
        // The live screen shows its heading as well as its list.
        assertTrue(live.texts().contains("ถ่ายทอดสด"))
        live.list().tap(0)
        val watch = live.next()
        assertEquals(Intent.ACTION_VIEW, watch.action)
        assertTrue(watch.dataString!!.endsWith("/web/live/1"))
    }

    @Test
    fun fullScreenViewersCountFromTheGivenPosition() {
        // Builds a JSON array of three images with ids 1 to 3, each pointing at files/p<id>.png on
        // the test server.
        val images = "[" + (1..3).joinToString(",") { "{\"id\":$it,\"img\":\"${server.server.baseUrl()}files/p$it.png\"}" } + "]"
        for (screen in listOf(FullscreenInternalActivity::class.java, FullScreenImage::class.java)) {
            // Position 2 is zero-based, so both viewers open on the third image and show "3 / 3".
            val viewer = start<Activity>(Intent(app, screen).putExtra("images", images).putExtra("position", 2))
            val pager = viewer.findViewById<ViewPager>(R.id.pager)
            assertEquals(screen.simpleName, 2, pager.currentItem)
            assertEquals(screen.simpleName, "3 / 3", viewer.counter())
            // Moving the pager back to page 0 updates the counter right away to "1 / 3".
            pager.currentItem = 0
            assertEquals(screen.simpleName, "1 / 3", viewer.counter())
            viewer.findViewById<View>(R.id.action_back).performClick()
            assertTrue(viewer.isFinishing)
        }
    }

    @Test
    fun mediaScreensOfflineOfferRetryThatLoads() {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val network = cm.activeNetworkInfo
        User(app) // sets up the preferences the gallery's rows read, as the home screen does at launch
        for (screen in listOf(EbookActivity::class.java, GalleryActivity::class.java, VideoActivity::class.java, LiveActivity::class.java)) {
            // Connectivity is cut again on every pass, because the previous pass restored it for
            // its retry.
            shadowOf(cm).setActiveNetworkInfo(null)
            val activity = start<Activity>(Intent(app, screen))
            assertTrue(screen.simpleName, activity.texts().contains(activity.getString(R.string.no_internet)))
            shadowOf(cm).setActiveNetworkInfo(network)
            activity.findViewById<View>(R.id.retry).performClick()
            // The adapter may still be null before the retried load, so both its presence and a
            // non-zero count are checked.
            waitFor(screen.simpleName) { activity.list().adapter.let { it != null && it.itemCount > 0 } }
        }
    }
}
