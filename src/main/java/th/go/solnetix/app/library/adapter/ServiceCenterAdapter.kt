/*
 * A RecyclerView adapter for a grid of category icons. addDataArray parses each JSON string into
 * an id, a subject and an icon URL, and signals each row. onBindViewHolder loads the icon and sets
 * the subject. A tap passes the Int id to the listener given in the constructor, so the adapter
 * never starts a screen itself.
 */
package th.go.solnetix.app.library.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import th.go.solnetix.app.R
import th.go.solnetix.app.library.Object.ShowListObject
import th.go.solnetix.app.library.utils.CustomInterface

/**
 * Service-place categories for the map screen (icon and subject, two columns). A tap reports the
 * category's id to the listener; ServiceCenterActivity sends it as the cid of its pin request.
 */
class ServiceCenterAdapter(private val parent_view: Context, private val listener: CustomInterface.OnItemSelectedListener) :
    RecyclerView.Adapter<ServiceCenterAdapter.ViewHolder>() {

    /**
     * Holds only the view inflated most recently.
     */
    private lateinit var v: View
    private var slo: MutableList<ShowListObject> = ArrayList()

    /**
     * Each string must be a JSON object with id, subject and display_image.
     */
    fun addDataArray(al: ArrayList<String>) {
        for (s in al) {
            // A string that is not an object, or one without id, subject or display_image, throws
            // here. Earlier rows in the batch stay and have been signalled.
            val jo = JsonParser().parse(s) as JsonObject
            val sl = ShowListObject()
            sl.id = jo.get("id").asInt
            sl.subject = jo.get("subject").asString
            sl.display_image = jo.get("display_image").asString
            slo.add(sl)
            // Each row is signalled separately, so a batch of 4 added to an empty list fills
            // positions 0 to 3.
            notifyItemInserted(slo.size - 1)
        }
    }

    fun clearDataArray() {
        val size = slo.size
        slo.clear()
        // The size is saved before clearing so the removal covers every old row.
        notifyItemRangeRemoved(0, size)
    }

    override fun getItemCount(): Int = slo.size

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): ViewHolder {
        // list_icon must contain R.id.list, img_icon and subject.
        v = LayoutInflater.from(viewGroup.context).inflate(R.layout.list_icon, viewGroup, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val sl = slo[position]

        // No scale transform is requested, so how the icon fits is left to the ImageView's own
        // settings in the layout.
        Glide.with(parent_view)
            .load(sl.display_image)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(holder.img_icon)

        holder.subject.text = sl.subject

        holder.list.setOnClickListener {
            // id comes from asInt for every row added here, so the non-null assertion holds.
            listener.onItemSelected(sl.id!!)
        }
    }

    inner class ViewHolder(var view: View) : RecyclerView.ViewHolder(view) {
        var list: LinearLayout = view.findViewById(R.id.list)
        var img_icon: ImageView = view.findViewById(R.id.img_icon)
        var subject: TextView = view.findViewById(R.id.subject)
    }
}
