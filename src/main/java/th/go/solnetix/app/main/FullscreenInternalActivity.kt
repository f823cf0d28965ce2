/*
 * Shows a set of images full screen in a swipeable pager, starting at a given index, with a page
 * counter label. onCreate reads the "images" JSON array string and the "position" int from the
 * launching intent. init parses the string into items for FullScreenImageAdapter, then moves the
 * pager to the start index and wires the counter to page changes. The back control just finishes
 * the screen.
 */
package th.go.solnetix.app.main

import android.app.Activity
import android.os.Bundle
import android.util.Log
import androidx.viewpager.widget.ViewPager
import kotlinx.android.synthetic.main.activity_fullscreen.*
import org.json.JSONException
import th.go.solnetix.app.R
import th.go.solnetix.app.library.adapter.FullScreenImageAdapter
import th.go.solnetix.app.library.service.JSArrayObject

class FullscreenInternalActivity : Activity() {
    private val LOG: String = "Fullscreen"

    private var mPager: ViewPager? = null
    private var mPagerAdapter: FullScreenImageAdapter? = null

    private var images: String = ""
    private var start_position: Int = 0
    private var imgList: ArrayList<String> = ArrayList()
    /**
     * Parsed items from the images string; this list is what the adapter is given.
     */
    private var alist: ArrayList<String> = ArrayList()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fullscreen)

        mPager = findViewById(R.id.pager)

        // Both the extras bundle and "images" must be present; the !! throws before init runs if
        // either is missing.
        images = intent.extras!!.getString("images")!!
        // Bundle.getInt returns 0 when "position" is absent, so the pager then opens on the first
        // image.
        start_position = intent.extras!!.getInt("position")
        Log.e(LOG,"images : $images")
        Log.e(LOG,"position : $start_position")

        // A JSONException from init is only printed and the screen stays open; the adapter is
        // attached before parsing, so the pager can be left empty.
        try {
            init()
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        action_back.setOnClickListener { finish() }
    }

    @Throws(JSONException::class)
    private fun init() {
        mPagerAdapter = FullScreenImageAdapter(this)
        mPager!!.adapter = mPagerAdapter

        // A null parse result throws NullPointerException, which the JSONException catch in
        // onCreate does not handle.
        alist = JSArrayObject(images).getJSObject()!!
        mPagerAdapter!!.addDataArrayShowImage(alist)

        // Applied after the data is added so the position is not clamped against an empty adapter.
        mPager!!.currentItem = start_position

        // Shows a 1-based position. For example, start_position 2 with 4 images gives "3 / 4".
        page_image.text="${start_position + 1} / ${mPagerAdapter?.count}"


        // setOnPageChangeListener replaces any earlier listener rather than adding another.
        mPager!!.setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {}

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            // Keeps the label in step with swipes; position is 0-based, hence the +1.
            override fun onPageSelected(position: Int) {
                page_image.text="${position+1} / ${mPagerAdapter!!.count}"

            }

        })
    }


}
