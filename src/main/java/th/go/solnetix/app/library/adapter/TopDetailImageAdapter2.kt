/*
 * Pages through a list of image addresses in a ViewPager, loading each one into its page with
 * Glide and opening FullscreenActivity on tap. addDataArray turns each string into an
 * ImageListObject, and setInit stores the table and uploadkey forwarded to the viewer. What the
 * viewer receives depends on the image count at tap time: with more than one image it gets table,
 * uploadkey and the tapped position, with one it gets that image's address.
 */
package th.go.solnetix.app.library.adapter

import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy

import th.go.solnetix.app.R
import th.go.solnetix.app.library.Object.ImageListObject
import th.go.solnetix.app.travel.FullscreenActivity

class TopDetailImageAdapter2(val _activity: Context) : PagerAdapter() {

    private var slo: MutableList<ImageListObject> = ArrayList()
    private var inflater: LayoutInflater? = null
    private var table = ""
    private var uploadkey = ""

    /**
     * The click handler reads these fields when a page is tapped, not when it is created, so a
     * later setInit call still affects pages already on screen.
     */
    fun setInit(table: String, uploadkey: String) {
        this.table = table
        this.uploadkey = uploadkey
    }

    fun addDataArray(al: ArrayList<String>) {
        Log.e("size", " " + al.size)
        for (i in al.indices) {

            val image = ImageListObject()

                // id is the index within this call only, so it restarts at 0 on each call; the
                // viewer's position comes from the pager position instead.
                image.id = i
                image.img = al.get(i)

            this.slo.add(image)
            this.notifyDataSetChanged()
        }
    }

    override fun getCount(): Int {
        return slo.size
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        // Pages are the root views returned by instantiateItem, so an identity check matches a
        // page to its key; the cast assumes the layout root is a RelativeLayout.
        return view === `object` as RelativeLayout
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {

        inflater = _activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        val itemView = this.inflater!!.inflate(R.layout.layout_topscreen_image, container, false)

        val imgDisplay = itemView.findViewById(R.id.imgDisplay) as ImageView


        // thumbnail(0.5f) shows a half-resolution version first, and DiskCacheStrategy.ALL keeps
        // both the source and the resized image on disk.
        Glide.with(_activity)
            .load(slo[position].img)

            .thumbnail(0.5f)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(imgDisplay)

        imgDisplay.setOnClickListener {
            val intent = Intent(this._activity, FullscreenActivity::class.java)
            // e.g. a pager that starts with one image and later gains a second sends table and
            // uploadkey instead of one_img.
            if (this.slo.size > 1) {
                intent.putExtra("table", table)
                intent.putExtra("uploadkey", uploadkey)
                intent.putExtra("position", position)
            } else {
                intent.putExtra("one_img", this.slo[position].img)
            }

            this._activity.startActivity(intent)
        }

        (container as ViewPager).addView(itemView)

        return itemView
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        (container as ViewPager).removeView(`object` as RelativeLayout)

    }
}
