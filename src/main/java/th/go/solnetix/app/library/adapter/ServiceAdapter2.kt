/*
 * Lists entries that open CitizenGuideDetailActivity when tapped, using the same list_service3 row
 * layout as a sibling adapter. addDataArray parses JSON strings into ShowListObject items, and
 * onBindViewHolder shows subject, cate_name and display_image. The tap passes id, a fixed title
 * string and fn_name as extras. clearDataArray removes all rows using the count taken before
 * clearing.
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

import java.util.ArrayList

import th.go.solnetix.app.R
import th.go.solnetix.app.citizenGuide.CitizenGuideDetailActivity
import th.go.solnetix.app.library.Object.ShowListObject

class ServiceAdapter2(private val parent_view: FragmentActivity) : RecyclerView.Adapter<ServiceAdapter2.ViewHolder>() {
    private lateinit var v: View
    private val slo: MutableList<ShowListObject> =ArrayList()
    private var json = ""
    private var gson: Gson? = null
    /**
     * id, subject, cate_name and display_image are required, and a missing one throws. fn_name may
     * be absent: the safe call then stores null instead of failing.
     */
    fun addDataArray(al: ArrayList<String>) {
        for (item in al) {
            val jo = JsonParser().parse(item) as JsonObject
            val sl = ShowListObject()

            sl.id = jo["id"].asInt
            sl.subject = jo["subject"].asString
            sl.cate_name =jo["cate_name"].asString
            sl.display_image = jo["display_image"].asString
            sl.fn_name = jo["fn_name"]?.asString
            slo.add(sl)
            notifyItemInserted(slo.size - 1)
        }
    }

    fun clearDataArray() {
        // Captured first because after clear() the size would read 0.
        val size = slo.size
        slo.clear()
        notifyItemRangeRemoved(0,size)
    }

    /**
     * Child views are found once per inflated row and reused across binds.
     */
    inner class ViewHolder(var view: View) : RecyclerView.ViewHolder(view) {
        var list: LinearLayout = view.findViewById(R.id.list)

            var img: ImageView = view.findViewById(R.id.img)
            var subject: TextView = view.findViewById(R.id.subject)
            var cate_name: TextView = view.findViewById(R.id.cate_name)


    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): ViewHolder {
        v = LayoutInflater.from(viewGroup.context).inflate(
            R.layout.list_service3, viewGroup,
            false
        )

        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val sl = slo[position]
                // A new listener is set on each bind, so a recycled row launches the entry
                // currently bound to it.
                holder.list.setOnClickListener {
                    val intent =Intent(parent_view, CitizenGuideDetailActivity::class.java)
                    // Unlike the "cid" string used for CitizenGuideActivity, the id is sent here
                    // as an Int under "id". fn_name may be null when the source JSON lacked it.
                    intent.putExtra("id",sl.id)
                    intent.putExtra("title","เอกสาร")
                    intent.putExtra("fn_name",sl.fn_name)
                    parent_view.startActivity(intent)

                }

                Glide.with(parent_view).load(sl.display_image).diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.img)
                holder.subject.text =sl.subject
                // Both text fields are rewritten on every bind, so recycled rows never keep a
                // previous entry's text.
                holder.cate_name.text =sl.cate_name

    }

    override fun getItemCount(): Int {
        return slo.size
    }
}
