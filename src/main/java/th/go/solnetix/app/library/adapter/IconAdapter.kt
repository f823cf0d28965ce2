/*
 * Feeds a RecyclerView with icon entries built from JSON strings and turns each entry's controller
 * value into a tap that opens a matching activity. Callers pass raw JSON strings to addDataArray,
 * which parses each into a ShowListObject kept in slo and announces each insertion. clearDataArray
 * empties slo and announces the removed range. onBindViewHolder reads the entry at the bound
 * position, picks the target activity class, loads display_image with Glide and sets the subject
 * text. The entry's cmd value is added to the Intent only when the row is tapped.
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
import th.go.solnetix.app.MainActivity
import th.go.solnetix.app.R
import th.go.solnetix.app.document.DocumentActivity
import th.go.solnetix.app.library.Object.ShowListObject
import th.go.solnetix.app.safety.SafetyListActivity
import th.go.solnetix.app.service.ServiceCenterActivity
import th.go.solnetix.app.tax.TaxLoginActivity
import th.go.solnetix.app.telephone.PhoneActivity

class IconAdapter(private val parent_view: FragmentActivity): RecyclerView.Adapter<IconAdapter.ViewHolder>(){

    private lateinit var v: View
    /**
     * Backing list read by getItemCount and onBindViewHolder, so every change to it is paired with
     * a notify call that keeps the RecyclerView in step.
     */
    private var slo: MutableList<ShowListObject> = ArrayList()
    private var json:String = ""
    private var gson: Gson? = null

    fun addDataArray(al: ArrayList<String>){
        for (element in al) {
            // Each string must be a JSON object holding subject, display_image, controller and
            // cmd. A non-object fails the cast, and a missing key makes get return null so
            // asString throws. Entries parsed before the failing string stay in slo and have
            // already been announced.
            val jo = JsonParser().parse(element) as JsonObject
            val sl = ShowListObject()
            sl.subject= jo.get("subject").asString
            sl.display_image= jo.get("display_image").asString
            sl.controller= jo.get("controller").asString
            sl.cmd= jo.get("cmd").asString
            slo.add(sl)
            // Index of the item just appended: with three items present the new one lands at index
            // 3, which is the new size 4 minus 1.
            notifyItemInserted(slo.size - 1)
        }
    }

    fun clearDataArray(){
        // The count is taken before clearing, since afterwards the size is 0 and the range notice
        // would cover nothing.
        val cnt =  slo.size
        slo.clear()
        notifyItemRangeRemoved(0,cnt)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): ViewHolder {
        v = LayoutInflater.from(viewGroup.context).inflate(R.layout.list_icon,viewGroup,false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, index: Int) {

        val sl: ShowListObject = slo[index]

        val cmd = Intent()
        // Any controller value not matched below falls back to MainActivity, so the Intent always
        // has a target class.
        when (sl.controller) {
            "serviceList" -> {
                cmd.setClass(parent_view, SafetyListActivity::class.java)
            }
            "taxList" -> {
                cmd.setClass(parent_view, TaxLoginActivity::class.java)
            }
            "documentList" -> {
                cmd.setClass(parent_view, DocumentActivity::class.java)
            }
            "phoneList" -> {
                cmd.setClass(parent_view, PhoneActivity::class.java)
            }
            "map" -> {
                cmd.setClass(parent_view, ServiceCenterActivity::class.java)
            }
            else -> {
                cmd.setClass(parent_view, MainActivity::class.java)
            }
        }

        holder.list.setOnClickListener {
            // putExtra on the same key replaces the earlier value, so repeated taps do not pile up
            // values.
            cmd.putExtra("cmd", sl.cmd)
            parent_view.startActivity(cmd)
        }

        // DiskCacheStrategy.ALL keeps both the fetched source and the transformed result on disk,
        // so a recycled row that shows the same icon can reuse them.
        Glide.with(parent_view)
            .load(sl.display_image)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(holder.img_icon)

        holder.subject.text=sl.subject

    }

    override fun getItemCount(): Int = slo.size

    inner class ViewHolder(var view: View): RecyclerView.ViewHolder(view){
        var list:LinearLayout = view.findViewById(R.id.list)
        var img_icon:ImageView =view.findViewById(R.id.img_icon)
        var subject:TextView=view.findViewById(R.id.subject)
    }
}
