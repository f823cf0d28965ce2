/*
 * A RecyclerView adapter for the user's submitted service forms. addDataArray requires all five
 * keys and signals each row. onBindViewHolder colours the status by its code and sets the subject,
 * date and status texts. A tap opens the form's detail screen with a fixed title.
 */
package th.go.solnetix.app.library.adapter

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.JsonObject
import com.google.gson.JsonParser

import th.go.solnetix.app.R
import th.go.solnetix.app.follow.ServiceFormDetailActivity
import th.go.solnetix.app.library.Object.ShowListObject

/**
 * Submitted service forms (subject, date, status coloured by status_int, list_inform2). A tap opens
 * ServiceFormDetailActivity with the id as a String, as NoticeAdapter does.
 */
class ServiceFormAdapter(private val parent_view: FragmentActivity) :
    RecyclerView.Adapter<ServiceFormAdapter.ViewHolder>() {

    private lateinit var v: View
    private var slo: MutableList<ShowListObject> = ArrayList()

    /**
     * Each string must be a JSON object with id, subject, create_date, status and status_int.
     */
    fun addDataArray(al: ArrayList<String>) {
        // Any string missing one of the five keys throws, and rows parsed earlier in the batch
        // stay.
        for (s in al) {
            val jo = JsonParser().parse(s) as JsonObject
            val sl = ShowListObject()
            sl.id = jo.get("id").asInt
            sl.subject = jo.get("subject").asString
            sl.create_date = jo.get("create_date").asString
            sl.status = jo.get("status").asString
            // Kept as text, because onBindViewHolder compares it with string literals, "0" rather
            // than 0.
            sl.status_int = jo.get("status_int").asString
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
        v = LayoutInflater.from(viewGroup.context).inflate(R.layout.list_inform2, viewGroup, false)
        return ViewHolder(v)
    }

    /**
     * Only the three codes listed set a colour; any other code sets none on this bind.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val sl = slo[position]

        // "0" red, "1" orange, "3" green, as in FollowComplainList; other values keep the default.
        when (sl.status_int) {
            "0" -> holder.status.setTextColor(parent_view.resources.getColor(R.color.red))
            "1" -> holder.status.setTextColor(parent_view.resources.getColor(R.color.orange))
            "3" -> holder.status.setTextColor(parent_view.resources.getColor(R.color.green))
        }

        holder.subject.text = sl.subject
        holder.date.text = sl.create_date
        // The text is the server's own status wording; only its colour depends on status_int.
        holder.status.text = sl.status

        holder.list.setOnClickListener {
            val intent = Intent(parent_view, ServiceFormDetailActivity::class.java)
            // The title is fixed and does not come from the row.
            intent.putExtra("title", "แจ้งเรื่องเดือดร้อน")
            // The id is sent as text, for example 15 becomes "15", unlike the Int id of
            // DetailRowAdapter.
            intent.putExtra("id", sl.id.toString())
            parent_view.startActivity(intent)
        }
    }

    inner class ViewHolder(var view: View) : RecyclerView.ViewHolder(view) {
        var list: LinearLayout = view.findViewById(R.id.list)
        /**
         * The layout uses text_-prefixed ids, so list_inform2 must provide text_subject,
         * text_status and text_date.
         */
        var subject: TextView = view.findViewById(R.id.text_subject)
        var status: TextView = view.findViewById(R.id.text_status)
        var date: TextView = view.findViewById(R.id.text_date)
    }
}
