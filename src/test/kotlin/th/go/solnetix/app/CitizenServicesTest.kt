/*
 * Walks through the citizen-service screens under Robolectric, backed by StandInServerRule. Each
 * test builds an activity, waits until its lists are filled, then taps rows or buttons and checks
 * the intent the screen started next. The next helper links one screen to the next: it takes the
 * pending started intent, asserts its class, and builds that activity from the same intent so its
 * extras carry over. Spinner selection is switched to device behaviour before each test and reset
 * after it. Some tests change the server's answers partway through to reach the empty or offline
 * paths.
 */
package th.go.solnetix.app

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.navigation.NavigationView
import com.google.android.material.tabs.TabLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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
import th.go.solnetix.app.citizenGuide.CitizenGuideActivity
import th.go.solnetix.app.citizenGuide.CitizenGuideDetailActivity
import th.go.solnetix.app.citizenService.CitizenService2Activity
import th.go.solnetix.app.citizenService.CitizenServiceActivity
import th.go.solnetix.app.citizenService.ServiceBottomView
import th.go.solnetix.app.document.DocumentActivity
import th.go.solnetix.app.service.ServiceActivity
import th.go.solnetix.app.service.ServiceCenterActivity
import th.go.solnetix.app.service.ServiceIconActivity
import th.go.solnetix.app.telephone.PhoneListActivity

/** Citizen services, the citizen guides, the Q&A sheet, and the service icons and services screens. */
@RunWith(RobolectricTestRunner::class)
class CitizenServicesTest {
    @get:Rule
    val server = StandInServerRule()

    /** Spinners report a selection once laid out, as on a device, not at once from setSelection. */
    @Before
    fun deviceSpinners() {
        System.setProperty("robolectric.useRealSpinnerSelection", "true")
    }

    @After
    fun defaultSpinners() {
        // Cleared after each test so the system property does not carry over into other tests run
        // in the same JVM.
        System.clearProperty("robolectric.useRealSpinnerSelection")
    }

    private fun <T : Activity> next(from: Activity, cls: Class<T>): T {
        // nextStartedActivity removes the intent from the shadow's queue, so the following call
        // returns the next activity started, or null.
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(cls.name, intent.component!!.className)
        // Building from the captured intent keeps its extras, such as cid and title, readable
        // through the new activity's intent.
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    private fun list(a: Activity, id: Int) = a.findViewById<RecyclerView>(id)
    /**
     * A list that has no adapter yet counts as 0, so wait conditions can compare counts before any
     * data arrives.
     */
    private fun count(a: Activity, id: Int) = list(a, id).adapter?.itemCount ?: 0

    /** Taps row [i] of a list (its `list` view), as a user taps it. */
    private fun tap(rv: RecyclerView, i: Int) {
        // A view holder exists only for a row that has been bound and laid out, so the row has to
        // appear before it can be tapped.
        waitFor("row $i") { rv.findViewHolderForAdapterPosition(i) != null }
        // The click goes to the row's child with id list, not to itemView. A row without that
        // child makes findViewById return null and the call throw.
        rv.findViewHolderForAdapterPosition(i)!!.itemView.findViewById<View>(R.id.list).performClick()
    }

    private fun rowText(rv: RecyclerView, i: Int, id: Int): String {
        waitFor("row $i") { rv.findViewHolderForAdapterPosition(i) != null }
        return rv.findViewHolderForAdapterPosition(i)!!.itemView.findViewById<TextView>(id).text.toString()
    }

    private fun guides(cid: String): CitizenGuideActivity {
        // The category id is passed as a string extra named cid, the same extra the services
        // screen sends in the test below.
        val intent = Intent(RuntimeEnvironment.getApplication(), CitizenGuideActivity::class.java).putExtra("cid", cid)
        return Robolectric.buildActivity(CitizenGuideActivity::class.java, intent).setup().get()
    }

    @Test
    fun citizenServicesFromTheMenuOpenTheGuidesOfACategory() {
        val menu = Robolectric.buildActivity(MenuAllActivity::class.java).setup().get()
        menu.findViewById<View>(R.id.citizen_service_menu).performClick()
        val services = next(menu, CitizenServiceActivity::class.java)
        // Both lists must hold three items from the server data before anything is tapped.
        waitFor("the icon grid and the services row") { count(services, R.id.rv_icon) == 3 && count(services, R.id.rv_icon_service2) == 3 }
        assertTrue(services.texts().containsAll(listOf("งานทะเบียนราษฎร", "งานภาษีและรายได้", "งานสาธารณสุข")))

        tap(list(services, R.id.rv_icon), 1)
        // Reading nextStartedActivity here takes that intent off the queue, so the next call to
        // next sees only the later tap.
        assertEquals("2", shadowOf(services).nextStartedActivity.getStringExtra("cid"))
        // Position 2 in the services row leads to category "3" in this data.
        tap(list(services, R.id.rv_icon_service2), 2)
        val guides = next(services, CitizenGuideActivity::class.java)
        assertEquals("3", guides.intent.getStringExtra("cid"))
        waitFor("the guides of the category") { count(guides, R.id.recyclerview) == 1 }
        assertEquals("การขออนุญาตจำหน่ายอาหาร", rowText(list(guides, R.id.recyclerview), 0, R.id.subject))

        // Answers that are not JSON leave the services row empty.
        server.answerWithPages()
        val pages = Robolectric.buildActivity(CitizenServiceActivity::class.java).setup().get()
        // Background requests finish first, and then the main looper is drained so any callback
        // they posted runs before the count is read.
        awaitBackgroundCalls()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, count(pages, R.id.rv_icon_service2))
    }

    @Test
    fun highlightPagerSlidesWithItsDotsAndOpensTheGuides() {
        val services = Robolectric.buildActivity(CitizenService2Activity::class.java).setup().get()
        val pager = services.findViewById<ViewPager>(R.id.pager_hilight)
        // The pager and the grid are filled from separate lists, so each count is checked on its
        // own.
        waitFor("the highlights and the grid") { (pager.adapter?.count ?: 0) == 2 && count(services, R.id.rv_citizen) == 3 }
        assertTrue(services.findViewById<View>(R.id.top_hilight).isShown)
        assertEquals(2, services.findViewById<TabLayout>(R.id.tab_layout).tabCount)
        assertTrue(services.texts().contains("ชำระภาษีป้ายและภาษีที่ดินได้ที่เทศบาล"))

        pager.currentItem = 1
        // The tab is read only after the looper has run the work posted by the page change; before
        // that it would still read 0.
        shadowOf(services.mainLooper).idle()
        assertEquals(1, services.findViewById<TabLayout>(R.id.tab_layout).selectedTabPosition)
        (0 until pager.childCount).map { pager.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.subject).text == "ลงทะเบียนเบี้ยยังชีพผู้สูงอายุ" }
            .findViewById<View>(R.id.img).performClick()
        // The page is found by its subject rather than by child index, since a ViewPager's child
        // order need not match page order. Its image, not its title, is what gets tapped.
        assertEquals("2", next(services, CitizenGuideActivity::class.java).intent.getStringExtra("cid"))
    }

    @Test
    fun guidesFollowTheCategoryAndOpenAGuideOrARecommendedDocument() {
        val guides = guides("1")
        val rows = list(guides, R.id.recyclerview)
        // In the server data, category 1 has two guides and one recommended document.
        waitFor("the guides and documents of category 1") { count(guides, R.id.recyclerview) == 2 && count(guides, R.id.rv_icon_service2) == 1 }
        // The spinner opens on the category named by the cid extra.
        assertEquals("งานทะเบียนราษฎร", guides.findViewById<Spinner>(R.id.spinner).selectedItem)
        assertEquals("การแจ้งเกิด", rowText(rows, 0, R.id.subject))

        tap(rows, 0)
        val guide = next(guides, CitizenGuideDetailActivity::class.java)
        // Guides and documents open the same detail activity, and the title extra tells which kind
        // it shows.
        assertEquals("คู่มือประชาชน", guide.intent.getStringExtra("title"))
        waitFor("the guide") { guide.findViewById<TextView>(R.id.subj).text == "การแจ้งเกิด" }

        val docs = list(guides, R.id.rv_icon_service2)
        tap(docs, 0)
        val doc = next(guides, CitizenGuideDetailActivity::class.java)
        assertEquals("เอกสาร", doc.intent.getStringExtra("title"))
        waitFor("the document") { doc.findViewById<TextView>(R.id.subj).text == "แบบฟอร์มแจ้งย้ายที่อยู่" }
        val files = doc.findViewById<ListView>(R.id.list_file)
        assertEquals(1, files.adapter.count)
        // performItemClick with a null view and position 0 runs the list's item click listener as
        // a tap on the only file would.
        files.performItemClick(null, 0, 0)
        // Only the path suffix for document 3 is checked, so the base URL does not matter.
        assertTrue(shadowOf(doc).nextStartedActivity.dataString!!.endsWith("/web/document/3"))

        // Position 0 widens the lists to every category: four guides and two documents. With real
        // spinner selection the callback fires only after layout, so the counts are awaited.
        guides.findViewById<Spinner>(R.id.spinner).setSelection(0)
        waitFor("every guide and every recommended document") { count(guides, R.id.recyclerview) == 4 && count(guides, R.id.rv_icon_service2) == 2 }
    }

    @Test
    fun guidesOfflineOfferARetry() {
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        // The active network is saved before it is cleared, so it can be restored for the retry; a
        // null active network is what the screen reads as offline.
        val network = cm.activeNetworkInfo
        shadowOf(cm).setActiveNetworkInfo(null)
        val guides = guides("2")
        // The offline status is already set when setup returns, so no wait is needed here.
        assertEquals(guides.getString(R.string.no_internet), guides.findViewById<TextView>(R.id.text_status).text.toString())
        assertTrue(guides.findViewById<View>(R.id.retry).isShown)

        shadowOf(cm).setActiveNetworkInfo(network)
        // The network is restored before retry is tapped, so the reload can reach the server.
        guides.findViewById<View>(R.id.retry).performClick()
        waitFor("the guides after the retry") { count(guides, R.id.recyclerview) == 1 }
        assertFalse(guides.findViewById<View>(R.id.show_status).isShown)
    }

    private fun sheetOf(host: Activity): ServiceBottomView {
        host.findViewById<View>(R.id.btm_nav_qa).performClick()
        // The cast fails the test if the latest dialog is anything other than a ServiceBottomView.
        return ShadowDialog.getLatestDialog() as ServiceBottomView
    }

    private fun chat(sheet: ServiceBottomView): List<String> {
        val rv = sheet.rv
        // Only children that have been laid out are read, so messages scrolled out of view are not
        // in the result.
        return (0 until rv.childCount).flatMap { visibleTexts(rv.getChildAt(it)) }
    }

    @Test
    fun qaSheetWelcomesSuggestsAnswersAndLinksToCitizenServices() {
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val sheet = sheetOf(home)
        waitFor("the welcome") { chat(sheet).contains("สวัสดีค่ะ น้องยาหยายินดีให้บริการ พิมพ์ชื่องานที่ต้องการติดต่อได้เลยค่ะ") }

        val input = sheet.findViewById<AutoCompleteTextView>(R.id.chat_input)!!
        input.setText("แจ้งเกิด")
        // Typing starts the suggestion lookup, and this query matches exactly one guide.
        waitFor("the suggestions") { input.adapter?.count == 1 }
        assertEquals("การแจ้งเกิด", input.adapter.getItem(0))

        sheet.findViewById<View>(R.id.send_ask)!!.performClick()
        waitFor("the answer") { chat(sheet).contains("การแจ้งเกิด") }
        // The chat holds the question as typed along with the matched guide's answer.
        assertTrue(chat(sheet).containsAll(listOf("แจ้งเกิด", "แจ้งภายใน 15 วัน ใช้หนังสือรับรองการเกิดและทะเบียนบ้าน")))

        sheet.findViewById<View>(R.id.menu_1)!!.performClick()
        // From the home screen, menu_1 starts the citizen services screen and home stays open. The
        // next test shows the other case, where the host is the services screen itself.
        assertEquals(CitizenServiceActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        assertFalse(home.isFinishing)
    }

    @Test
    fun qaSheetAsksForAQuestionAndLeavesOrClosesTheScreenBehindIt() {
        val services = Robolectric.buildActivity(CitizenServiceActivity::class.java).setup().get()
        var sheet = sheetOf(services)
        sheet.findViewById<View>(R.id.send_ask)!!.performClick()
        // With an empty input, sending only shows a toast.
        assertEquals("กรุณาพิมพ์คำที่ต้องการสอบถาม", ShadowToast.getTextOfLatestToast())

        sheet.findViewById<View>(R.id.menu_1)!!.performClick()
        // From the citizen services screen, menu_1 just closes the sheet: nothing is started and
        // the host is not finished.
        assertFalse(sheet.isShowing)
        assertNull(shadowOf(services).nextStartedActivity)
        assertFalse(services.isFinishing)

        sheet = sheetOf(services)
        // Another menu entry starts its own screen and finishes the host.
        sheet.findViewById<View>(R.id.menu_6)!!.performClick()
        assertEquals(ServiceCenterActivity::class.java.name, shadowOf(services).nextStartedActivity.component!!.className)
        assertTrue(services.isFinishing)
    }

    @Test
    fun serviceIconsAndTheDrawersServicesOpenTheirScreens() {
        val menu = Robolectric.buildActivity(MenuAllActivity::class.java).setup().get()
        menu.findViewById<View>(R.id.service_icon_menu).performClick()
        val icons = next(menu, ServiceIconActivity::class.java)
        waitFor("the service icons") { count(icons, R.id.recyclerview) == 3 }
        assertTrue(icons.texts().containsAll(listOf("แจ้งเรื่องร้องเรียน", "ศูนย์ข้อมูลข่าวสาร")))
        // The three icons open three different kinds of screen, checked one after another.
        tap(list(icons, R.id.recyclerview), 0)
        assertEquals(CitizenServiceActivity::class.java.name, shadowOf(icons).nextStartedActivity.component!!.className)
        tap(list(icons, R.id.recyclerview), 1)
        val docs = shadowOf(icons).nextStartedActivity
        assertEquals(DocumentActivity::class.java.name, docs.component!!.className)
        // The document screen serves several lists, and the cmd extra selects which one it loads.
        assertEquals("news_datacenter", docs.getStringExtra("cmd"))
        tap(list(icons, R.id.recyclerview), 2)
        assertEquals(PhoneListActivity::class.java.name, shadowOf(icons).nextStartedActivity.component!!.className)

        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // performIdentifierAction runs the drawer item's handler as a tap would, without opening
        // the drawer.
        home.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_service, 0)
        val services = next(home, ServiceActivity::class.java)
        waitFor("the services") { count(services, R.id.recyclerview) == 3 }
        tap(list(services, R.id.recyclerview), 0)
        assertEquals("1", next(services, CitizenGuideActivity::class.java).intent.getStringExtra("cid"))
    }
}
