package th.go.solnetix.app

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.navigation.NavigationView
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
import th.go.solnetix.app.travel.DetailActivityTravel
import th.go.solnetix.app.travel.TravelActivity
import th.go.solnetix.app.travel.program_travel.ProgramTravelActivity
import th.go.solnetix.app.travelhighlight.TravelHighlightActivity
import th.go.solnetix.app.travelhighlight.TravelHighlightListActivity

/** Travel: the place tabs, likes and shares, the highlights and the travel programmes. */
@RunWith(RobolectricTestRunner::class)
class TravelTest {
    @get:Rule
    val server = StandInServerRule()

    private fun <T : Activity> next(from: Activity, cls: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(cls.name, intent.component!!.className)
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    /** The tab at [position] of TravelActivity's pager, once its list holds [rows] rows. */
    private fun tabList(travel: FragmentActivity, position: Int, rows: Int): RecyclerView {
        val tag = "android:switcher:" + R.id.viewPager + ":" + position
        waitFor("tab $position") {
            val list = travel.supportFragmentManager.findFragmentByTag(tag)?.view?.findViewById<RecyclerView>(R.id.recyclerview)
            list != null && list.adapter!!.itemCount == rows && list.findViewHolderForAdapterPosition(0) != null
        }
        return travel.supportFragmentManager.findFragmentByTag(tag)!!.requireView().findViewById(R.id.recyclerview)
    }

    private fun row(list: RecyclerView, i: Int): View = list.findViewHolderForAdapterPosition(i)!!.itemView

    @Test
    fun travelFromTheMenuListsPlacesLikesSharesAndOpensOne() {
        val menu = Robolectric.buildActivity(MenuAllActivity::class.java).setup().get()
        menu.findViewById<View>(R.id.travel_menu).performClick()
        val travel = next(menu, TravelActivity::class.java)
        assertEquals(1, travel.findViewById<ViewPager>(R.id.viewPager).currentItem)

        val list = tabList(travel, 1, 3)
        val first = row(list, 0)
        assertEquals("ลานพญาศรีสัตตนาคราช", first.findViewById<TextView>(R.id.subject).text.toString())
        // A place with comments shows its rating.
        assertTrue(first.findViewById<View>(R.id.block_rate).isShown)
        assertEquals("4.5", first.findViewById<TextView>(R.id.rate).text.toString())
        val likes = first.findViewById<TextView>(R.id.like_count)
        assertEquals("12", likes.text.toString())
        first.findViewById<View>(R.id.block_like).performClick()
        waitFor("the like") { likes.text.toString() == "13" }
        first.findViewById<View>(R.id.block_like).performClick()
        waitFor("the unlike") { likes.text.toString() == "12" }
        // A like answered by a page that is not JSON leaves the count as it is.
        server.answerWithPages()
        first.findViewById<View>(R.id.block_like).performClick()
        awaitBackgroundCalls()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("12", likes.text.toString())
        server.answer()

        first.findViewById<View>(R.id.action_share).performClick()
        val share = shadowOf(travel).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(server.server.baseUrl().trimEnd('/') + "/web/travel/1", share.getStringExtra(Intent.EXTRA_TEXT))

        first.findViewById<View>(R.id.list).performClick()
        val detail = shadowOf(travel).nextStartedActivity
        assertEquals(DetailActivityTravel::class.java.name, detail.component!!.className)
        assertEquals(1, detail.getIntExtra("id", 0))
        assertEquals("travelDetail", detail.getStringExtra("fn_name"))
    }

    @Test
    fun eachMenuTileOpensItsTabAndTheDrawerHotelOpensHotels() {
        val menu = Robolectric.buildActivity(MenuAllActivity::class.java).setup().get()
        val tiles = listOf(R.id.food_menu to "ร้านข้าวเปียกเส้นริมโขง", R.id.travel_menu to "ลานพญาศรีสัตตนาคราช",
            R.id.hotel_menu to "โรงแรมริมโขง", R.id.otop_menu to "ผ้าไหมมัดหมี่", R.id.exercise_menu to "สนามกีฬาเทศบาล")
        for ((i, tile) in tiles.withIndex()) {
            menu.findViewById<View>(tile.first).performClick()
            val travel = next(menu, TravelActivity::class.java)
            assertEquals(i, travel.findViewById<ViewPager>(R.id.viewPager).currentItem)
            val list = tabList(travel, i, if (i == 1) 3 else 2)
            assertEquals(tile.second, row(list, 0).findViewById<TextView>(R.id.subject).text.toString())
        }

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_hotel, 0)
        val hotels = next(main, TravelActivity::class.java)
        assertEquals(2, hotels.findViewById<ViewPager>(R.id.viewPager).currentItem)
    }

    @Test
    fun aTabOfflineShowsNoInternetAndRetryLoadsIt() {
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        val network = cm.activeNetworkInfo
        shadowOf(cm).setActiveNetworkInfo(null)
        val travel = Robolectric.buildActivity(TravelActivity::class.java, Intent().putExtra("start_position", 1)).setup().get()
        val tab = travel.supportFragmentManager.findFragmentByTag("android:switcher:" + R.id.viewPager + ":1")!!.requireView()
        waitFor("the offline status") { tab.findViewById<View>(R.id.show_status).isShown }
        assertEquals(travel.getString(R.string.no_internet), tab.findViewById<TextView>(R.id.text_status).text.toString())

        shadowOf(cm).setActiveNetworkInfo(network)
        tab.findViewById<View>(R.id.retry).performClick()
        tabList(travel, 1, 3)
        assertTrue(!tab.findViewById<View>(R.id.show_status).isShown)
    }

    @Test
    fun highlightsFromTheMenuShowTheirPlacesAndOpenOne() {
        val menu = Robolectric.buildActivity(MenuAllActivity::class.java).setup().get()
        menu.findViewById<View>(R.id.travel_hilight).performClick()
        val highlights = next(menu, TravelHighlightListActivity::class.java)
        val list = highlights.findViewById<RecyclerView>(R.id.recyclerview)
        waitFor("the highlights") { list.findViewHolderForAdapterPosition(1) != null }
        assertEquals("เที่ยวริมโขงหนึ่งวัน", row(list, 0).findViewById<TextView>(R.id.subject).text.toString())

        row(list, 0).findViewById<View>(R.id.list).performClick()
        val highlight = next(highlights, TravelHighlightActivity::class.java)
        val places = highlight.findViewById<RecyclerView>(R.id.recycler_place)
        waitFor("the highlight's places") { places.findViewHolderForAdapterPosition(1) != null }
        assertEquals("เที่ยวริมโขงหนึ่งวัน", highlight.findViewById<TextView>(R.id.subj).text.toString())
        assertEquals("เส้นทางเที่ยวริมโขงครบในหนึ่งวัน", highlight.findViewById<TextView>(R.id.desc).text.toString())
        assertEquals(1, highlight.findViewById<ViewPager>(R.id.pager_img).adapter!!.count)
        assertEquals("หอนาฬิกาเวียดนามอนุสรณ์", row(places, 1).findViewById<TextView>(R.id.title).text.toString())

        row(places, 1).performClick()
        val detail = next(highlight, DetailActivityTravel::class.java)
        waitFor("the place") { detail.findViewById<TextView>(R.id.subj).text.toString() == "หอนาฬิกาเวียดนามอนุสรณ์" }
    }

    @Test
    fun highlightsOfflineShowTheAlert() {
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setActiveNetworkInfo(null)
        val highlight = Robolectric.buildActivity(TravelHighlightActivity::class.java, Intent().putExtra("id", 1)).setup().get()
        assertTrue(visibleTexts(ShadowDialog.getLatestDialog().window!!.decorView).contains(highlight.getString(R.string.no_internet)))
    }

    @Test
    fun travelProgramsFromTheDrawerOpenAHighlight() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_program_travel, 0)
        val programs = next(main, ProgramTravelActivity::class.java)
        val list = programs.findViewById<RecyclerView>(R.id.recyclerview)
        waitFor("the programmes") { list.findViewHolderForAdapterPosition(1) != null }
        assertEquals("ไหว้พระธาตุ เสริมสิริมงคล", row(list, 1).findViewById<TextView>(R.id.subject).text.toString())

        row(list, 1).findViewById<View>(R.id.list).performClick()
        val highlight = next(programs, TravelHighlightActivity::class.java)
        waitFor("the programme") { highlight.findViewById<TextView>(R.id.subj).text.toString() == "ไหว้พระธาตุ เสริมสิริมงคล" }
    }
}
