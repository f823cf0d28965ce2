/*
 * Turns JSON category records into ShowListObject rows and shows each one as an icon and a subject
 * in a grid cell. addDataArray appends rows with one insert notification each. clearDataArray
 * removes them all at once. onBindViewHolder sets the tap handler, the icon and the text for the
 * row at that position, so a recycled cell always carries the current row's id.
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
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import th.go.solnetix.app.R
import th.go.solnetix.app.citizenGuide.CitizenGuideActivity
import th.go.solnetix.app.library.Object.ShowListObject

/**
 * Icon grid of citizen-guide categories. A tap opens CitizenGuideActivity with the category id as
 * the String extra "cid", which preselects that category there.
 */
class CateList(private val parent_view: FragmentActivity) : RecyclerView.Adapter<CateList.ViewHolder>() {

    /**
     * Replaced on every inflation; each ViewHolder holds its own view.
     */
    private lateinit var v: View
    private val slo: MutableList<ShowListObject> = ArrayList()

    /**
     * Each string must be a JSON object with id and subject; display_image may be absent. A null
     * list adds nothing.
     */
    fun addDataArray(al: ArrayList<String>?) {
        // A null list returns before any change, and an empty list adds nothing.
        if (al == null) return
        for (s in al) {
            // A non-object string or a missing id or subject throws, and rows added before it
            // remain.
            val jo = JsonParser().parse(s) as JsonObject
            val sl = ShowListObject()
            sl.id = jo.get("id").asInt
            sl.subject = jo.get("subject").asString
            // Only display_image may be missing; it then becomes "".
            sl.display_image = if (jo.has("display_image")) jo.get("display_image").asString else ""
            slo.add(sl)
            notifyItemInserted(slo.size - 1)
        }
    }

    fun clearDataArray() {
        val size = slo.size
        slo.clear()
        notifyItemRangeRemoved(0, size)
    }

    override fun getItemCount(): Int = slo.size

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): ViewHolder {
        v = LayoutInflater.from(viewGroup.context).inflate(R.layout.list_icon, viewGroup, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val sl = slo[position]

        holder.list.setOnClickListener {
            val intent = Intent(parent_view, CitizenGuideActivity::class.java)
            // The id is sent as text, for example 5 becomes "5", so the receiver must read it with
            // getStringExtra, not getIntExtra.
            intent.putExtra("cid", sl.id.toString())
            parent_view.startActivity(intent)
        }

        // No crop is applied, unlike the gallery cards; DiskCacheStrategy.ALL keeps both the
        // original and the resized copy on disk.
        Glide.with(parent_view)
            .load(sl.display_image)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(holder.img_icon)

        holder.subject.text = sl.subject
    }

    inner class ViewHolder(var view: View) : RecyclerView.ViewHolder(view) {
        var list: LinearLayout = view.findViewById(R.id.list)
        var img_icon: ImageView = view.findViewById(R.id.img_icon)
        var subject: TextView = view.findViewById(R.id.subject)
    }
}
