/*
 * Shows a ViewPager of travel banners, one page per JSON string carrying id, subject and
 * display_image. addDataArray parses each string into a ShowListObject and also records its image
 * address in alist. clearDataArray empties only slo, so alist keeps its addresses. Tapping a
 * banner image opens TravelHighlightActivity with its id. openImage serializes alist through
 * getDataToString and starts FullscreenInternalActivity at a given position.
 */
package th.go.solnetix.app.library.adapter

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import th.go.solnetix.app.R
import th.go.solnetix.app.library.Object.ImageListObject
import th.go.solnetix.app.library.Object.ShowListObject
import th.go.solnetix.app.main.FullscreenInternalActivity
import th.go.solnetix.app.travelhighlight.TravelHighlightActivity

class TravelBannerAdapter(private var context: Context) : PagerAdapter() {

    /**
     * Image addresses in the order they were added; getDataToString builds the fullscreen list
     * from this list, not from slo.
     */
    private val alist = ArrayList<String>()

    /**
     * Public and mutable, so any change made from outside must be followed by notifyDataSetChanged
     * before the pager shows it.
     */
    var slo: MutableList<ShowListObject> = ArrayList()
    private lateinit var inflater: LayoutInflater
    private var gson = Gson()
    private var json = ""

    fun addDataArray(al: ArrayList<String>) {
        for (itm in al) {

            // A missing key makes get return null and the asInt or asString call throws, leaving
            // earlier items already added.
            val jobj = JsonParser().parse(itm) as JsonObject
            // This local slo shadows the field; this.slo below refers to the adapter's list.
            val slo = ShowListObject()
            slo.id = jobj.get("id").asInt
            slo.subject = jobj.get("subject").asString
            slo.display_image = jobj.get("display_image").asString
            alist.add(jobj.get("display_image").asString)
            this.slo.add(slo)
            this.notifyDataSetChanged()
        }
    }

    fun clearDataArray() {
        slo.clear()
        this.notifyDataSetChanged()
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        // Matches a page to the root view returned by instantiateItem; the cast assumes
        // list_travel_banner has a ConstraintLayout root.
        return view === `object` as ConstraintLayout
    }

    override fun getCount(): Int {
        return this.slo.size
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {

        val slGet = this.slo.get(position)

        this.inflater = this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        val itemView = this.inflater.inflate(R.layout.list_travel_banner, container, false)

        Glide.with(context)
            .load(slGet.display_image)
            .fitCenter()
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(itemView.findViewById<ImageView>(R.id.img))

        // The listener captures slGet, so a tap opens the banner bound to this page even after the
        // list changes.
        itemView.findViewById<ImageView>(R.id.img).setOnClickListener {
            val intent = Intent(context, TravelHighlightActivity::class.java)
            intent.putExtra("id", slGet.id)
            context.startActivity(intent)
        }

        itemView.findViewById<TextView>(R.id.subject).text = slGet.subject

        (container as ViewPager).addView(itemView)

        return itemView
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        (container as ViewPager).removeView(`object` as ConstraintLayout)
    }


    /**
     * pos indexes alist, e.g. pos 2 opens the viewer at the third recorded address.
     */
    fun openImage(pos: Int) {
        val intent = Intent(context, FullscreenInternalActivity::class.java)
        intent.putExtra("images", getDataToString())
        intent.putExtra("position", pos)
        context.startActivity(intent)
    }

    fun getDataToString(): String {
        val gimages = ArrayList<ImageListObject>()

        // Each id is the item's alist index, from 0 to n - 1, which lines up with the position
        // openImage passes.
        for (x in alist.indices) {
            val item = alist[x]
            val img = ImageListObject()
            img.id = x
            img.img = item
            gimages.add(img)
        }
        // Each call rebuilds the string from the current alist; the result is also kept in json.
        gson = Gson()
        json = gson.toJson(gimages)

        return json
    }

}
