/*
 * Shows a list of report entries, each with two images loaded from URLs, a subject, a nearby
 * location and a date, and opens a map detail screen for the tapped entry. Callers pass in JSON
 * strings through addDataArray, which turns them into ShowListObject items held in slo;
 * clearDataArray empties that list. RecyclerView calls onCreateViewHolder to inflate rows and
 * onBindViewHolder to fill them by position from slo, which also gives the item count.
 */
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
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import th.go.solnetix.app.R
import th.go.solnetix.app.ceo.MapDetailActivity
import th.go.solnetix.app.library.Object.ShowListObject
import th.go.solnetix.app.library.utils.User

class InformFrontAdapter (private val parent_view: FragmentActivity) : RecyclerView.Adapter<InformFrontAdapter.ViewHolder>() {
    private var v: View? = null
    private var slo: MutableList<ShowListObject> = ArrayList()
    private var user: User? = null
    private var gson: Gson? = null

    private var json: String = ""

    private var menu : String = "mainActivity"

    fun changeMenu(getMenu : String){
        menu = getMenu
    }

    /**
     * Each string must parse as a JSON object that holds every key read below, and the display
     * date comes from create_date_text rather than create_date. Each item gets its own insert
     * notice at its new last index, so a list of 3 that grows by 2 reports positions 3 and then 4.
     */
    fun addDataArray(al: java.util.ArrayList<String>) {
        for (i in 0 until al.size) {
            val item = al[i]
            val parser = JsonParser()
            val dataObject = parser.parse(item) as JsonObject

            val sl = ShowListObject()

            sl.id = dataObject.get("id").asInt
            sl.subject = dataObject.get("subject").asString
            sl.image_after = dataObject.get("image_after").asString
            sl.image_reply = dataObject.get("image_reply").asString
            sl.near_location = dataObject.get("near_location").asString
            sl.create_date = dataObject.get("create_date_text").asString

            slo.add(sl)
            notifyItemInserted(slo.size - 1)
        }
    }

    fun clearDataArray() {
        // The size is read before clearing so that the removal notice covers all former rows; read
        // afterwards it would be 0 and the view would keep stale rows.
        val size = slo.size
        slo.clear()
        notifyItemRangeRemoved(0, size)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        v = inflater.inflate(R.layout.list_inform_front, parent, false)
        return ViewHolder(v!!)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val sl = slo[position]

        user = User(parent_view)


        // DiskCacheStrategy.ALL keeps both the downloaded image and its center-cropped result on
        // disk, so later binds of the same URL can be served from disk.
        Glide.with(parent_view).load(sl.image_reply).centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.img_reply)
        Glide.with(parent_view).load(sl.image_after).centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.img_after)

        holder.subject.text = sl.subject
        holder.near_location.text = sl.near_location
        holder.create_date.text = sl.create_date

        // The listener captures the item bound at this position, and MapDetailActivity receives
        // that item's id as a string extra under the key "id".
        holder.list.setOnClickListener{
            val intent = Intent(parent_view, MapDetailActivity::class.java)
            intent.putExtra("id",sl.id.toString())
            parent_view.startActivity(intent)
        }
    }

    override fun getItemCount(): Int {
        return slo.size
    }

    inner class ViewHolder(var view: View) : RecyclerView.ViewHolder(view) {
         var list = view.findViewById(R.id.list) as LinearLayout
         var img_reply = view.findViewById(R.id.img_reply) as ImageView
         var img_after = view.findViewById(R.id.img_after) as ImageView
         var subject = view.findViewById(R.id.subject) as TextView
         var near_location = view.findViewById(R.id.near_location) as TextView
         var create_date = view.findViewById(R.id.create_date) as TextView
    }
}
