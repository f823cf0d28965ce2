/*
 * A sliding banner of highlight slides for a ViewPager. addDataArray parses each JSON string into
 * a ShowListObject, appends it to slo and refreshes the pager once. For each visible page the
 * pager calls instantiateItem, which builds the slide. The view returned there is the key that
 * isViewFromObject matches and that destroyItem later removes. Both of those cast the key to
 * ConstraintLayout, so the root of list_travel_banner must be one.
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
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import th.go.solnetix.app.R
import th.go.solnetix.app.citizenGuide.CitizenGuideActivity
import th.go.solnetix.app.library.Object.ShowListObject

/**
 * Highlight slides of the citizen-service screen (image and subject, list_travel_banner). A tap
 * opens CitizenGuideActivity for the slide's id as the String extra "cid".
 */
class CitizenHiList(private var context: Context) : PagerAdapter() {

    /**
     * Public, and read by getCount and instantiateItem. After any change to its size,
     * notifyDataSetChanged must be called so the pager's page count matches the list.
     */
    var slo: MutableList<ShowListObject> = ArrayList()

    /**
     * Each string must be a JSON object with id, subject and display_image.
     */
    fun addDataArray(al: ArrayList<String>) {
        for (itm in al) {
            // A string that is not a JSON object fails this cast. A missing key makes the asInt or
            // asString call throw. In either case the slides added earlier in the loop stay in
            // slo, but the pager is not notified of them.
            val jobj = JsonParser().parse(itm) as JsonObject
            val sl = ShowListObject()
            sl.id = jobj.get("id").asInt
            sl.subject = jobj.get("subject").asString
            sl.display_image = jobj.get("display_image").asString
            slo.add(sl)
        }
        // One notify covers the whole batch: two strings in al give one refresh, not two.
        notifyDataSetChanged()
    }

    fun clearDataArray() {
        slo.clear()
        notifyDataSetChanged()
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        // Compares by identity against the view returned from instantiateItem. The cast throws if
        // the key is not a ConstraintLayout.
        return view === `object` as ConstraintLayout
    }

    override fun getCount(): Int {
        return slo.size
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val slGet = slo[position]

        // Inflated with attachToRoot false, because the view is added to the pager explicitly
        // below.
        val itemView = LayoutInflater.from(context).inflate(R.layout.list_travel_banner, container, false)

        val img = itemView.findViewById<ImageView>(R.id.img)
        Glide.with(context)
            .load(slGet.display_image)
            .fitCenter()
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(img)

        // The listener captures slGet, so a tap opens the slide it was built for even if slo
        // changes later.
        img.setOnClickListener {
            val intent = Intent(context, CitizenGuideActivity::class.java)
            // The Int id is sent as text, for example 12 becomes "12".
            intent.putExtra("cid", slGet.id.toString())
            context.startActivity(intent)
        }

        itemView.findViewById<TextView>(R.id.subject).text = slGet.subject

        (container as ViewPager).addView(itemView)
        // This view is the key object passed back to isViewFromObject and destroyItem.
        return itemView
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        (container as ViewPager).removeView(`object` as ConstraintLayout)
    }
}
