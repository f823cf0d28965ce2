/*
 * Shows a list of categories built from JSON strings, where each row opens PhoneListActivity for
 * its category. addDataArray keeps only each entry's id and subject, storing the subject as
 * cate_name in slo. onBindViewHolder passes the matching object to ViewHolder.bindItems, which
 * sets the name and the click handler. The screen is launched through
 * CustomTransit.startActivityStay rather than a direct startActivity.
 */
package th.go.solnetix.app.library.adapter

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.gson.JsonObject
import com.google.gson.JsonParser

import th.go.solnetix.app.R
import th.go.solnetix.app.library.Object.ShowListObject
import th.go.solnetix.app.library.utils.CustomTransit
import th.go.solnetix.app.telephone.PhoneListActivity

class HotlineAdapter(var context: Context) : RecyclerView.Adapter<HotlineAdapter.ViewHolder>() {

    /**
     * Backing list read by getItemCount and onBindViewHolder, and changed only by addDataArray and
     * clearDataArray.
     */
    private val slo: MutableList<ShowListObject>

    init {
        this.slo = ArrayList()
    }

    override fun getItemCount(): Int {
        return slo.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.list_hotline, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindItems(context, slo[position])
    }

    /**
     * Each string must be a JSON object with "id" and "subject", or the parse or the get calls
     * throw. notifyDataSetChanged runs once per appended item, so a batch of n strings refreshes
     * the whole list n times.
     */
    fun addDataArray(al: ArrayList<String>) {
        for (s in al) {
            val jo = JsonParser().parse(s) as JsonObject
            val sl = ShowListObject()
            sl.id = jo.get("id").asInt
            sl.cate_name = jo.get("subject").asString
            slo.add(sl)
            notifyDataSetChanged()
        }
    }

    /**
     * A full refresh follows the clear, so no row keeps showing a removed entry.
     */
    fun clearDataArray() {
        slo.clear()
        notifyDataSetChanged()

    }

    /**
     * Views are looked up and the click listener is replaced on every bind, so a recycled row
     * always opens the category it currently shows.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bindItems(context: Context, l: ShowListObject) {
            val txtMenu = itemView.findViewById<TextView>(R.id.menuName)

            txtMenu.text = l.cate_name

            val hotName = itemView.findViewById<LinearLayout>(R.id.hotName)

            hotName.setOnClickListener {
                // The category id goes out as the "cid" extra and its name as "cate_name".
                val intent = Intent(context, PhoneListActivity::class.java)
                intent.putExtra("cid", l.id)
                intent.putExtra("cate_name", l.cate_name)
                CustomTransit.startActivityStay(context, intent)
            }
        }
    }
}
