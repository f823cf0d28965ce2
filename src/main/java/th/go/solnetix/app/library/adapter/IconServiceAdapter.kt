/*
 * Feeds a RecyclerView with service icons parsed from JSON strings, choosing the row layout from a
 * menu flag and routing taps by each entry's controller value. changeMenu sets the flag that
 * onCreateViewHolder reads, so it has to be called before rows are created. Holders that already
 * exist keep the layout they were inflated with. addDataArray and clearDataArray maintain slo and
 * notify the adapter one item at a time or as one range. onBindViewHolder loads the icon with
 * Glide, sets the subject and attaches a click handler that may start one of three activities.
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
import th.go.solnetix.app.citizenService.CitizenServiceActivity
import th.go.solnetix.app.document.DocumentActivity
import th.go.solnetix.app.library.Object.ShowListObject
import th.go.solnetix.app.library.utils.User
import th.go.solnetix.app.telephone.PhoneListActivity

class IconServiceAdapter(private val parent_view: FragmentActivity) :
    RecyclerView.Adapter<IconServiceAdapter.ViewHolder>() {

    private lateinit var v: View
    private var slo: MutableList<ShowListObject> = ArrayList()
    private var json: String = ""
    private var gson: Gson? = null
    private var user: User? = null
    /**
     * Only the exact value serviceIconActivity selects the second layout. The default mainActivity
     * and every other string use list_icon_service.
     */
    private var menu: String = "mainActivity"

    fun changeMenu(getMenu: String) {
        this.menu = getMenu
    }

    fun addDataArray(al: ArrayList<String>) {
        for (element in al) {
            // Expects a numeric id plus subject, controller and display_image. No cmd key is read
            // here. A missing key or a non-numeric id throws, and entries added before that string
            // remain in the list.
            val jo = JsonParser().parse(element) as JsonObject
            val sl = ShowListObject()
            sl.id = jo.get("id").asInt
            sl.subject = jo.get("subject").asString
            sl.controller = jo.get("controller").asString
            sl.display_image = jo.get("display_image").asString

            slo.add(sl)
            notifyItemInserted(slo.size - 1)
        }
    }

    fun clearDataArray() {
        val cnt = slo.size
        slo.clear()
        notifyItemRangeRemoved(0, cnt)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): ViewHolder {
        // Example: after changeMenu("serviceIconActivity"), new rows inflate list_icon_service2.
        // After changeMenu("mainActivity"), they inflate list_icon_service again.
        if (menu == "serviceIconActivity") {
            v = LayoutInflater.from(viewGroup.context)
                .inflate(R.layout.list_icon_service2, viewGroup, false)
        } else {
            v = LayoutInflater.from(viewGroup.context)
                .inflate(R.layout.list_icon_service, viewGroup, false)
        }

        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, index: Int) {
        val sl: ShowListObject = slo[index]
        user = User(parent_view)

        // The listener captures sl from this bind. Rebinding the holder replaces the listener, so
        // a tap always uses the entry shown at that moment.
        holder.list.setOnClickListener {
            if (sl.controller == "documentList") {
                val intent = Intent(parent_view, DocumentActivity::class.java)
                // The document screen always gets the fixed cmd news_datacenter from this adapter,
                // whatever the entry holds.
                intent.putExtra("cmd", "news_datacenter")
                parent_view.startActivity(intent)
            } else if (sl.controller == "phoneList") {
                val intent = Intent(parent_view, PhoneListActivity::class.java)
                parent_view.startActivity(intent)
            } else if (sl.controller == "serviceList") {
                val intent = Intent(parent_view, CitizenServiceActivity::class.java)
                parent_view.startActivity(intent)
            }
        }

        Glide.with(parent_view)
            .load(sl.display_image)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(holder.img_icon)
        holder.subject.text = sl.subject
    }

    override fun getItemCount(): Int = slo.size

    inner class ViewHolder(var view: View) : RecyclerView.ViewHolder(view) {
        var list: LinearLayout = view.findViewById(R.id.list)
        var bg_img: LinearLayout = view.findViewById(R.id.bg_img)
        var img_icon: ImageView = view.findViewById(R.id.img_icon)
        var subject: TextView = view.findViewById(R.id.subject)
    }
}
