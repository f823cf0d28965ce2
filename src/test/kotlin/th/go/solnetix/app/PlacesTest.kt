/*
 * Tests the place detail screen for travel, local-product and food records, its images and
 * comments, the Showlist card adapter, and the local-product and food lists, all against the
 * server rule. detail builds DetailActivityTravel with the extras a card sends, waits for the
 * record to show and lets the second load settle. comments builds CommentActivity for one upload
 * key and record. next, shown and text keep the checks short. Likes and comment counts are checked
 * again through freshly built screens or HttpService calls.
 */
package th.go.solnetix.app

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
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
import th.go.solnetix.app.food.FoodActivity
import th.go.solnetix.app.library.adapter.Showlist
import th.go.solnetix.app.library.service.HttpService
import th.go.solnetix.app.otop.OtopActivity
import th.go.solnetix.app.travel.CommentActivity
import th.go.solnetix.app.travel.DetailActivityTravel
import th.go.solnetix.app.travel.FullscreenActivity

/** A place's detail, its images and comments, and the local-product and food lists. */
@RunWith(RobolectricTestRunner::class)
class PlacesTest {
    @get:Rule
    val server = StandInServerRule()

    /**
     * Pops the next started intent, checks its class and builds that screen.
     */
    private fun <T : Activity> next(from: Activity, cls: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(cls.name, intent.component!!.className)
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    /** DetailActivityTravel with the extras TravelFragmentAdapter sends, once its record is shown. */
    private fun detail(id: Int, fn: String, subject: String): DetailActivityTravel {
        // The fn_name extra picks the record kind, such as travelDetail, otopDetail or eatDetail.
        val intent = Intent(RuntimeEnvironment.getApplication(), DetailActivityTravel::class.java)
            .putExtra("id", id).putExtra("title", "รายละเอียดข่าว").putExtra("fn_name", fn)
        val detail = Robolectric.buildActivity(DetailActivityTravel::class.java, intent).setup().get()
        // Waits for this record's subject together with a visible detail block, not merely for
        // some text to appear.
        waitFor("the place") { detail.findViewById<TextView>(R.id.subj).text.toString() == subject && detail.findViewById<View>(R.id.show_detail).isShown }
        // the screen loads its record again in onResume: lets that second load land too
        awaitBackgroundCalls()
        shadowOf(Looper.getMainLooper()).idle()
        return detail
    }

    /**
     * isShown is true only when the view and all its ancestors are visible.
     */
    private fun shown(a: Activity, id: Int) = a.findViewById<View>(id).isShown
    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /**
     * The intent needs no component, since buildActivity is given the class.
     */
    private fun comments(uploadKey: String, tid: String): CommentActivity {
        val intent = Intent().putExtra("uploadKey", uploadKey).putExtra("tid", tid).putExtra("cmd", "travel_full")
        return Robolectric.buildActivity(CommentActivity::class.java, intent).setup().get()
    }

    @Test
    fun placeDetailShowsItsFieldsLikesNavigatesAndOpensComments() {
        val detail = detail(3, "travelDetail", "พระธาตุพนม")
        assertEquals("อำเภอธาตุพนม", text(detail, R.id.detail_location))
        assertEquals("042-541-111", text(detail, R.id.phone))
        // The website field shows the server's own web address for record 3.
        assertEquals(server.server.baseUrl() + "web/travel/3", text(detail, R.id.website))
        // Record 3 has no working hours, so that row stays hidden.
        assertFalse(shown(detail, R.id.show_working_hours))
        assertEquals("ปูชนียสถานคู่เมือง", text(detail, R.id.desc))

        assertEquals("30", text(detail, R.id.like_count_detail))
        detail.findViewById<View>(R.id.detail_love).performClick()
        // The first tap adds a like, 30 to 31, and the second takes it back to 30.
        waitFor("the like") { text(detail, R.id.like_count_detail) == "31" }
        detail.findViewById<View>(R.id.detail_love).performClick()
        waitFor("the unlike") { text(detail, R.id.like_count_detail) == "30" }

        detail.findViewById<View>(R.id.action_navigation).performClick()
        val nav = shadowOf(detail).nextStartedActivity
        // The navigation intent carries the record's latitude and longitude.
        assertEquals("google.navigation:q=16.9423,104.7238", nav.data.toString())

        detail.findViewById<View>(R.id.detail_comment).performClick()
        val comment = shadowOf(detail).nextStartedActivity
        assertEquals(CommentActivity::class.java.name, comment.component!!.className)
        // The comment screen gets the record's upload key, its id as a string and the travel_full
        // command: the same extras comments() builds.
        assertEquals("travel-3", comment.getStringExtra("uploadKey"))
        assertEquals("3", comment.getStringExtra("tid"))
        assertEquals("travel_full", comment.getStringExtra("cmd"))
    }

    @Test
    fun placeImagesOpenFullScreen() {
        val detail = detail(1, "travelDetail", "ลานพญาศรีสัตตนาคราช")
        // Record 1 has two images, so the counter reads 1/2, while the full-screen pager uses the
        // spaced form 1 / 2.
        assertEquals("1/2", text(detail, R.id.img_count))
        val pager = detail.findViewById<ViewPager>(R.id.pager_img)
        pager.getChildAt(0).findViewById<View>(R.id.imgDisplay).performClick()
        val full = next(detail, FullscreenActivity::class.java)
        waitFor("the images") { text(full, R.id.page_image) == "1 / 2" }
        assertEquals(2, full.findViewById<ViewPager>(R.id.pager).adapter!!.count)

        val single = detail(3, "travelDetail", "พระธาตุพนม")
        // With a single image the counter is hidden, and the full-screen screen gets that image's
        // URL in one_img.
        assertFalse(shown(single, R.id.img_count))
        single.findViewById<ViewPager>(R.id.pager_img).getChildAt(0).findViewById<View>(R.id.imgDisplay).performClick()
        val one = next(single, FullscreenActivity::class.java)
        assertEquals(server.server.baseUrl() + "files/travel-3.png", one.intent.getStringExtra("one_img"))
        assertEquals("1 / 1", text(one, R.id.page_image))
    }

    @Test
    fun onlyTravelTypesOfferLikesAndComments() {
        // An otopDetail record hides likes, comments, location and navigation but keeps its phone.
        val otop = detail(1, "otopDetail", "ผ้าไหมมัดหมี่")
        assertFalse(shown(otop, R.id.detail_love))
        assertFalse(shown(otop, R.id.detail_comment))
        assertFalse(shown(otop, R.id.show_location))
        assertFalse(shown(otop, R.id.action_navigation))
        assertEquals("081-000-1111", text(otop, R.id.phone))

        // An eatDetail record offers likes and comments as a travel record does.
        val food = detail(1, "eatDetail", "ร้านข้าวเปียกเส้นริมโขง")
        assertTrue(shown(food, R.id.detail_love))
        assertTrue(shown(food, R.id.detail_comment))
    }

    @Test
    fun commentsListAndAddOne() {
        val comments = comments("travel-1", "1")
        val list = comments.findViewById<RecyclerView>(R.id.recyclerview)
        // Holder 0 exists only once the list has loaded and been laid out.
        waitFor("the comments") { list.findViewHolderForAdapterPosition(0) != null }
        assertEquals("ตอนเย็นพระอาทิตย์ตกสวย", list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.description).text.toString())

        // The floating button opens the add-comment dialog.
        comments.findViewById<View>(R.id.fab).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.text_name).setText("มานี")
        dialog.findViewById<EditText>(R.id.text_description).setText("น้ำใสมาก")
        dialog.findViewById<View>(R.id.btn_send).performClick()
        // The dialog closes and the list reloads to two, with the new comment at position 0, ahead
        // of the older one.
        waitFor("the new comment") {
            !dialog.isShowing && list.adapter!!.itemCount == 2 && list.findViewHolderForAdapterPosition(0) != null
        }
        assertEquals("มานี", list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.name).text.toString())

        // Reopening record 1's detail shows the server's comment count, now 2.
        val detail = detail(1, "travelDetail", "ลานพญาศรีสัตตนาคราช")
        assertEquals("2", text(detail, R.id.comment_count_detail))
    }

    @Test
    fun commentRulesNoneYetNameRequiredAndPaging() {
        val empty = comments("travel-2", "2")
        waitFor("no comments") { shown(empty, R.id.layout_no_comment) }
        empty.findViewById<View>(R.id.fab).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.text_description).setText("ไม่มีชื่อ")
        dialog.findViewById<View>(R.id.btn_send).performClick()
        // Without a name the send is refused with a toast, and the dialog stays open.
        assertEquals("กรุณากรอกชื่อและความคิดเห็น", ShadowToast.getTextOfLatestToast())
        assertTrue(dialog.isShowing)
        dialog.findViewById<EditText>(R.id.text_name).setText("มานี")
        dialog.findViewById<View>(R.id.btn_send).performClick()
        val first = empty.findViewById<RecyclerView>(R.id.recyclerview)
        waitFor("the first comment") { !dialog.isShowing && first.adapter!!.itemCount == 1 }
        assertFalse(shown(empty, R.id.layout_no_comment))

        // Eleven comments are added to record 1 straight through HttpService, bypassing the
        // screen.
        for (i in 1..11) {
            HttpService("commentAdd", """{"uploadKey":"travel-1","tid":"1","cmd":"travel_full","name":"n$i","description":"d$i"}""").execute()
        }
        val many = comments("travel-1", "1")
        val list = many.findViewById<RecyclerView>(R.id.recyclerview)
        waitFor("the first page") { list.adapter!!.itemCount == 10 && list.findViewHolderForAdapterPosition(0) != null }
        // Scrolling far down reaches the end of the first page of ten and asks for the next.
        list.scrollBy(0, 100_000)
        // Scrolling on while that page loads asks for it only once.
        list.scrollBy(0, -50)
        list.scrollBy(0, 100_000)
        // Twelve rows means a page of ten plus a second page of two.
        waitFor("the second page") { list.adapter!!.itemCount == 12 }
        // After every call has been drained, twelve must still stand. A second request for the
        // same page would have added two more, making fourteen.
        awaitBackgroundCalls()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(12, list.adapter!!.itemCount)
    }

    @Test
    fun placeCardsOpenTheirOwnKindAndKeepTheirOwnLikes() {
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // Builds one card's JSON; only id, fn_name and love differ between cards.
        fun card(id: Int, fn: String, love: Int) = """{"id":$id,"subject":"ที่ $id","location":"","description":"","display_image":"",""" +
                """"link":"","table":"travel","love":"$love","rating":0,"comment":"0","uploadKey":"travel-$id","discount":"","fn_name":"$fn"}"""
        val cards = Showlist(host, "travelDetail")
        cards.addDataArray(arrayListOf(card(1, "travelDetail", 12), card(2, "eatDetail", 5)))
        // The cast lets the test call onCreateViewHolder and onBindViewHolder with plain
        // ViewHolder types.
        @Suppress("UNCHECKED_CAST") val rows = cards as RecyclerView.Adapter<RecyclerView.ViewHolder>
        val parent = RecyclerView(host).apply { layoutManager = LinearLayoutManager(host) }
        // Creates a fresh holder and binds it to position, as the list would.
        fun bound(position: Int) = rows.onCreateViewHolder(parent, 0).also { rows.onBindViewHolder(it, position) }
        fun likes(holder: RecyclerView.ViewHolder) = holder.itemView.findViewById<TextView>(R.id.txt_count_like).text.toString()
        val first = bound(0)
        bound(1)
        // Tapping the title opens the card's own fn_name, so card 0 gives travelDetail.
        first.itemView.findViewById<View>(R.id.title).performClick()
        assertEquals("travelDetail", shadowOf(host).nextStartedActivity.getStringExtra("fn_name"))

        // A like answered after its holder moved on to another row counts for its own row.
        first.itemView.findViewById<View>(R.id.block_like).performClick()
        // The holder is rebound to row 1, whose count is 5, while the like for row 0 is still in
        // flight.
        rows.onBindViewHolder(first, 1)
        // A fresh holder for row 0 shows 12 plus the like, 13, and the moved holder keeps row 1's
        // 5.
        waitFor("the like") { likes(bound(0)) == "13" }
        assertEquals("5", likes(first))
    }

    @Test
    fun localProductsAndFoodListOpenTheirDetail() {
        val otop = Robolectric.buildActivity(OtopActivity::class.java).setup().get()
        val list = otop.findViewById<RecyclerView>(R.id.recyclerview)
        // Waiting for holder 1 means both product rows are laid out.
        waitFor("the products") { list.findViewHolderForAdapterPosition(1) != null }
        assertEquals("ปลาส้มแม่โขง", list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<TextView>(R.id.subject).text.toString())
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val product = shadowOf(otop).nextStartedActivity
        // The second product opens as otopDetail with id 2.
        assertEquals(2, product.getIntExtra("id", 0))
        assertEquals("otopDetail", product.getStringExtra("fn_name"))

        val food = Robolectric.buildActivity(FoodActivity::class.java).setup().get()
        val foods = food.findViewById<RecyclerView>(R.id.recyclerview)
        waitFor("the food") { foods.findViewHolderForAdapterPosition(0) != null }
        foods.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val eat = next(food, DetailActivityTravel::class.java)
        waitFor("the restaurant") { text(eat, R.id.subj) == "ร้านข้าวเปียกเส้นริมโขง" }
        // This restaurant shows its working hours, unlike travel record 3.
        assertEquals("06:00-14:00 น.", text(eat, R.id.working_hours))
    }

    @Test
    fun localProductsOfflineShowNoInternetAndRetryLoads() {
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        // Saved before the network is cleared, so it can be restored for the retry.
        val network = cm.activeNetworkInfo
        shadowOf(cm).setActiveNetworkInfo(null)
        val otop = Robolectric.buildActivity(OtopActivity::class.java).setup().get()
        assertEquals(otop.getString(R.string.no_internet), text(otop, R.id.text_status))
        assertTrue(shown(otop, R.id.retry))

        shadowOf(cm).setActiveNetworkInfo(network)
        otop.findViewById<View>(R.id.retry).performClick()
        val list = otop.findViewById<RecyclerView>(R.id.recyclerview)
        // Retry loads both products and makes the list visible again.
        waitFor("the products") { list.adapter?.itemCount == 2 && shown(otop, R.id.recyclerview) }
    }
}
