/*
 * Shows a swipeable full-screen gallery of the images passed in the intent's "images" JSON array
 * string, opening at the "position" extra. onCreate reads both extras and calls init only when the
 * string is present; init builds the adapter, parses the array through JSArrayObject, fills the
 * pager and keeps an "n / N" counter updated on each page selection.
 */
package th.go.solnetix.app

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import androidx.viewpager.widget.ViewPager
import kotlinx.android.synthetic.main.activity_fullscreen.*
import org.json.JSONException
import th.go.solnetix.app.library.adapter.FullScreenImageAdapter
import th.go.solnetix.app.library.service.JSArrayObject

class FullScreenImage : FragmentActivity() {

    private var images: String? = null
    private var mPagerAdapter: FullScreenImageAdapter? = null
    private var imgList: ArrayList<String>? = null
    private var alist: ArrayList<String>? = null
    private var startPosition: Int = 0

    public override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fullscreen)

        // The !! throws if the intent has no extras at all; a missing "position" reads as 0.
        images = intent.extras!!.getString("images")
        startPosition = intent.extras!!.getInt("position")
        if (images != null) {
            imgList = ArrayList()
            try {
                init()
            } catch (e: JSONException) {
                e.printStackTrace()
            }

        }

        action_back.setOnClickListener { finish() }
    }

    @Throws(JSONException::class)
    private fun init() {
        mPagerAdapter = FullScreenImageAdapter(this)
        pager.adapter = mPagerAdapter

        alist = JSArrayObject(images!!).getJSObject()

        mPagerAdapter!!.addDataArrayShowImage(alist!!)
        // Set only after the adapter has its data, so the index can land on a real page; for
        // example, position 2 of five images shows "3 / 5".
        pager.currentItem = startPosition

        val pageCount = (startPosition + 1).toString() + " / " + mPagerAdapter!!.count.toString()
        page_image.text = pageCount

        pager.setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {}

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            override fun onPageSelected(position: Int) {

                val pageCount = (position + 1).toString() + " / " + mPagerAdapter!!.count.toString()
                page_image.text = pageCount

            }

        })
    }


}
