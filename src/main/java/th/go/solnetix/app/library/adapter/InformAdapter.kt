/*
 * Holds report records parsed from JSON strings and shows each one in a RecyclerView as a row with
 * its subject, creation date and a coloured status. Callers pass raw JSON object strings to
 * addDataArray, which turns them into ShowListObject entries and reports each inserted row to the
 * adapter; clearDataArray empties the list and reports the removed range. RecyclerView then calls
 * onCreateViewHolder to inflate list_inform2 rows and onBindViewHolder to fill them by position
 * from the same list. Tapping a row opens MapDetailActivity with that record's id as a string
 * extra.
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

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import th.go.solnetix.app.R
import th.go.solnetix.app.ceo.MapDetailActivity
import th.go.solnetix.app.library.Object.ShowListObject

class InformAdapter(private val parent_view: FragmentActivity) : RecyclerView.Adapter<InformAdapter.ViewHolder>(){

    /**
     * Backing list for every method: bind positions and the notify calls index into it, so each
     * change to it must be paired with a matching notify call.
     */
    private val slo = arrayListOf<ShowListObject>()

    private lateinit var v: View

    private var json = ""
    private var gson: Gson? = null

    /**
     * Finds the row's views once per inflated layout, so rebinding a recycled row skips the
     * findViewById lookups.
     */
    inner class ViewHolder(var view:View): RecyclerView.ViewHolder(view){
        var list: LinearLayout = view.findViewById(R.id.list)
        var subject: TextView = view.findViewById(R.id.text_subject)
        var date: TextView = view.findViewById(R.id.text_date)
        var status: TextView = view.findViewById(R.id.text_status)
    }

    fun addDataArray(al: ArrayList<String>) {
        for (item in al) {
            // A string that parses to an array or a primitive fails this cast and throws, which
            // ends the loop with the earlier items already added and announced.
            val jsonObject = JsonParser().parse(item) as JsonObject

            val spl = ShowListObject()
            // A missing key gives null from the lookup and the property access then throws; a JSON
            // null value also throws on asInt or asString.
            spl.id = jsonObject["id"].asInt
            spl.subject = jsonObject["subject"].asString
            spl.name = jsonObject["name"].asString
            spl.email = jsonObject["email"].asString
            spl.tel = jsonObject["tel"].asString
            spl.near_location = jsonObject["near_location"].asString
            spl.emergency1 = jsonObject["emergency1"].asString
            spl.emergency_tel1 = jsonObject["emergency_tel1"].asString
            spl.emergency2 = jsonObject["emergency2"].asString
            spl.emergency_tel2 = jsonObject["emergency_tel2"].asString
            spl.description = jsonObject["description"].asString
            spl.latitude = jsonObject["latitude"].asString
            spl.longtitude = jsonObject["longtitude"].asString
            spl.type_id = jsonObject["type_id"].asString
            spl.level_id = jsonObject["level_id"].asString
            spl.damage_id = jsonObject["damage_id"].asString
            spl.status = jsonObject["status"].asString
            spl.status_int = jsonObject["status_int"].asString
            spl.uploadKey = jsonObject["uploadKey"].asString
            spl.create_by = jsonObject["create_by"].asString
            spl.create_date = jsonObject["create_date"].asString
            spl.fn_name = jsonObject["fn_name"].asString
            spl.title_detail = jsonObject["title_detail"].asString
            spl.status = jsonObject["status"].asString
            slo.add(spl)
            // Announces one insertion at the new last index: with 3 rows present, adding 2 strings
            // reports positions 3 and then 4.
            notifyItemInserted(slo.size - 1)
        }
    }

    fun clearDataArray() {
        // The size is read before clear because it is 0 afterwards; clearing 5 rows reports
        // removal of positions 0 through 4.
        var size = slo.size
        slo.clear()
        notifyItemRangeRemoved(0, size)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): ViewHolder {
        // attachToRoot is false because RecyclerView adds the row itself, and viewGroup only
        // supplies the layout params.
        v = LayoutInflater.from(viewGroup.context).inflate(R.layout.list_inform2, viewGroup, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val sl = slo[position]

        holder.subject.text = sl.subject
        holder.date.text = sl.create_date
        holder.status.text = sl.status

        // Colour the status text by its numeric status code
        when (sl.status_int) {
            "0" -> {
                // Both "0" and an empty code turn red, "1" turns orange and "3" turns green; any
                // other code sets no colour in this method.
                holder.status.setTextColor(parent_view.resources.getColor(R.color.red))
            }
            "" -> {
                holder.status.setTextColor(parent_view.resources.getColor(R.color.red))
            }
            "1" -> {
                holder.status.setTextColor(parent_view.resources.getColor(R.color.orange))
            }
            "3" -> {
                holder.status.setTextColor(parent_view.resources.getColor(R.color.green))
            }
        }

        holder.list.setOnClickListener(
            View.OnClickListener {

                // The listener captures the record bound at this position, so a click opens the
                // detail screen for that row's id, sent as a string under "id".
                val intent = Intent(parent_view, MapDetailActivity::class.java)
                intent.putExtra("id", sl.id.toString())
                parent_view.startActivity(intent)
            })
    }


    override fun getItemCount(): Int {
        return slo.size;
    }
}
