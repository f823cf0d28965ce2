/*
 * Drives the app's web information pages, the personal board directory, the notices and the
 * favourites through Robolectric, against a StandInServerRule created for each test. Each test
 * builds a screen, taps a menu item, list row or tab, and then reads the intent that tap queued.
 * It builds the next screen from that intent, so started intents must be taken in the order they
 * were started. Web pages are checked by the last URL their WebView loaded. Lists are checked
 * through the rows the RecyclerView has actually bound.
 */
package th.go.solnetix.app

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.pixplicity.easyprefs.library.Prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import th.go.solnetix.app.aboutus.BoardActivity
import th.go.solnetix.app.aboutus.InfoActivity
import th.go.solnetix.app.ceo.MapDetailActivity
import th.go.solnetix.app.fav.FavoriteActivity
import th.go.solnetix.app.library.adapter.ShowlistFavorite
import th.go.solnetix.app.main.DetailActivity
import th.go.solnetix.app.main.LoginActivity
import th.go.solnetix.app.notice.NoticeActivity
import th.go.solnetix.app.personal_board.PersonalBoardActivity
import th.go.solnetix.app.provinceContent.ProvinceContentActivity

/** The web info pages, the personal board, the notices and the favourites. */
@RunWith(RobolectricTestRunner::class)
class InfoPagesTest {
    /**
     * Kotlin puts the annotation on the property's getter, because JUnit reads rules through
     * public members and a Kotlin property's field is private.
     */
    @get:Rule
    val server = StandInServerRule()

    /**
     * Robolectric removes the intent it returns from the application's queue of started
     * activities, so each started screen can be taken only once.
     */
    private fun started(): Intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    /**
     * Asserts which screen the last tap started, then builds that screen from the same intent so
     * its extras reach it. The setup() call runs the screen through create, start and resume.
     */
    private fun <T : Activity> next(cls: Class<T>): T {
        val intent = started()
        assertEquals(cls.name, intent.component!!.className)
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    /**
     * Stays null when the screen never called loadUrl, which the offline test relies on.
     */
    private fun loaded(a: Activity): String? = shadowOf(a.findViewById<WebView>(R.id.webView)).lastLoadedUrl

    /**
     * For example, page("board") gives the server's base URL followed by "app/board".
     */
    private fun page(name: String) = server.server.baseUrl() + "app/" + name

    /**
     * The condition needs both an exact row count and a bound first row, so it is not met while
     * the adapter still holds a different number of rows.
     */
    private fun list(a: Activity, rows: Int): RecyclerView {
        val list = a.findViewById<RecyclerView>(R.id.recyclerview)
        waitFor("$rows rows") { list.adapter!!.itemCount == rows && list.findViewHolderForAdapterPosition(0) != null }
        return list
    }

    /** Row [i] of [list], scrolled into view. */
    private fun row(list: RecyclerView, i: Int): View {
        // A holder exists only after the layout pass that the scroll requests, hence the wait
        // before reading it.
        list.scrollToPosition(i)
        waitFor("row $i") { list.findViewHolderForAdapterPosition(i) != null }
        return list.findViewHolderForAdapterPosition(i)!!.itemView
    }

    @Test
    fun infoPagesLoadTheirPages() {
        // One menu screen serves both taps; each performClick queues its own intent for next() to
        // take.
        val menu = Robolectric.buildActivity(MenuAllActivity::class.java).setup().get()
        menu.findViewById<View>(R.id.general_menu).performClick()
        assertEquals(page("information_ios_preview"), loaded(next(InfoActivity::class.java)))
        menu.findViewById<View>(R.id.policy_menu).performClick()
        val policy = next(InfoActivity::class.java)
        assertEquals(page("contentPrivacyPolicy"), loaded(policy))
        // The policy page also sets its own title, which the general page's assertion does not
        // cover.
        assertEquals("นโยบายความเป็นส่วนตัว", policy.findViewById<TextView>(R.id.title_news).text.toString())

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // performIdentifierAction triggers the drawer's item-selected handling as a tap would,
        // without opening the drawer.
        main.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_board, 0)
        val board = next(BoardActivity::class.java)
        assertEquals(page("board"), loaded(board))
        val web = board.findViewById<WebView>(R.id.webView)
        // A true result means the screen's WebViewClient handled the link itself, and the next
        // assertion shows it loaded the link into the same WebView.
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, page("board/2")))
        assertEquals(page("board/2"), loaded(board))

        // Built directly with no intent: the general page loads first, content2 switches pages,
        // and content1 switches back, so each tab is checked in both directions.
        val province = Robolectric.buildActivity(ProvinceContentActivity::class.java).setup().get()
        assertEquals(page("general"), loaded(province))
        province.findViewById<View>(R.id.content2).performClick()
        assertEquals(page("history_office"), loaded(province))
        province.findViewById<View>(R.id.content1).performClick()
        assertEquals(page("general"), loaded(province))
    }

    @Test
    fun infoPagesOfflineShowNoInternet() {
        val app = RuntimeEnvironment.getApplication()
        // A null active network makes every screen in the loop start offline; Robolectric gives
        // each test a fresh application, so the change does not reach other tests.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        for (cls in listOf(InfoActivity::class.java, BoardActivity::class.java, ProvinceContentActivity::class.java)) {
            val page = Robolectric.buildActivity(cls).setup().get()
            // The class name is the assertion message, so a failure names the screen that did not
            // show the status.
            assertEquals(cls.simpleName, View.VISIBLE, page.findViewById<View>(R.id.show_status).visibility)
            assertEquals(app.getString(R.string.no_internet), page.findViewById<TextView>(R.id.text_status).text.toString())
            // Null here means the WebView was never asked to load anything while offline.
            assertNull(loaded(page))
        }
    }

    @Test
    fun personalBoardSpinnerFiltersTheDirectory() {
        val menu = Robolectric.buildActivity(MenuAllActivity::class.java).setup().get()
        menu.findViewById<View>(R.id.palace_menu).performClick()
        val board = next(PersonalBoardActivity::class.java)
        // Each call waits for exactly n rows, then scrolls to every row in turn and reads its full
        // name, so rows beyond the first screenful are read too.
        val names = { n: Int -> val l = list(board, n); (0 until n).map { row(l, it).findViewById<TextView>(R.id.fullname).text.toString() } }
        assertEquals(listOf("นายประเสริฐ มั่นคง", "นางกมลา ทองดี", "นายสุเมธ ทำดี"), names(3))
        // A holder that hid the last row's empty phone and e-mail shows them for the rows that have them.
        val shown = board.findViewById<RecyclerView>(R.id.recyclerview)
        // The cast lets the test call create and bind with a plain ViewHolder, whatever holder
        // type the adapter declares.
        @Suppress("UNCHECKED_CAST") val rows = shown.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        // View type 0 is passed, and the single holder is then bound to rows 2, 0 and 1 in turn.
        val holder = rows.onCreateViewHolder(shown, 0)
        rows.onBindViewHolder(holder, 2)
        rows.onBindViewHolder(holder, 0)
        assertEquals(View.VISIBLE, holder.itemView.findViewById<View>(R.id.vemail).visibility)
        rows.onBindViewHolder(holder, 1)
        assertEquals(View.VISIBLE, holder.itemView.findViewById<View>(R.id.vtel1).visibility)

        // Robolectric's own Spinner.setSelection also calls the listener at once, besides Android's call.
        System.setProperty("robolectric.useRealSpinnerSelection", "true")
        // The finally block clears the property even when an assertion fails, so later tests keep
        // Robolectric's default spinner behaviour.
        try {
            val spinner = board.findViewById<Spinner>(R.id.cate_list)
            // Selection 1 keeps two of the three people, selection 2 keeps the other one, and
            // selection 3 matches no one.
            spinner.setSelection(1)
            assertEquals(listOf("นายประเสริฐ มั่นคง", "นางกมลา ทองดี"), names(2))
            spinner.setSelection(2)
            assertEquals(listOf("นายสุเมธ ทำดี"), names(1))
            spinner.setSelection(3)
            // No row ever binds when the list is empty, so list() cannot be used here; the wait is
            // on the status view instead.
            waitFor("no one") { board.findViewById<View>(R.id.show_status).visibility == View.VISIBLE }
            assertEquals("ไม่พบข้อมูล", board.findViewById<TextView>(R.id.text_status).text.toString())
        } finally {
            System.clearProperty("robolectric.useRealSpinnerSelection")
        }
    }

    @Test
    fun personalBoardRetriesOfflineAndStopsItsSpinnerWithoutAnAnswer() {
        // The current network is kept so that the retry can run after connectivity comes back.
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        val network = cm.activeNetworkInfo
        shadowOf(cm).setActiveNetworkInfo(null)
        val board = Robolectric.buildActivity(PersonalBoardActivity::class.java).setup().get()
        // Offline, the screen offers the retry button instead of loading.
        assertTrue(board.findViewById<View>(R.id.retry).isShown)
        shadowOf(cm).setActiveNetworkInfo(network)
        board.findViewById<View>(R.id.retry).performClick()
        // After the retry the full directory of three people loads.
        list(board, 3)

        // The selection's request is made while the server is set by noAnswer().
        // awaitBackgroundCalls then lets that call finish, and only then is the progress bar
        // expected to hide.
        server.noAnswer()
        board.findViewById<Spinner>(R.id.cate_list).setSelection(1)
        awaitBackgroundCalls()
        waitFor("the spinner to stop") { !board.findViewById<View>(R.id.progressBar).isShown }
    }

    @Test
    fun noticesOpenFromTheHomeToolbarListTheUsersNotificationsAndOpenThem() {
        // A guest's tap on the home screen's notices goes through login to the notices.
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // clickMenuItem sends the toolbar item to the activity's options-item handling, as a tap
        // would.
        shadowOf(home).clickMenuItem(R.id.action_notice)
        // Built from the intent the home screen started, so any extras it carries reach the
        // notices screen.
        val guest = Robolectric.buildActivity(NoticeActivity::class.java, started()).setup().get()
        // A guest is sent on to login with a redirect extra naming the notices screen, and the
        // notices screen finishes itself.
        val toLogin = started()
        assertEquals("NoticeActivity", toLogin.getStringExtra("redirect"))
        assertTrue(guest.isFinishing)
        val login = Robolectric.buildActivity(LoginActivity::class.java, toLogin).setup().get()
        // These credentials must be accepted for the login screen to finish, and the wait below
        // depends on that.
        login.findViewById<EditText>(R.id.username).setText("0812345678")
        login.findViewById<EditText>(R.id.password).setText("user1234")
        login.findViewById<View>(R.id.login).performClick()
        waitFor("the login") { login.isFinishing }
        // After login the redirect extra leads back to the notices screen.
        assertEquals(NoticeActivity::class.java.name, started().component!!.className)

        // A member's home screen shows the count stored at login.
        val member = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The "(2)" in the title is the notice count saved at login, read when the home screen
        // builds its menu.
        assertEquals("แจ้งเตือน (2)", member.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_notice).title)
        shadowOf(member).clickMenuItem(R.id.action_notice)
        val notices = Robolectric.buildActivity(NoticeActivity::class.java, started()).setup().get()
        val list = list(notices, 2)
        // A row's visible texts are its category, date and subject, in that order.
        assertEquals(listOf("ข่าวสาร", "12 ธ.ค. 2569 07:00", "แจ้งเตือนระดับน้ำโขงสูงขึ้น"), visibleTexts(row(list, 0)))
        assertEquals("เรื่องร้องเรียน", row(list, 1).findViewById<TextView>(R.id.cate_name).text.toString())
        row(list, 0).findViewById<View>(R.id.list).performClick()
        val news = started()
        assertEquals(DetailActivity::class.java.name, news.component!!.className)
        // The news row passes its id as an Int extra, while the complaint row below passes its id
        // as a String, so each target must read the matching type.
        assertEquals(4, news.getIntExtra("id", 0))
        assertEquals("newsDetail?cmd=news_important", news.getStringExtra("fn_name"))
        row(list, 1).findViewById<View>(R.id.list).performClick()
        val inform = started()
        assertEquals(MapDetailActivity::class.java.name, inform.component!!.className)
        assertEquals("2", inform.getStringExtra("id"))
    }

    @Test
    fun favouritesKeepAndRemoveBookmarks() {
        val menu = Robolectric.buildActivity(MenuAllActivity::class.java).setup().get()
        menu.findViewById<View>(R.id.favourite_menu).performClick()
        // With nothing bookmarked yet, the screen shows the empty-list status in place of rows.
        val empty = next(FavoriteActivity::class.java)
        assertEquals("ยังไม่มีรายการโปรด", empty.findViewById<TextView>(R.id.text_status).text.toString())

        // A news item bookmarked on the home screen is kept among the favourites.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // "android:switcher:<pager id>:<position>" is the tag a FragmentPagerAdapter gives its
        // page fragments, so this finds the first news page.
        val tag = "android:switcher:" + R.id.news_pager + ":0"
        // The fragment, its view and its list all arrive later, so every step is null-safe until
        // the first row is bound.
        waitFor("the news") {
            main.supportFragmentManager.findFragmentByTag(tag)?.view?.findViewById<RecyclerView>(R.id.recyclerview)
                ?.findViewHolderForAdapterPosition(0) != null
        }
        val news = main.supportFragmentManager.findFragmentByTag(tag)!!.requireView().findViewById<RecyclerView>(R.id.recyclerview)
        row(news, 0).findViewById<View>(R.id.action_bookmark).performClick()

        // The same menu screen is tapped again, so the favourites screen is built anew and reads
        // the stored bookmark.
        menu.findViewById<View>(R.id.favourite_menu).performClick()
        val favourites = next(FavoriteActivity::class.java)
        val kept = row(list(favourites, 1), 0)
        assertTrue(visibleTexts(kept).contains("เทศบาลจัดกิจกรรมวันเด็กแห่งชาติ"))
        // Tapping the bookmark on a kept row removes it, and the screen opened next is empty
        // again.
        kept.findViewById<View>(R.id.action_bookmark).performClick()

        menu.findViewById<View>(R.id.favourite_menu).performClick()
        assertEquals("ยังไม่มีรายการโปรด", next(FavoriteActivity::class.java).findViewById<TextView>(R.id.text_status).text.toString())

        // Rows given without an fn_name bind, and each row's like icon follows its stored like.
        val card = """{"id":1,"subject":"ข่าว","location":"","display_image":"","link":"","table":"news","love":"3","rating":0,"comment":"0","uploadKey":"news-1"}"""
        // The adapter is built directly from JSON strings, with the favourites screen as its
        // context.
        val liked = ShowlistFavorite(arrayListOf(card, card.replace("news-1", "news-2")), favourites)
        @Suppress("UNCHECKED_CAST") val rows = liked as RecyclerView.Adapter<RecyclerView.ViewHolder>
        val holder = rows.onCreateViewHolder(RecyclerView(favourites).apply { layoutManager = LinearLayoutManager(favourites) }, 0)
        // The like state is keyed by the card's uploadKey: "news-1" is stored as liked and
        // "news-2" has no stored value.
        Prefs.putBoolean("news-1", true)
        rows.onBindViewHolder(holder, 0)
        // Robolectric records which resource a drawable was made from, so the icon is identified
        // by resource id rather than by its pixels.
        assertEquals(R.drawable.like_active, shadowOf(holder.itemView.findViewById<ImageView>(R.id.actoin_like).drawable).createdFromResId)
        rows.onBindViewHolder(holder, 1)
        assertEquals(R.drawable.ic_heart, shadowOf(holder.itemView.findViewById<ImageView>(R.id.actoin_like).drawable).createdFromResId)
    }
}
