/*
 * A RecyclerView adapter that turns comment JSON strings into ShowListObject rows and binds them
 * to list_comment. addDataArray appends rows and signals each insertion separately, and
 * clearDataArray removes them all at once. onBindViewHolder reads the row at the given position
 * and hides the subject line when it is empty.
 */
package th.go.solnetix.app.library.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RatingBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.gson.JsonObject
import com.google.gson.JsonParser

import th.go.solnetix.app.R
import th.go.solnetix.app.library.Object.ShowListObject

/**
 * Comments of one item: name, date, subject, text and star rating. Read-only. The constructor keeps
 * the activity only, so it can run in a property initialiser before onCreate.
 */
class CommentList(private val parent_view: Activity) : RecyclerView.Adapter<CommentList.ViewHolder>() {

    /**
     * Holds only the view inflated most recently; each holder keeps its own reference to its view.
     */
    private lateinit var v: View
    private var slo: MutableList<ShowListObject> = ArrayList()

    /**
     * Each string must be a JSON object with id, name, description and rating; subject and
     * create_date may be absent.
     */
    fun addDataArray(al: ArrayList<String>) {
        for (s in al) {
            // A string that is not a JSON object, or one missing a required key, throws here. Rows
            // added before it stay in the list and have already been signalled.
            val jo = JsonParser().parse(s) as JsonObject
            val sl = ShowListObject()
            sl.id = jo.get("id").asInt
            sl.name = jo.get("name").asString
            sl.description = jo.get("description").asString
            sl.rating = jo.get("rating").asFloat
            // An absent subject becomes "", which onBindViewHolder treats as the cue to hide the
            // subject line.
            sl.subject = if (jo.has("subject")) jo.get("subject").asString else ""
            sl.create_date = if (jo.has("create_date")) jo.get("create_date").asString else ""
            slo.add(sl)
            // Signals one row at a time; three strings give insertions at 0, 1 and 2 when the list
            // starts empty.
            notifyItemInserted(slo.size - 1)
        }
    }

    fun clearDataArray() {
        // The size is taken before clear, so the range removed covers the old rows; clearing 5
        // rows signals removal of positions 0 to 4.
        val size = slo.size
        slo.clear()
        notifyItemRangeRemoved(0, size)
    }

    override fun getItemCount(): Int = slo.size

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): ViewHolder {
        v = LayoutInflater.from(viewGroup.context).inflate(R.layout.list_comment, viewGroup, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val sl = slo[position]
        holder.name.text = sl.name
        holder.date.text = sl.create_date
        holder.subject.text = sl.subject
        // Sets visibility on every bind, so a recycled holder does not keep the state it had for a
        // previous comment.
        holder.subject.visibility = if (sl.subject == "") View.GONE else View.VISIBLE
        holder.description.text = sl.description
        // Rows added by addDataArray always get a rating from asFloat, so the value here is never
        // null for them.
        holder.rating.rating = sl.rating!!
    }

    inner class ViewHolder(var view: View) : RecyclerView.ViewHolder(view) {
        var name: TextView = view.findViewById(R.id.name)
        var date: TextView = view.findViewById(R.id.date)
        var subject: TextView = view.findViewById(R.id.subject)
        var description: TextView = view.findViewById(R.id.description)
        var rating: RatingBar = view.findViewById(R.id.rating)
    }
}
