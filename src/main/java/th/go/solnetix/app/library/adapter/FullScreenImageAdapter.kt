/*
 * A PagerAdapter that shows one full-screen image per page. addDataArrayShowImage keeps only the
 * URL from each JSON string and refreshes the pager. instantiateItem inflates a page and loads
 * images[position] into it. destroyItem removes the page view again, matched by identity in
 * isViewFromObject.
 */
package th.go.solnetix.app.library.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import th.go.solnetix.app.R

/**
 * Full-screen pages of an image set, one image per page, fitted to the screen.
 */
class FullScreenImageAdapter(private val context: Context) : PagerAdapter() {

    /**
     * Holds plain URL strings in paging order; a position in the pager is an index into this list.
     */
    private val images = ArrayList<String>()

    /**
     * Each string must be a JSON object with an img key ({"id":n,"img":"url"}); only img is used.
     */
    fun addDataArrayShowImage(al: ArrayList<String>) {
        for (s in al) {
            val jo = JsonParser().parse(s) as JsonObject
            // A string that is not an object, or one without img, throws here. URLs added before
            // it stay, but the pager is not notified of them.
            images.add(jo.get("img").asString)
        }
        // A single refresh for the whole batch.
        notifyDataSetChanged()
    }

    override fun getCount(): Int = images.size

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        // The root of layout_fullscreen_image must be a RelativeLayout, or this cast throws.
        return view === `object` as RelativeLayout
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // Inflated without attaching, because the view is added to the pager below.
        val itemView = LayoutInflater.from(context).inflate(R.layout.layout_fullscreen_image, container, false)
        val img = itemView.findViewById<ImageView>(R.id.imgDisplay)

        Glide.with(context)
            .load(images[position])
            .fitCenter()
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(img)

        (container as ViewPager).addView(itemView)
        // Returned as the page key that destroyItem removes.
        return itemView
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        (container as ViewPager).removeView(`object` as RelativeLayout)
    }
}
