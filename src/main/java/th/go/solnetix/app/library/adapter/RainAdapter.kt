/*
 * Lists weather-style entries in a RecyclerView, one row per parsed JSON string. addDataArray
 * turns each string into a ShowListObject and appends it to the list, which starts empty in init
 * and is emptied by clearDataArray. The adapter tells RecyclerView about every change so rows
 * redraw, and bindItems fills each row's date, title and icon.
 */
package th.go.solnetix.app.library.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import java.util.ArrayList

import th.go.solnetix.app.R
import th.go.solnetix.app.library.Object.ShowListObject

class RainAdapter(var context: Context) : RecyclerView.Adapter<RainAdapter.ViewHolder>() {
    /**
     * Rows follow insertion order, so list index equals adapter position.
     */
    private var slo: MutableList<ShowListObject>


    override fun getItemCount(): Int {
        return slo.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RainAdapter.ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.list_temp_rain, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindItems(context, slo[position])

    }
    /**
     * Each string must be a JSON object with description, date, icon, temp and title keys. A
     * missing key makes asString or asFloat throw, and temp "31.5" becomes 31.5f. Only date, title
     * and icon reach the screen.
     */
    fun addDataArray(al: ArrayList<String>) {
        for (json in al) {
            val jo = JsonParser().parse(json) as JsonObject

            val sl = ShowListObject()
            sl.description = jo["description"].asString
            sl.date = jo["date"].asString
            sl.icon = jo["icon"].asString
            sl.temp = jo["temp"].asFloat
            sl.title = jo["title"].asString
            slo.add(sl)
            notifyDataSetChanged()
        }
    }
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bindItems(context: Context, ls: ShowListObject) {
            val date = itemView.findViewById<TextView>(R.id.text_date)
            date.text = ls.date
            val title = itemView.findViewById<TextView>(R.id.text_detail)
            title.text = ls.title
            val img = itemView.findViewById<ImageView>(R.id.img_temp)
            // The icon value is handed to Glide as the load source. DiskCacheStrategy.ALL caches
            // the downloaded and the resized image, and fitCenter scales it to fit inside the
            // view.
            Glide.with(context).load(ls.icon).diskCacheStrategy(DiskCacheStrategy.ALL).fitCenter().into(img)


        }
    }

    /**
     * Runs at construction, so slo is set before any adapter callback reads it.
     */
    init {
        slo = ArrayList()
    }

    fun clearDataArray() {
        slo.clear()
        notifyDataSetChanged()
    }
}
