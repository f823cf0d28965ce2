/*
 * Lists rows of an image and a title built from JSON strings, and each row opens DetailActivity
 * for its entry when tapped. addDataArray parses id, subject, display_image and fn_name into
 * ShowListObject entries in slo and notifies the adapter after each insertion. clearDataArray
 * empties slo and notifies the removal as one range. onBindViewHolder loads the image
 * center-cropped with Glide and sets the subject. Its click handler passes the entry's id, a fixed
 * title and the entry's fn_name to DetailActivity as extras.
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
import th.go.solnetix.app.library.Object.ShowListObject
import th.go.solnetix.app.main.DetailActivity

class ImportantPlaceAdapter(private val parent_view: FragmentActivity): RecyclerView.Adapter<ImportantPlaceAdapter.ViewHolder>(){

    private lateinit var v: View
    private var slo: MutableList<ShowListObject> = ArrayList()
    private var json:String = ""
    private var gson: Gson? = null

    fun addDataArray(al: ArrayList<String>){
        for (element in al) {
            // Each string must be a JSON object with a numeric id and string subject,
            // display_image and fn_name. A non-object or a missing key throws partway through, and
            // the entries added before it are kept.
            val jo = JsonParser().parse(element) as JsonObject
            val sl = ShowListObject()
            sl.id = jo.get("id").asInt
            sl.subject= jo.get("subject").asString
            sl.display_image= jo.get("display_image").asString
            sl.fn_name= jo.get("fn_name").asString
            slo.add(sl)
            notifyItemInserted(slo.size - 1)
        }
    }

    fun clearDataArray(){
        // The size is captured before clear, since afterwards it is 0 and the removal notice would
        // cover no rows.
        val cnt =  slo.size
        slo.clear()
        notifyItemRangeRemoved(0,cnt)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): ViewHolder {
        v = LayoutInflater.from(viewGroup.context).inflate(R.layout.list_normal,viewGroup,false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, index: Int) {
        val sl: ShowListObject = slo[index]
        Glide.with(parent_view)
            .load(sl.display_image)
            .centerCrop()
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(holder.img)

        holder.subject.text=sl.subject

        // setOnClickListener replaces any listener from an earlier bind, so a recycled row opens
        // the entry it currently shows.
        holder.list.setOnClickListener {
            val intent = Intent(parent_view, DetailActivity::class.java)
            // DetailActivity looks these values up by the keys id, title and fn_name, so the keys
            // must match on both sides.
            intent.putExtra("id", sl.id)
            intent.putExtra("title", "รายละเอียดสถานที่สำคัญ")
            intent.putExtra("fn_name", sl.fn_name)
            parent_view.startActivity(intent)
        }
    }

    override fun getItemCount(): Int = slo.size

    inner class ViewHolder(var view: View): RecyclerView.ViewHolder(view){
        var list:LinearLayout = view.findViewById(R.id.list)
        var img:ImageView =view.findViewById(R.id.img)
        var subject:TextView=view.findViewById(R.id.subject)
    }

}
