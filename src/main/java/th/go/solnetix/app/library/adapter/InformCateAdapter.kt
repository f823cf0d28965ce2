/*
 * Shows category tiles in a RecyclerView, each with an icon loaded by Glide and a subject line,
 * built from JSON object strings. addDataArray parses id, subject and display_image into
 * ShowListObject entries and announces each insertion, while clearDataArray empties the list and
 * reports the removed range. Tapping a tile opens SafetyActivity with the category id, subject and
 * icon URL as extras.
 */
package th.go.solnetix.app.library.adapter

import android.content.Intent
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.view.View

import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import th.go.solnetix.app.R
import th.go.solnetix.app.library.Object.ShowListObject
import th.go.solnetix.app.library.utils.User
import th.go.solnetix.app.safety.SafetyActivity

class InformCateAdapter(private val parent_view: FragmentActivity) : RecyclerView.Adapter<InformCateAdapter.ViewHolder>(){

    /**
     * Backing list whose contents and size must always match what has been reported to
     * RecyclerView through the notify calls.
     */
    private val slo = arrayListOf<ShowListObject>()
    
    private lateinit var v: View
    
    private var json = ""
    private var gson: Gson? = null   
    
    private var menu = "mainActivity"


    inner class ViewHolder(var view:View): RecyclerView.ViewHolder(view){
        var list: LinearLayout = view.findViewById(R.id.list)
        var bg_img: LinearLayout = view.findViewById(R.id.bg_img)
        var img_icon: ImageView = view.findViewById(R.id.img_icon)
        var subject: TextView = view.findViewById(R.id.subject)
    }

    fun changeMenu(getMenu:String){
        menu = getMenu
    }

    fun addDataArray(al: ArrayList<String>) {
        for (item in al) {
            // Only id, subject and display_image are read; if any of them is missing the access
            // throws, and each entry is announced at the new last index.
            val jsonObject = JsonParser().parse(item) as JsonObject

            val spl = ShowListObject()
            spl.id = jsonObject["id"].asInt
            spl.subject = jsonObject["subject"].asString
            spl.display_image = jsonObject["display_image"].asString
            slo.add(spl)
            notifyItemInserted(slo.size - 1)
        }
    }

    fun clearDataArray() {
        // The size is captured before clear so that the whole old range, 0 to size minus 1, is
        // reported as removed.
        var size = slo.size
        slo.clear()
        notifyItemRangeRemoved(0, size)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): ViewHolder {
        v = LayoutInflater.from(viewGroup.context).inflate(R.layout.list_inform_type, viewGroup, false)
        return ViewHolder(v)
    }

    private var user: User? = null

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val sl = slo[position]

        // A new User is built from the activity on every bind and replaces the previous one.
        user = User(parent_view)

        holder.list.setOnClickListener {

            // Extras are strings: the id converted through toString under "cid", the subject, and
            // the display_image value under "img_icon".
            val intent = Intent(parent_view, SafetyActivity::class.java)
            intent.putExtra("cid",sl.id.toString())
            intent.putExtra("subject",sl.subject)
            intent.putExtra("img_icon",sl.display_image)

            parent_view.startActivity(intent)
        }

        // Glide ties the request to the activity's lifecycle and, with DiskCacheStrategy.ALL,
        // caches both the original download and the resized result; loading into a recycled
        // ImageView replaces its earlier request.
        Glide.with(parent_view)
            .load(sl.display_image)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(holder.img_icon)


        holder.subject.text = sl.subject
    }


    override fun getItemCount(): Int {
        return slo.size;
    }
}
