/*
 * Checks the executives' dashboard under Robolectric: users log in, open MapGraphActivity from
 * menu tiles, and the tests read the report markers on the map, the permission and
 * location-settings flows, and the URLs the WebViews load for each filter choice. next turns the
 * last started Intent into the next activity, and frames advances the main looper by 50 ms so
 * posted and delayed work runs. pick wraps a spinner selection in such frames so the selection
 * listener fires before a submit button is clicked. reportMap, tapInfoWindow, url and latestAlert
 * read state from the map, its info-window rows, the WebViews and dialogs. The last test hosts the
 * manager tabs in an activity and, separately, in a plain FragmentActivity.
 */
package th.go.solnetix.app

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.viewpager.widget.ViewPager
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.material.tabs.TabLayout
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
import th.go.solnetix.app.ceo.CeoMapActivity
import th.go.solnetix.app.ceo.GraphDetailActivity
import th.go.solnetix.app.ceo.MapDetailActivity
import th.go.solnetix.app.ceo.MapGraphActivity
import th.go.solnetix.app.ceo.fragment.GraphFragment
import th.go.solnetix.app.library.service.BaseURL
import th.go.solnetix.app.library.utils.User
import th.go.solnetix.app.service.ManagerActivity
import th.go.solnetix.app.service.ManagerGraph
import th.go.solnetix.app.service.ManagerMaps
import java.time.Duration

/** The executives' dashboard: the report map and the report pages, and the manager tabs. */
@RunWith(RobolectricTestRunner::class)
class DashboardTest {
    /**
     * JUnit applies this rule around each test through the getter target.
     */
    @get:Rule
    val server = StandInServerRule()

    private val app get() = RuntimeEnvironment.getApplication()

    private fun <T : Activity> next(from: Activity, cls: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(cls.name, intent.component!!.className)
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    /**
     * Idling for 50 ms moves the clock forward, so delayed posts run too, not only work that is
     * already due.
     */
    private fun frames() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

    /**
     * Idling before lets the spinner finish binding its adapter; idling after lets the selection
     * callback, which AdapterView posts, reach the screen.
     */
    private fun pick(spinner: Spinner, position: Int) {
        frames()
        spinner.setSelection(position)
        frames()
    }

    /** Opens the dashboard from the admin's menu tile [tile]. */
    private fun dashboard(tile: Int): MapGraphActivity {
        // The tile is asserted to be shown first, because performClick would still run its
        // listener on a hidden view.
        val menu = Robolectric.buildActivity(MenuAllActivity::class.java).setup().get()
        assertTrue(menu.findViewById<View>(tile).isShown)
        menu.findViewById<View>(tile).performClick()
        return next(menu, MapGraphActivity::class.java)
    }

    /**
     * getMapAsync may answer later, so the map is captured in a callback and awaited.
     */
    private fun reportMap(dash: Activity): GoogleMap {
        var map: GoogleMap? = null
        dash.findViewById<MapView>(R.id.map).getMapAsync { map = it }
        waitFor("the map") { map != null }
        return map!!
    }

    /**
     * Sorted so that comparisons do not depend on the order in which markers were added.
     */
    private fun titles(map: GoogleMap) = map.markers.map { it.title }.sorted()

    /** Taps the map's row of the marker titled [title], the stand-in's info window. */
    private fun tapInfoWindow(root: View, title: String) {
        // Depth-first search for the first clickable TextView whose text starts with title;
        // startsWith allows more text after the title, and the !! fails the test when no such row
        // exists.
        fun find(v: View): View? = when {
            v is TextView && v.text.startsWith(title) && v.hasOnClickListeners() -> v
            v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        find(root)!!.performClick()
    }

    /**
     * lastLoadedUrl stays null while nothing has been loaded, which the assertNull checks rely on.
     */
    private fun url(web: WebView) = shadowOf(web).lastLoadedUrl

    /**
     * Waits until the latest dialog is a showing AlertDialog with a visible text that starts with
     * message, then returns it so a button can be pressed.
     */
    private fun latestAlert(message: String): AlertDialog {
        waitFor("the dialog '$message'") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true &&
                visibleTexts(ShadowDialog.getLatestDialog().window!!.decorView).any { it.startsWith(message) } }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    @Test
    fun adminMapShowsReportsByTypeAndStatusAndOpensOne() {
        loginAs("admin", "admin1234")
        val dash = dashboard(R.id.ceo_map)
        // The ceo_map tile opens the pager on page 0, the map.
        assertEquals(0, dash.findViewById<ViewPager>(R.id.viewPager).currentItem)
        val map = reportMap(dash)
        // Three reports appear; two share pin_map_2 and one has pin_map_1, so the icon follows the
        // report's status.
        waitFor("the reports") { map.markers.size == 3 }
        assertEquals(mapOf("ไฟถนนดับหน้าโรงเรียน" to R.drawable.pin_map_2, "ถนนเป็นหลุมลึก" to R.drawable.pin_map_2,
                "ขยะไม่ได้เก็บหลายวัน" to R.drawable.pin_map_1), map.markers.associate { it.title to it.icon.resourceId })

        val type = dash.findViewById<Spinner>(R.id.spinnerType)
        val status = dash.findViewById<Spinner>(R.id.spinnerStatus)
        // Filters are applied only on submitBTN: type 2 leaves the road report, type 4 leaves
        // none, and type 0 with status 1 or status 4 leaves one report each.
        waitFor("the filters") { type.adapter?.count == 5 && status.adapter?.count == 5 }
        pick(type, 2)
        dash.findViewById<View>(R.id.submitBTN).performClick()
        waitFor("the road reports") { titles(map) == listOf("ถนนเป็นหลุมลึก") }
        pick(type, 4)
        dash.findViewById<View>(R.id.submitBTN).performClick()
        waitFor("no water reports") { map.markers.isEmpty() }
        pick(type, 0)
        pick(status, 1)
        dash.findViewById<View>(R.id.submitBTN).performClick()
        waitFor("the waiting reports") { titles(map) == listOf("ขยะไม่ได้เก็บหลายวัน") }
        pick(status, 4)
        dash.findViewById<View>(R.id.submitBTN).performClick()
        waitFor("the finished reports") { titles(map) == listOf("ไฟถนนดับหน้าโรงเรียน") }

        // Tapping the row for the finished report opens MapDetailActivity with that report's id
        // "1" as a string extra.
        tapInfoWindow(dash.findViewById(R.id.map), "ไฟถนนดับหน้าโรงเรียน")
        val detail = next(dash, MapDetailActivity::class.java)
        assertEquals("1", detail.intent.getStringExtra("id"))
    }

    @Test
    fun dashboardIsForAdminsAndItsMapShowsTheDeviceOnceAllowed() {
        // An ordinary user sees neither dashboard tile; clearUserData logs out before the next
        // login.
        loginAs("0812345678", "user1234")
        val menu = Robolectric.buildActivity(MenuAllActivity::class.java).setup().get()
        assertFalse(menu.findViewById<View>(R.id.ceo_map).isShown)
        assertFalse(menu.findViewById<View>(R.id.safety_admin).isShown)
        User(menu).clearUserData()

        loginAs("superadmin", "super1234")
        // A last known GPS location is set before the dashboard opens.
        val here = Location(LocationManager.GPS_PROVIDER).apply { latitude = 17.41; longitude = 104.78 }
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, here)
        var dash = dashboard(R.id.ceo_map)
        var map = reportMap(dash)
        waitFor("the reports") { map.markers.size == 3 }
        // The dashboard asks only for fine location and keeps the device off the map until the
        // result arrives.
        val asked = shadowOf(dash).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), asked.requestedPermissions.toList())
        assertFalse(map.isMyLocationEnabled)
        // Both the grant and the callback are needed: the grant makes the permission check pass,
        // and onRequestPermissionsResult is called by hand to deliver the answer.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        dash.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        waitFor("the device on the map") { map.isMyLocationEnabled }

        // With both providers off, the dashboard starts the location settings screen for a result
        // and still keeps the device off the map.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        dash = dashboard(R.id.ceo_map)
        map = reportMap(dash)
        waitFor("the reports") { map.markers.size == 3 }
        val settings = shadowOf(dash).nextStartedActivityForResult
        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.action)
        assertFalse(map.isMyLocationEnabled)
        // GPS is turned back on before RESULT_OK is delivered, and then the device appears.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(dash).receiveResult(settings.intent, Activity.RESULT_OK, null)
        waitFor("the device on the map") { map.isMyLocationEnabled }
    }

    @Test
    fun graphPagesLoadWhatTheFiltersAsk() {
        loginAs("admin", "admin1234")
        val dash = dashboard(R.id.safety_admin)
        // The safety_admin tile opens the pager on page 1, the graph page.
        assertEquals(1, dash.findViewById<ViewPager>(R.id.viewPager).currentItem)
        val graph = dash.supportFragmentManager.fragments.filterIsInstance<GraphFragment>().single().requireView()
        fun <T : View> view(id: Int) = graph.findViewById<T>(id)
        val pages = BaseURL().baseurl + "inform/"
        // Before any search, the list page loads with every filter parameter empty.
        assertEquals(pages + "searchList?secret_key=YOUR_SECRET_KEY&type_id=&status_id=&name=&subject=", url(view(R.id.web_view)))

        waitFor("the type and status lists") { view<Spinner>(R.id.spinner2).adapter?.count == 5 && view<Spinner>(R.id.spinner3).adapter?.count == 5 }
        // Spinner positions do not equal the ids sent: type position 2 sends type_id=2, while
        // status position 4 sends status_id=3.
        pick(view(R.id.spinner2), 2)
        pick(view(R.id.spinner3), 4)
        view<EditText>(R.id.name).setText("สมชาย ใจดี")
        view<View>(R.id.btnSearch).performClick()
        assertEquals(pages + "searchList?secret_key=YOUR_SECRET_KEY&type_id=2&status_id=3&name=" + Uri.encode("สมชาย ใจดี") + "&subject=",
                url(view(R.id.web_view)))

        view<View>(R.id.btn2).performClick()
        assertTrue(view<View>(R.id.tab2).isShown)
        view<View>(R.id.btnSearchTab2).performClick()
        // Searching tab 2 with nothing chosen shows an alert and loads no page.
        latestAlert("กรุณาเลือกข้อมูลให้ครบถ้วน").getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertNull(url(view(R.id.web_view2)))
        // Month lists have 13 entries and year lists 3, with year position 1 holding "2569".
        waitFor("the month and year lists") { listOf(R.id.spinner4, R.id.spinner5, R.id.spinner6, R.id.spinner7).map { view<Spinner>(it).adapter?.count } == listOf(13, 3, 13, 3) }
        assertEquals("2569", view<Spinner>(R.id.spinner5).adapter.getItem(1))
        // Month 1 and year position 2 give month_start=1 and year_start=2568; month 12 and year
        // position 1 give month_end=12 and year_end=2569.
        pick(view(R.id.spinner4), 1)
        pick(view(R.id.spinner5), 2)
        pick(view(R.id.spinner6), 12)
        pick(view(R.id.spinner7), 1)
        view<View>(R.id.btnSearchTab2).performClick()
        assertEquals(pages + "graphList/graph1?secret_key=YOUR_SECRET_KEY&month_start=1&year_start=2568&month_end=12&year_end=2569",
                url(view(R.id.web_view2)))

        view<View>(R.id.btn3).performClick()
        waitFor("the third tab's lists") { listOf(R.id.spinner8, R.id.spinner9, R.id.spinner10, R.id.spinner11).map { view<Spinner>(it).adapter?.count } == listOf(13, 3, 13, 3) }
        // The third tab builds graph4 from the same kind of lists: months 6 and 7, both with year
        // position 1, which is 2569.
        pick(view(R.id.spinner8), 6)
        pick(view(R.id.spinner9), 1)
        pick(view(R.id.spinner10), 7)
        pick(view(R.id.spinner11), 1)
        view<View>(R.id.btnSearchTab3).performClick()
        assertEquals(pages + "graphList/graph4?secret_key=YOUR_SECRET_KEY&month_start=6&year_start=2569&month_end=7&year_end=2569",
                url(view(R.id.web_view3)))

        view<View>(R.id.btnMore).performClick()
        val detail = next(dash, GraphDetailActivity::class.java)
        // The detail page loads the list page with only the key.
        assertEquals(pages + "searchList?secret_key=YOUR_SECRET_KEY", url(detail.findViewById(R.id.webView)))

        // A document link that no app can open is only logged, on the tab and on the detail page.
        shadowOf(detail.application).checkActivities(true)
        for (web in listOf(view<WebView>(R.id.web_view), detail.findViewById<WebView>(R.id.webView))) {
            assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, pages + "report.pdf"))
        }
    }

    @Test
    fun managerTabsShowTheMapAndGraphPages() {
        // frames lets the pager create its fragments before they are looked up.
        val ceo = Robolectric.buildActivity(CeoMapActivity::class.java).setup().get()
        frames()
        val tabs = ceo.findViewById<TabLayout>(R.id.tabLayout)
        assertEquals(listOf("แผนที่", "กราฟ"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        val pages = BaseURL().baseurl + "inform/"
        // Finds the single fragment of the given class in that manager and returns the URL its web
        // view loaded.
        fun page(fragments: FragmentManager, cls: Class<*>) =
                url(fragments.fragments.single { cls.isInstance(it) }.requireView().findViewById(R.id.web))
        assertEquals(pages + "showMap?secret_key=YOUR_SECRET_KEY", page(ceo.supportFragmentManager, ManagerMaps::class.java))
        assertEquals(pages + "searchList?secret_key=YOUR_SECRET_KEY", page(ceo.supportFragmentManager, ManagerGraph::class.java))

        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val manager = ManagerActivity()
        // commitNow attaches the fragment at once, so its tab layout exists after one frames call.
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, manager).commitNow()
        frames()
        assertEquals(2, host.findViewById<TabLayout>(R.id.tabLayout).tabCount)
        // The pages inside the fragment belong to its own child fragment manager.
        assertEquals(pages + "showMap?secret_key=YOUR_SECRET_KEY", page(manager.childFragmentManager, ManagerMaps::class.java))

        // Built with no active network, CeoMapActivity shows no_internet and never sets an adapter
        // on its pager.
        val cm = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setActiveNetworkInfo(null)
        val offline = Robolectric.buildActivity(CeoMapActivity::class.java).setup().get()
        assertEquals(offline.getString(R.string.no_internet), offline.findViewById<TextView>(R.id.text_status).text.toString())
        assertNull(offline.findViewById<ViewPager>(R.id.viewPager).adapter)
    }
}
