/*
 * Parses JSON strings into ShowListObject rows and binds three text fields for each. addDataArray
 * appends with one insert notification per row. clearDataArray empties the list with a single
 * range removal. Only text is bound, so no images are loaded.
 */
package th.go.solnetix.app.library.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.JsonObject
import com.google.gson.JsonParser

import th.go.solnetix.app.R
import th.go.solnetix.app.library.Object.ShowListObject

/**
 * Calendar entries: subject, event date and description, one row each.
 */
class CalendarAdapter(private val parent_view: FragmentActivity) :
    RecyclerView.Adapter<CalendarAdapter.ViewHolder>() {

    /**
     * Replaced on every inflation; each ViewHolder holds its own view.
     */
    private lateinit var v: View
    private var slo: MutableList<ShowListObject> = ArrayList()

    /**
     * Each string must be a JSON object with id and subject; event_date and description may be
     * absent.
     */
    fun addDataArray(al: ArrayList<String>) {
        for (s in al) {
            // A non-object string or a missing id or subject throws, leaving the rows added before
            // it in place.
            val jo = JsonParser().parse(s) as JsonObject
            val sl = ShowListObject()
            sl.id = jo.get("id").asInt
            sl.subject = jo.get("subject").asString
            // An absent event_date leaves the date line blank; an absent description becomes "",
            // which binding then hides.
            sl.event_date = if (jo.has("event_date")) jo.get("event_date").asString else ""
            sl.description = if (jo.has("description")) jo.get("description").asString else ""
            slo.add(sl)
            notifyItemInserted(slo.size - 1)
        }
    }

    fun clearDataArray() {
        // The size is captured before clearing, since afterwards it would read 0.
        val size = slo.size
        slo.clear()
        notifyItemRangeRemoved(0, size)
    }

    override fun getItemCount(): Int = slo.size

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        v = LayoutInflater.from(viewGroup.context).inflate(R.layout.list_calendar, viewGroup, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val sl = slo[position]
        holder.subject.text = sl.subject
        holder.date.text = sl.event_date
        // Visibility below is set in both cases because holders are recycled: a row with a
        // description bound after one without would otherwise stay hidden.
        holder.description.text = sl.description
        // An entry without a description shows no empty line.
        holder.description.visibility = if (sl.description == "") View.GONE else View.VISIBLE
    }

    inner class ViewHolder(var view: View) : RecyclerView.ViewHolder(view) {
        var subject: TextView = view.findViewById(R.id.subject)
        var date: TextView = view.findViewById(R.id.date)
        var description: TextView = view.findViewById(R.id.description)
    }
}
