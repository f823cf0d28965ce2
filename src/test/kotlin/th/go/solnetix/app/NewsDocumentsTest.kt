/*
 * Drives the news, important-news, home-tab, network-news, detail and document screens against the
 * server rule, checking what each screen shows and which intent each tap starts. Every test builds
 * a screen, waits for its list through loaded, and taps rows through row and tap. It reads each
 * started intent with next and often passes it to start to open the following screen. online
 * switches the shadowed connectivity between the network captured at first use and none, so
 * offline cases call it before the screen is built. pull fires a swipe refresh without simulating
 * a gesture.
 */
package th.go.solnetix.app

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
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
import th.go.solnetix.app.document.DocumentActivity
import th.go.solnetix.app.fav.FavoriteActivity
import th.go.solnetix.app.main.DetailActivity
import th.go.solnetix.app.main.FileDetailActivity
import th.go.solnetix.app.main.FullscreenInternalActivity
import th.go.solnetix.app.news.NewsActivity
import th.go.solnetix.app.news.NewsFragmentActivity
import th.go.solnetix.app.news.fragment.NewsFragment1

/** News, important news, the home news tabs, network news, the detail screens and documents. */
@RunWith(RobolectricTestRunner::class)
class NewsDocumentsTest {
    @get:Rule
    val server = StandInServerRule()

    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Builds the activity named by the intent's component and runs it through Robolectric's setup
     * (create, start, resume, visible). The intent must name a component or the !! throws, and T
     * is checked only by the unchecked cast once the caller uses the result.
     */
    private fun <T : Activity> start(intent: Intent): T {
        @Suppress("UNCHECKED_CAST")
        return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).setup().get()
    }

    /**
     * Pops the next intent this activity started, so each call returns a different one, and null
     * once all have been read.
     */
    private fun Activity.next(): Intent = shadowOf(this).nextStartedActivity

    private fun Activity.list(): RecyclerView = findViewById(R.id.recyclerview)

    /**
     * Waits until the adapter holds exactly n items and at least one row is laid out, then returns
     * the texts visible in the list. For example, loaded(4) on the news screen passes only after
     * all four records are bound.
     */
    private fun RecyclerView.loaded(n: Int): List<String> {
        waitFor("$n rows") { adapter!!.itemCount == n && childCount > 0 }
        return visibleTexts(this)
    }

    /**
     * Scrolling and then idling the main looper lets the layout pass create the holder. Without
     * the idle, findViewHolderForAdapterPosition can return null and the !! throws.
     */
    private fun RecyclerView.row(position: Int): View {
        scrollToPosition(position)
        shadowOf(Looper.getMainLooper()).idle()
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * Clicks the view with this id inside the row at position. The default R.id.list is the row's
     * own tap target, and the share and bookmark tests pass their button ids.
     */
    private fun RecyclerView.tap(position: Int, id: Int = R.id.list) = row(position).findViewById<View>(id).performClick()

    private val cm get() = app.getSystemService(ConnectivityManager::class.java)
    /**
     * Lazy, so the connected network is read on first use, before online(false) clears it. Read
     * later it would already be null, and online(true) could not restore it.
     */
    private val network by lazy { cm.activeNetworkInfo }

    private fun online(on: Boolean) {
        val connected = network
        shadowOf(cm).setActiveNetworkInfo(if (on) connected else null)
    }

    /**
     * Reads SwipeRefreshLayout's private listener field and calls onRefresh directly, the same
     * callback a user's pull would fire. It throws if no listener was set.
     */
    private fun pull(swipe: SwipeRefreshLayout) {
        val f = SwipeRefreshLayout::class.java.getDeclaredField("mListener")
        f.isAccessible = true
        (f.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    @Test
    fun newsGridOpensItsDetail() {
        // The drawer's nav_news starts NewsActivity without extras.
        val news = start<NewsActivity>(Intent(app, NewsActivity::class.java))
        // The two subjects and one date must all be among the rows' visible texts.
        val rows = news.list().loaded(4)
        assertTrue(rows.toString(), rows.containsAll(listOf("เทศบาลจัดกิจกรรมวันเด็กแห่งชาติ", "10 ธ.ค. 2569", "แจ้งเตือนระดับน้ำโขงสูงขึ้น")))

        news.list().tap(0)
        // The started intent is only recorded, so it is read back here and then started for real.
        val open = news.next()
        assertEquals(DetailActivity::class.java.name, open.component!!.className)
        assertEquals("newsDetail", open.getStringExtra("fn_name"))
        val detail = start<DetailActivity>(open)
        // The subject view stays empty until the detail answer arrives, so it marks the load.
        waitFor("the news detail") { detail.findViewById<TextView>(R.id.subject).text.isNotEmpty() }
        val texts = detail.texts()
        assertTrue(texts.toString(), texts.containsAll(listOf("ข่าวสาร", "เทศบาลจัดกิจกรรมวันเด็กแห่งชาติ",
                "10 ธ.ค. 2569", "ขอเชิญเด็กและผู้ปกครองร่วมกิจกรรมที่สนามกีฬาเทศบาล")))

        // The picture opens full screen with the record's images.
        val pager = detail.findViewById<ViewPager>(R.id.detail_image)
        // The pager adds its pages only after the record's images arrive.
        waitFor("the picture") { pager.childCount > 0 }
        pager.getChildAt(0).findViewById<View>(R.id.top_img).performClick()
        val images = detail.next()
        assertEquals(FullscreenInternalActivity::class.java.name, images.component!!.className)
        // The images extra carries the record's image paths as one string, so a substring check is
        // used.
        assertTrue(images.getStringExtra("images")!!.contains("/files/news-1.png"))
    }

    @Test
    fun newsOfflineRetryAndRefresh() {
        // Offline before the screen is built, so its first load goes straight to the no-internet
        // status with retry.
        online(false)
        val news = start<NewsActivity>(Intent(app, NewsActivity::class.java))
        assertTrue(news.texts().contains(news.getString(R.string.no_internet)))
        assertTrue(news.findViewById<View>(R.id.retry).isShown)

        online(true)
        news.findViewById<View>(R.id.retry).performClick()
        news.list().loaded(4)

        // A pull reloads the first page in place of the rows shown, not after them.
        pull(news.findViewById(R.id.swipeRefreshLayout))
        // The progress bar going GONE marks the end of the reload. Four rows then, where an
        // appended page would leave eight.
        waitFor("the reload") { news.findViewById<View>(R.id.progressBar).visibility == View.GONE }
        assertEquals(4, news.list().adapter!!.itemCount)
    }

    @Test
    fun importantNewsFromTheMenuSharesBookmarksAndOpens() {
        // The menu screen is built without an intent. Its important-news tile only starts an
        // activity, which is read back with next.
        val menu = Robolectric.buildActivity(MenuAllActivity::class.java).setup().get()
        menu.findViewById<View>(R.id.news_important_menu).performClick()
        val open = menu.next()
        assertEquals("newsImportantList", open.getStringExtra("fn_name"))
        val important = start<NewsFragmentActivity>(open)
        val rows = important.list().loaded(1)
        assertTrue(important.texts().contains("ข่าวสำคัญ"))
        // Only one record is in the important list, so the rows are exactly that subject.
        assertEquals(listOf("แจ้งเตือนระดับน้ำโขงสูงขึ้น"), rows)

        important.list().tap(0, R.id.action_share)
        // The share tap starts an intent that carries the ACTION_SEND intent in EXTRA_INTENT, as
        // Intent.createChooser does.
        val share = important.next().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        // The shared text ends with the web path of record 4, the same id the row tap passes
        // below.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("/web/news/4"))

        // A bookmarked row is listed in the favourites; a second tap takes it off again.
        important.list().tap(0, R.id.action_bookmark)
        // Each FavoriteActivity is built fresh, so it reads the favourites as they stand after the
        // latest tap.
        val favourites = Robolectric.buildActivity(FavoriteActivity::class.java).setup().get()
        waitFor("the favourites") { favourites.texts().contains("แจ้งเตือนระดับน้ำโขงสูงขึ้น") }
        important.list().tap(0, R.id.action_bookmark)
        // After the second tap, a fresh favourites screen shows its empty-list text.
        assertTrue(Robolectric.buildActivity(FavoriteActivity::class.java).setup().get().texts().contains("ยังไม่มีรายการโปรด"))

        important.list().tap(0)
        val detail = important.next()
        assertEquals(4, detail.getIntExtra("id", 0))
        assertEquals("newsDetail", detail.getStringExtra("fn_name"))
    }

    @Test
    fun homeTabsAndNetworkNewsListTheirOwnNews() {
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val pager = home.findViewById<ViewPager>(R.id.news_pager)
        // Reads a tab's list from the fragment manager, so index i follows the order the fragments
        // were added in.
        fun tab(i: Int): RecyclerView = home.supportFragmentManager.fragments[i].requireView().findViewById(R.id.recyclerview)
        // Both fragments must exist before tab(1) can be read.
        waitFor("both news tabs") { home.supportFragmentManager.fragments.size == 2 }
        assertEquals(listOf("เทศบาลจัดกิจกรรมวันเด็กแห่งชาติ", "ประกาศประกวดราคาจ้างก่อสร้างถนน คสล."), tab(0).loaded(2))
        // Tab 1's rows are read after the pager moves to it.
        pager.currentItem = 1
        assertEquals(listOf("ประกาศรายชื่อผู้มีสิทธิรับเงินฝากคืน"), tab(1).loaded(1))

        // NewsFragment1, hosted alone in a bare FragmentActivity, lists the same two records as
        // home tab 0.
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, NewsFragment1()).commitNow()
        assertEquals(listOf("เทศบาลจัดกิจกรรมวันเด็กแห่งชาติ", "ประกาศประกวดราคาจ้างก่อสร้างถนน คสล."), host.list().loaded(2))
    }

    @Test
    fun networkNewsOfflineAsksUntilOnline() {
        online(false)
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, NewsFragment1()).commitNow()
        // The latest dialog is the fragment's no-internet prompt.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(host.getString(R.string.no_internet), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // OK while still offline asks again; once online it loads the news.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Idling lets the positive button's handling show the next dialog before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        val again = ShadowDialog.getLatestDialog() as AlertDialog
        // A new, showing dialog instead of the first one proves that the prompt asked again.
        assertTrue(again !== dialog && again.isShowing)
        online(true)
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        host.list().loaded(2)
    }

    @Test
    fun detailsAndDocumentsSayWhenMissingOrOffline() {
        val missing = Intent(app, DetailActivity::class.java).putExtra("id", 99).putExtra("title", "ข่าวสาร").putExtra("fn_name", "newsDetail")
        // Record 99 has no data on the server, so the detail ends in the no-data status.
        val detail = start<DetailActivity>(missing)
        waitFor("the no-data status") { detail.texts().contains(detail.getString(R.string.nodata)) }

        online(false)
        // The same intent, started offline, stops at the no-internet text without loading.
        val offline = start<DetailActivity>(missing)
        assertTrue(offline.texts().contains(offline.getString(R.string.no_internet)))
        // The file list and the documents screen make the same offline check.
        val files = start<FileDetailActivity>(Intent(app, FileDetailActivity::class.java).putExtra("id", 2).putExtra("fn_name", "documentFile"))
        assertTrue(files.texts().contains(files.getString(R.string.no_internet)))
        val documents = start<DocumentActivity>(Intent(app, DocumentActivity::class.java).putExtra("cmd", "news_datacenter"))
        assertTrue(documents.texts().contains(documents.getString(R.string.no_internet)))
        online(true)
        // Back online, retry loads both documents.
        documents.findViewById<View>(R.id.retry).performClick()
        documents.list().loaded(2)
    }

    @Test
    fun documentsOpenTheFileOrItsFileList() {
        val menu = Robolectric.buildActivity(MenuAllActivity::class.java).setup().get()
        menu.findViewById<View>(R.id.document_menu).performClick()
        val documents = start<DocumentActivity>(menu.next())
        assertEquals(listOf("แผนพัฒนาท้องถิ่น พ.ศ. 2566-2570", "เทศบัญญัติงบประมาณรายจ่าย ประจำปี 2570"), documents.list().loaded(2))

        // One file opens at once; several open the document's file list.
        documents.list().tap(0)
        // Document 1's single file opens as ACTION_VIEW on its web address, handed to whatever app
        // handles it.
        val pdf = documents.next()
        assertEquals(Intent.ACTION_VIEW, pdf.action)
        assertTrue(pdf.dataString!!.endsWith("/web/document/1"))
        documents.list().tap(1)
        val open = documents.next()
        assertEquals(FileDetailActivity::class.java.name, open.component!!.className)
        val files = start<FileDetailActivity>(open)
        val list = files.findViewById<ListView>(R.id.list_file)
        // The ListView adapter fills once document 2's file list arrives, with two entries.
        waitFor("the document's files") { list.adapter.count == 2 }
        assertTrue(files.texts().containsAll(listOf("เอกสาร", "เทศบัญญัติ (ฉบับเต็ม)", "รายละเอียดประกอบงบประมาณ")))
        // Clicking the second file opens its detail address.
        shadowOf(list).performItemClick(1)
        assertTrue(files.next().dataString!!.endsWith("/web/document/2/detail"))
    }
}
