/*
 * Lists vaccination records in a RecyclerView, each with a date and a status text coloured by its
 * value. addDataArray turns JSON strings into ShowListObject entries in slo and clearDataArray
 * empties it, each with the matching notify call. RecyclerView's callbacks read slo to size the
 * list, inflate list_pet_vaccine rows and bind them.
 */
package th.go.solnetix.app.library.adapter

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

import java.util.ArrayList

import th.go.solnetix.app.R
import th.go.solnetix.app.library.Object.ShowListObject

class PetVaccineAdapter : RecyclerView.Adapter<PetVaccineAdapter.ViewHolder> {

    private val parent_view : FragmentActivity
    private lateinit var v: View
    private var slo: MutableList<ShowListObject> = mutableListOf()

    private var json: String = ""
    private var checkStatus: String = ""

    private var gson: Gson? = null

    constructor(parent_view: FragmentActivity) {
        this.parent_view = parent_view
    }

    /**
     * Only id, vaccine_date and vaccine_status are read; each must be present and non-null or the
     * accessor throws, and items parsed before a failure stay in the list.
     */
    fun addDataArray(al: ArrayList<String>) {
        for(el in al) {
            val data = JsonParser().parse(el) as JsonObject
            val sl = ShowListObject()

            sl.id = data.get("id").asInt
            sl.vaccine_date = data.get("vaccine_date").asString
            sl.vaccine_status = data.get("vaccine_status").asString

            slo.add(sl)
            notifyItemInserted(slo.size-1)
        }
    }

    fun clearDataArray() {
        var size: Int = this.slo.size
        this.slo.clear()
        this.notifyItemRangeRemoved(0,size)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): ViewHolder {
        val view: View = LayoutInflater.from(viewGroup.context).inflate(R.layout.list_pet_vaccine, viewGroup, false)
        v = view
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val sl = slo[position]

        holder.date.text = sl.vaccine_date
        holder.status.text = sl.vaccine_status

        // Three exact status strings pick status0, status1 or status2; any other text, including
        // an empty one, falls back to status0. The colour is set on every bind, so a recycled row
        // never keeps the previous one.
        if(sl.vaccine_status == "รอการนัดฉีดวัคซีนจกาเจ้าหน้าที่") {
            holder.status.setTextColor(parent_view.resources.getColor(R.color.status0))
        } else if (sl.vaccine_status == "ดำเนินการเรียบร้อย") {
            holder.status.setTextColor(parent_view.resources.getColor(R.color.status1))
        } else if (sl.vaccine_status == "ไม่มาตามนัด รอการนัดใหม่") {
            holder.status.setTextColor(parent_view.resources.getColor(R.color.status2))
        } else {
            holder.status.setTextColor(parent_view.resources.getColor(R.color.status0))
        }
    }

    override fun getItemCount(): Int {
        return this.slo.size
    }

    /**
     * Holds the row's date and status views, found once when the row is inflated.
     */
    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var view: View
        var list: LinearLayout
        var date: TextView
        var status: TextView

        init {
            this.view = view
            list = this.view.findViewById(R.id.list)

            date = this.view.findViewById(R.id.date)
            status = this.view.findViewById(R.id.status)
        }
    }
}
