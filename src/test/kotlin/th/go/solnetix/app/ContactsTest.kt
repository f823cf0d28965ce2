/*
 * Drives the phone-book and hotline screens under Robolectric against the server rule: each step
 * clicks a view, takes the Intent that click started and builds the next activity from it, waits
 * for its list to bind, then checks texts or the number handed to the dialer. The helpers next and
 * dialed each consume the next Intent that the activity started, so each must be called once,
 * after the click that starts something. list waits for the exact row count, and row then picks a
 * laid-out child by its text. addCategories grows the server's data before an activity is built,
 * and search and pullToRefresh trigger the same handlers the user would.
 */
package th.go.solnetix.app

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.navigation.NavigationView
import com.google.gson.JsonObject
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
import th.go.solnetix.app.contact.ContactActivity
import th.go.solnetix.app.contact.ContactListActivity
import th.go.solnetix.app.telephone.ContactDetailPhoneActivity
import th.go.solnetix.app.telephone.PhoneActivity
import th.go.solnetix.app.telephone.PhoneListActivity

/** The phone book (ContactActivity and its lists) and the hotlines (PhoneActivity, PhoneListActivity). */
@RunWith(RobolectricTestRunner::class)
class ContactsTest {
    /**
     * Declared with a getter target so JUnit applies the rule around each test; addCategories
     * reaches into its server field.
     */
    @get:Rule
    val server = StandInServerRule()

    /**
     * Builds cls from the very Intent that was started, so extras such as an id reach the new
     * activity, and setup runs it to resumed; with no new start the Intent is null and the
     * component lookup throws.
     */
    private fun <T : Activity> next(from: Activity, cls: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(cls.name, intent.component!!.className)
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    /**
     * Waits for an exact count and for position 0 to have a view holder, so rows are laid out
     * before row reads the list's children; a list that settles at another count never satisfies
     * the wait.
     */
    private fun list(activity: Activity, id: Int, rows: Int): RecyclerView {
        val list = activity.findViewById<RecyclerView>(id)
        waitFor("$rows rows") { list.adapter!!.itemCount == rows && list.findViewHolderForAdapterPosition(0) != null }
        return list
    }

    /** The shown row of [list] that holds [text]. */
    private fun row(list: RecyclerView, text: String): View =
        (0 until list.childCount).map { list.getChildAt(it) }.first { text in visibleTexts(it) }

    /**
     * The data of the dial Intent is compared as a string, for example "tel:199".
     */
    private fun dialed(activity: Activity): String {
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, intent.action)
        return intent.data.toString()
    }

    /** More phone-book categories on the stand-in server, so that they fill more than one page. */
    private fun addCategories(count: Int) {
        // Reaches the server's private api field, gets its table through the method t and calls
        // insert(JsonObject, boolean) for each new row; with count 19 the subjects run from number
        // 1 to number 19, and with the three existing categories that makes 22.
        val api = server.server.javaClass.getDeclaredField("api").apply { isAccessible = true }.get(server.server)
        val table = api.javaClass.getDeclaredMethod("t", String::class.java).apply { isAccessible = true }.invoke(api, "call_categories")
        val insert = table.javaClass.getDeclaredMethod("insert", JsonObject::class.java, Boolean::class.javaPrimitiveType)
        insert.isAccessible = true
        repeat(count) { insert.invoke(table, JsonObject().apply { addProperty("subject", "หน่วยงานที่ ${it + 1}") }, false) }
    }

    /**
     * Calls the private refresh listener directly, which runs the screen's reload without a swipe
     * gesture.
     */
    private fun pullToRefresh(layout: SwipeRefreshLayout) {
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(layout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    /** Opens the toolbar's search and submits [word] from the keyboard. */
    private fun search(activity: Activity, word: String) {
        // Performing the menu item expands the search view before its text box is looked up.
        activity.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_search, 0)
        var box: View = activity.findViewById(R.id.search_view)
        // Walks down from search_view, taking child 1 of a LinearLayout and child 0 of any other
        // group, until it reaches the EditText; this depends on the search view's layout.
        while (box !is EditText) box = (box as ViewGroup).getChildAt(if (box is LinearLayout) 1 else 0)
        box.setText(word)
        // The IME search action submits the word as the keyboard would.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
    }

    /**
     * The drawer's contact item opens three categories; one of them lists three contacts, and the
     * chosen contact's call button dials 199.
     */
    @Test
    fun phoneBookFromTheDrawerOpensACategoryAndCallsAContact() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_contact, 0)
        val contacts = next(main, ContactActivity::class.java)
        val categories = list(contacts, R.id.recyclerview, 3)
        row(categories, "เหตุฉุกเฉิน").performClick()

        val category = next(contacts, ContactListActivity::class.java)
        val people = list(category, R.id.recyclerview, 3)
        assertTrue(category.texts().containsAll(listOf("แจ้งเหตุด่วนเหตุร้าย", "แจ้งเหตุเพลิงไหม้", "เจ็บป่วยฉุกเฉิน")))
        row(people, "แจ้งเหตุเพลิงไหม้").performClick()

        val detail = next(category, ContactDetailPhoneActivity::class.java)
        // The detail fills in after start, so the test waits until show_detail is visible before
        // reading subject, position and tel.
        waitFor("the contact") { detail.findViewById<View>(R.id.show_detail).isShown }
        assertEquals(listOf("แจ้งเหตุเพลิงไหม้", "สายด่วน", "199"),
            listOf(R.id.subject, R.id.position, R.id.tel).map { detail.findViewById<TextView>(it).text.toString() })
        detail.findViewById<View>(R.id.call).performClick()
        assertEquals("tel:199", dialed(detail))
    }

    @Test
    fun phoneBookPagesRefreshesAndSearchesByKeyword() {
        // 19 added plus 3 existing gives 22 categories: a first page of 20 and a second page of 2.
        addCategories(19)
        val contacts = Robolectric.buildActivity(ContactActivity::class.java).setup().get()
        var categories = list(contacts, R.id.recyclerview, 20)
        // Two scrolls at the end before the reply: the second page is asked for once, not twice.
        categories.scrollBy(0, 100_000)
        // Scrolling away and back to the end fires the scroll listener again while the second page
        // is still loading.
        categories.scrollBy(0, -50)
        categories.scrollBy(0, 50)
        waitFor("the second page") { categories.adapter!!.itemCount >= 22 }
        // The sleep and idle let any duplicate request finish; a second copy of page two would
        // leave 24 rows instead of 22.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(22, categories.adapter!!.itemCount)

        // After the refresh the list is back to 20 rows, and scrolling to the end loads page two
        // again, so paging restarts from the first page.
        pullToRefresh(contacts.findViewById(R.id.swipeRefreshLayout))
        categories = list(contacts, R.id.recyclerview, 20)
        categories.scrollBy(0, 100_000)
        waitFor("the second page after the refresh") { categories.adapter!!.itemCount == 22 }

        // A word that matches nothing shows layout_no_result; a matching word then leaves one row
        // and hides that layout.
        search(contacts, "ไม่มีหน่วยงานนี้")
        waitFor("no result") { contacts.findViewById<View>(R.id.layout_no_result).isShown }
        search(contacts, "ฉุกเฉิน")
        row(list(contacts, R.id.recyclerview, 1), "เหตุฉุกเฉิน")
        assertFalse(contacts.findViewById<View>(R.id.layout_no_result).isShown)
    }

    /**
     * The menu's telephone tile opens a list of 7 rows whose texts include single letters such as
     * ป and ก besides names and numbers.
     */
    @Test
    fun phoneListFromTheMenuListsEveryNumberAndCallsOne() {
        val menu = Robolectric.buildActivity(MenuAllActivity::class.java).setup().get()
        menu.findViewById<View>(R.id.telephone_menu).performClick()
        val phones = next(menu, PhoneListActivity::class.java)
        val numbers = list(phones, R.id.recyclerview, 7)
        assertTrue(phones.texts().containsAll(listOf("ป", "นายประเสริฐ มั่นคง", "042-511-100", "ก", "นางกมลา ทองดี")))
        // The click goes to frag_gallery_list inside the row, not to the row view itself.
        row(numbers, "นางกมลา ทองดี").findViewById<View>(R.id.frag_gallery_list).performClick()
        val detail = next(phones, ContactDetailPhoneActivity::class.java)
        // The detail loads after start, so the wait is on the tel text reaching the expected
        // number.
        waitFor("the number") { detail.findViewById<TextView>(R.id.tel).text.toString() == "042-511-101" }
        assertEquals("รองนายกเทศมนตรี", detail.findViewById<TextView>(R.id.position).text.toString())
        detail.findViewById<View>(R.id.call).performClick()
        assertEquals("tel:042-511-101", dialed(detail))
    }

    @Test
    fun hotlinesCallSearchOpenACategoryAndOffline() {
        // As IconAdapter opens it for a "phoneList" icon: the icon's cmd, here none.
        val hotlines = Robolectric.buildActivity(PhoneActivity::class.java, Intent().putExtra("cmd", "")).setup().get()
        // Three hotline categories load, and hotline_call dials 1567.
        list(hotlines, R.id.rv_hotline, 3)
        hotlines.findViewById<View>(R.id.hotline_call).performClick()
        assertEquals("tel:1567", dialed(hotlines))
        // Typing alone filters the list, with no submit; one category is left.
        hotlines.findViewById<EditText>(R.id.hotline_search).setText("ผู้บริหาร")
        val categories = list(hotlines, R.id.rv_hotline, 1)
        row(categories, "ผู้บริหารเทศบาล").performClick()
        val phones = next(hotlines, PhoneListActivity::class.java)
        list(phones, R.id.recyclerview, 2)
        // The chosen category's name becomes the title of the phone list, which shows its two
        // people.
        assertEquals("ผู้บริหารเทศบาล", phones.findViewById<TextView>(R.id.title_phone).text.toString())
        assertTrue(phones.texts().containsAll(listOf("นายประเสริฐ มั่นคง", "นางกมลา ทองดี")))
        // A search that matches nothing shows nothing.
        hotlines.findViewById<EditText>(R.id.hotline_search).setText("ไม่มีหน่วยงานนี้")
        waitFor("no hotline") { hotlines.findViewById<RecyclerView>(R.id.rv_hotline).adapter!!.itemCount == 0 }

        // The current network info is saved so it can be put back after the offline checks.
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        val network = cm.activeNetworkInfo
        shadowOf(cm).setActiveNetworkInfo(null)
        // With no active network the screen shows retry instead of loading.
        val offlineHotlines = Robolectric.buildActivity(PhoneActivity::class.java, Intent().putExtra("cmd", "")).setup().get()
        assertTrue(offlineHotlines.findViewById<View>(R.id.retry).isShown)
        shadowOf(cm).setActiveNetworkInfo(network)
        // Restoring the network and tapping retry loads the three hotlines and shows the list.
        offlineHotlines.findViewById<View>(R.id.retry).performClick()
        waitFor("the hotlines after the retry") { offlineHotlines.findViewById<RecyclerView>(R.id.rv_hotline).adapter?.itemCount == 3 }
        assertTrue(offlineHotlines.findViewById<View>(R.id.rv_hotline).isShown)
        shadowOf(cm).setActiveNetworkInfo(null)
        // PhoneListActivity built with no network shows the no_internet text and a retry button.
        val offline = Robolectric.buildActivity(PhoneListActivity::class.java).setup().get()
        assertEquals(offline.getString(R.string.no_internet), offline.findViewById<TextView>(R.id.text_status).text.toString())
        assertTrue(offline.findViewById<View>(R.id.retry).isShown)
    }
}
