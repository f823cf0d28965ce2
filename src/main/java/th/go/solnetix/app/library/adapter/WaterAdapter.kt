/*
 * Lists station and water values in a RecyclerView, filled from JSON strings. addDataArray parses
 * each string into a ShowListObject and appends it to slo, and clearDataArray empties slo.
 * onBindViewHolder and getItemCount read only slo, so every change to the list goes through those
 * two methods with a matching notify call.
 */
package th.go.solnetix.app.library.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import th.go.solnetix.app.R
import th.go.solnetix.app.library.Object.ShowListObject

class WaterAdapter(private val parent_view: FragmentActivity) : RecyclerView.Adapter<WaterAdapter.ViewHolder>() {
    private var slo: MutableList<ShowListObject> = ArrayList()
    private var gson: Gson? = null
    private var json: String = ""
    private lateinit var v: View

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var view: View = view
        var list: ConstraintLayout? = null
        var station: TextView
        var water: TextView

        init {
            list = view.findViewById(R.id.list)
            station = view.findViewById(R.id.station)
            water = view.findViewById(R.id.water)
        }
    }

    fun addDataArray(al: ArrayList<String>) {
        for (i in 0 until al.size) {
            // Each string must be a JSON object with id, station and water. A non-object throws on
            // the cast, and a missing key fails on asInt or asString, which stops the loop with
            // the earlier items already added.
            val jo = JsonParser().parse(al[i]) as JsonObject
            val sl = ShowListObject()
            sl.id =  jo.get("id").asInt
            sl.station = jo.get("station").asString
            sl.water = jo.get("water").asString
            this.slo.add(sl)
            // Notifies one insert per item at the new last index: with 3 items, adding 2 notifies
            // 3 and then 4.
            notifyItemInserted(this.slo.size - 1)
        }
    }

    fun clearDataArray() {
        // Taken before clear, since slo.size is 0 afterwards and the removal notice needs the old
        // count.
        val size: Int = slo.size
        slo.clear()
        notifyItemRangeRemoved(0, size)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        v = LayoutInflater.from(viewGroup.context).inflate(R.layout.list_water, viewGroup, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val sl = this.slo[position]
        viewHolder.station.text = sl.station
        viewHolder.water.text = sl.water
    }

    override fun getItemCount(): Int {
        return this.slo.size
    }

}
