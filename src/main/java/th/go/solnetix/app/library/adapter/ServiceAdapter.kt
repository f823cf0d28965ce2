/*
 * Lists service entries that each open CitizenGuideActivity when tapped. addDataArray parses JSON
 * strings into ShowListObject items and reports each new position, and clearDataArray empties the
 * list with one range-removal notice. onCreateViewHolder inflates list_service3 rows, and
 * onBindViewHolder wires the tap, loads display_image and sets the subject.
 */
package th.go.solnetix.app.library.adapter

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import java.util.ArrayList

import th.go.solnetix.app.R
import th.go.solnetix.app.citizenGuide.CitizenGuideActivity
import th.go.solnetix.app.library.Object.ShowListObject

class ServiceAdapter(private val parent_view: FragmentActivity) : RecyclerView.Adapter<ServiceAdapter.ViewHolder>() {
    private lateinit var v: View
    private val slo: MutableList<ShowListObject> =ArrayList()
    private var json = ""
    private var gson: Gson? = null
    /**
     * Each item must be a JSON object holding id as an int plus subject, controller and
     * display_image. A missing key throws while parsing. With three rows present, a fourth is
     * reported at position 3.
     */
    fun addDataArray(al: ArrayList<String>) {
        for (item in al) {
            val jo = JsonParser().parse(item) as JsonObject
            val sl = ShowListObject()

            sl.id = jo["id"].asInt
            sl.subject = jo["subject"].asString
            sl.controller =jo["controller"].asString
            sl.display_image = jo["display_image"].asString
            slo.add(sl)
            notifyItemInserted(slo.size - 1)
        }
    }

    fun clearDataArray() {
        // The size is read before clear() because afterwards it would be 0 and the removal range
        // would be empty.
        val size = slo.size
        slo.clear()
        notifyItemRangeRemoved(0,size)
    }

    /**
     * Looks up the row's child views once per inflation so that binding does not search the view
     * tree again.
     */
    inner class ViewHolder(var view: View) : RecyclerView.ViewHolder(view) {
        var list: LinearLayout = view.findViewById(R.id.list)

            var img: ImageView = view.findViewById(R.id.img)
            var subject: TextView = view.findViewById(R.id.subject)
            var cate_name: TextView = view.findViewById(R.id.cate_name)


    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): ViewHolder {
        v = LayoutInflater.from(viewGroup.context).inflate(
            R.layout.list_service3, viewGroup,
            false
        )

        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val sl = slo[position]
                // The listener is replaced on every bind, so a recycled row opens the entry now
                // shown in it rather than an earlier one.
                holder.list.setOnClickListener {
                    val intent =Intent(parent_view, CitizenGuideActivity::class.java)
                    // The id travels as a String under "cid", so id 12 arrives as "12".
                    intent.putExtra("cid",sl.id.toString())
                    parent_view.startActivity(intent)

                }


                // Fades the image in as it loads, caching both the downloaded and the resized copy
                // on disk.
                Glide.with(parent_view).load(sl.display_image).transition(DrawableTransitionOptions.withCrossFade()).diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.img)
                holder.subject.text =sl.subject

    }

    override fun getItemCount(): Int {
        return slo.size
    }
}
