/*
 * Shows complaints built from JSON strings, each row with a subject, a date and a coloured status.
 * A tap on a row opens FollowContactDetail with that complaint's reply text. addDataArray parses
 * and appends items with one insert notice each, and clearDataArray removes them all with a single
 * range notice. onBindViewHolder fills a row from the item at its position: bold type marks an
 * unread row that has a reply, and the text colour follows status_int.
 */
package th.go.solnetix.app.library.adapter

import android.content.Intent
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import th.go.solnetix.app.R
import th.go.solnetix.app.contactus.FollowContactDetail
import th.go.solnetix.app.library.Object.ShowListObject

class FollowComplainList(private val parent_view: FragmentActivity) :
    RecyclerView.Adapter<FollowComplainList.ViewHolder>() {
    private var gson: Gson? = null
    private var slo: MutableList<ShowListObject> = ArrayList()
    private lateinit var v: View
    private var json: String = ""

    fun addDataArray(al: ArrayList<String>) {
        for (item in al) {
            val sl = ShowListObject()
            // All six keys must be present with non-null values. Otherwise the parse or a get call
            // throws, and the items added before it stay in the list.
            val json = JsonParser().parse(item) as JsonObject
            sl.id = json.get("id").asInt
            sl.subject = json.get("subject").asString
            sl.reply = json.get("reply").asString
            sl.create_date = json.get("create_date").asString
            sl.status = json.get("status").asString
            sl.status_int = json.get("status_int").asString
            slo.add(sl)
            notifyItemInserted(slo.size - 1)
        }
    }

    fun clearDataArray() {
        // The size is taken before clearing. With 4 items, the range 0 to 3 is reported as
        // removed.
        val size = slo.size
        slo.clear()
        notifyItemRangeRemoved(0, size)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): FollowComplainList.ViewHolder {
        v = LayoutInflater.from(viewGroup.context)
            .inflate(R.layout.list_inform2, viewGroup, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: FollowComplainList.ViewHolder, position: Int) {
        val sl = slo.get(position)

        // Bold is applied only when read_status is "0" and reply is not the empty string. For
        // example, an unread complaint with reply "" keeps its normal type.
        if(sl.read_status.equals("0") && !sl.reply.equals("")) {  // not read yet, set to bold
            holder.subject.setTypeface(null, Typeface.BOLD)
            holder.date.setTypeface(null, Typeface.BOLD)
            holder.status.setTypeface(null, Typeface.BOLD)
        }

        // status_int is compared as text. "0" is red, "1" orange and "3" green. Any other value
        // gets the plain text colour, also in a recycled row.
        when (sl.status_int) {
            "0" -> {
                holder.status.setTextColor(parent_view.resources.getColor(R.color.red))
            }
            "1" -> {
                holder.status.setTextColor(parent_view.resources.getColor(R.color.orange))
            }
            "3" -> {
                holder.status.setTextColor(parent_view.resources.getColor(R.color.green))
            }
            else -> holder.status.setTextColor(parent_view.resources.getColor(R.color.text_normal))
        }

        holder.subject.setText(sl.subject)
        holder.date.setText(sl.create_date)
        holder.status.setText(sl.status)
        holder.list.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Only the reply text is passed, under the key "reply". It is read from the item
                // bound to this row.
                val intent = Intent(parent_view, FollowContactDetail::class.java)
                intent.putExtra("reply", sl.reply)
                parent_view.startActivity(intent)
            }
        })
    }

    override fun getItemCount(): Int {
        return slo.size
    }

    inner class ViewHolder(var view: View) :
        RecyclerView.ViewHolder(view) {
        var list: LinearLayout
        var subject: TextView
        var status: TextView
        var date: TextView

        /**
         * The fields map to the layout ids list, text_subject, text_status and text_date. They are
         * looked up once for each inflated row and reused when the row is recycled.
         */
        init {
            list = view.findViewById(R.id.list)
            subject = view.findViewById(R.id.text_subject)
            status = view.findViewById(R.id.text_status)
            date = view.findViewById(R.id.text_date)
        }
    }
}
