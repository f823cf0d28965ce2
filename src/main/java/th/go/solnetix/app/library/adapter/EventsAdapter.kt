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
import th.go.solnetix.app.library.Object.ShowListObject
import th.go.solnetix.app.travel.DetailActivityTravel

/**
 * Events list: image, subject and event date. A tap opens DetailActivityTravel with the Int id,
 * title_detail and the item's fn_name ("events2Detail" when absent).
 */
class EventsAdapter(private val parent_view: FragmentActivity) : RecyclerView.Adapter<EventsAdapter.ViewHolder>() {

    private lateinit var v: View
    private var slo: MutableList<ShowListObject> = ArrayList()

    /**
     * Each string must be a JSON object with id, subject and display_image, event_date; fn_name and
     * title_detail may be absent. A missing required key or a non-object throws, and rows added
     * before it stay.
     */
    fun addDataArray(al: ArrayList<String>) {
        for (s in al) {
            val jo = JsonParser().parse(s) as JsonObject
            val sl = ShowListObject()
            sl.id = jo.get("id").asInt
            sl.subject = jo.get("subject").asString
            sl.display_image = jo.get("display_image").asString
            sl.event_date = jo.get("event_date").asString
            sl.fn_name = if (jo.has("fn_name")) jo.get("fn_name").asString else "events2Detail"
            sl.title_detail = if (jo.has("title_detail")) jo.get("title_detail").asString else "รายละเอียด"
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
        v = LayoutInflater.from(viewGroup.context).inflate(R.layout.list_events, viewGroup, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val sl: ShowListObject = slo[position]

        Glide.with(parent_view)
            .load(sl.display_image)
            .centerCrop()
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(holder.img)

        holder.subject.text = sl.subject
        holder.date.text = sl.event_date
        holder.list.setOnClickListener {
            val intent = Intent(parent_view, DetailActivityTravel::class.java)
            intent.putExtra("id", sl.id)
            intent.putExtra("title", sl.title_detail)
            intent.putExtra("fn_name", sl.fn_name)
            parent_view.startActivity(intent)
        }
    }

    inner class ViewHolder(var view: View) : RecyclerView.ViewHolder(view) {
        var list: LinearLayout = view.findViewById(R.id.list)
        var img: ImageView = view.findViewById(R.id.img)
        var subject: TextView = view.findViewById(R.id.subject)
        var date: TextView = view.findViewById(R.id.date)
    }
}
