/*
 * Shows a list of notices built from JSON strings, and opens a matching screen when a row is
 * tapped. addDataArray parses each string into a ShowListObject, appends it to slo and reports
 * each insert. clearDataArray empties slo and reports the removed range. onBindViewHolder fills a
 * row from slo at its position, colors the category label by fn_name, and sets a click listener
 * that branches on fn_name to choose the target activity and its extras. The hosting
 * FragmentActivity supplies the color resources and starts every activity.
 */
package th.go.solnetix.app.library.adapter

import android.content.Intent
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
import th.go.solnetix.app.ceo.MapDetailActivity
import th.go.solnetix.app.follow.ServiceFormDetailActivity
import th.go.solnetix.app.library.Object.ShowListObject
import th.go.solnetix.app.main.DetailActivity
import th.go.solnetix.app.pet.PetActivity
import th.go.solnetix.app.tax.TaxAdminActivity
import th.go.solnetix.app.tax.TaxLoginActivity

class NoticeAdapter (private val parent_view: FragmentActivity) : RecyclerView.Adapter<NoticeAdapter.ViewHolder>() {
    private var v: View? = null
    /**
     * Backing list for all rows; its order is the display order, and getItemCount reports its
     * size.
     */
    private var slo: MutableList<ShowListObject> = ArrayList()

    /**
     * Each string must be a JSON object holding topic_id, cate_name, subject, fn_name and
     * create_date. A non-object string or a missing key throws and stops the loop, and rows added
     * before it stay in the list.
     */
    fun addDataArray(al: ArrayList<String>) {
        for (s in al) {
            val jsonObject = JsonParser().parse(s) as JsonObject
            val sl = ShowListObject()
            sl.id = jsonObject["topic_id"].asInt
            sl.cate_name = jsonObject["cate_name"].asString
            sl.subject = jsonObject["subject"].asString
            sl.fn_name = jsonObject["fn_name"].asString

            sl.create_date = jsonObject["create_date"].asString
            slo.add(sl)
            // Each add is reported right away, so adapter positions stay in step with slo; adding
            // three strings to a list of five reports inserts at positions 5, 6 and 7.
            notifyItemInserted(slo.size - 1)
        }
    }
    fun clearDataArray() {
        // The size is read before clearing so the removal covers every former row, e.g. positions
        // 0 to 3 for four rows; an empty list reports a range of zero.
        val size = slo.size
        slo.clear()
        notifyItemRangeRemoved(0, size)
    }


    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): NoticeAdapter.ViewHolder {
        // Inflating with attachToRoot false lets the RecyclerView attach the row itself; v keeps
        // only the most recently inflated view.
        v = LayoutInflater.from(viewGroup.context).inflate(R.layout.list_notice, viewGroup, false)
        return ViewHolder(v!!)
    }

    override fun onBindViewHolder(holder: NoticeAdapter.ViewHolder, position: Int) {
        val sl = slo[position]
        holder.subject.text = sl.subject
        holder.datetime.text= sl.create_date
        holder.cate_name.text = sl.cate_name
        // The color is set on every bind because a recycled holder would otherwise keep the
        // previous row's color.
        when(sl.fn_name){
            "newsDetail","galleryDetail" -> holder.cate_name.setTextColor(parent_view.resources.getColor(R.color.noti_cate2))
            else -> holder.cate_name.setTextColor(parent_view.resources.getColor(R.color.noti_cate))
        }
        // The listener captures this row's sl and replaces any listener from an earlier binding;
        // an fn_name with no branch below makes the tap do nothing.
        holder.list.setOnClickListener {
            val intent: Intent
            when(sl.fn_name){
                "newsDetail" -> {
                    intent = Intent(parent_view, DetailActivity::class.java)
                    intent.putExtra("title","ข่าวสาร")
                    // The !! makes a tap throw if the notice has no id.
                    intent.putExtra("id",sl.id!!)
                    // DetailActivity receives "newsDetail?cmd=news_important" here, while the
                    // gallery branch passes fn_name unchanged.
                    intent.putExtra("fn_name",sl.fn_name+"?cmd=news_important")
                    parent_view.startActivity(intent)
                }
                "galleryDetail" -> {
                    intent = Intent(parent_view, DetailActivity::class.java)
                    intent.putExtra("title","ภาพกิจกรรม")
                    intent.putExtra("id",sl.id!!)
                    intent.putExtra("fn_name",sl.fn_name)
                    parent_view.startActivity(intent)
                }
                "taxAdmin" -> {
                    // The three Admin branches all open TaxAdminActivity with the id as tax_id and
                    // differ only in title and menu, which is tax, water or garbage.
                    intent = Intent(parent_view, TaxAdminActivity::class.java)
                    intent.putExtra("title","ชำระภาษี")
                    intent.putExtra("tax_id",sl.id)
                    intent.putExtra("menu","tax")
                    intent.putExtra("fn_name",sl.fn_name)
                    parent_view.startActivity(intent)
                }
                "watereAdmin" -> {
                    intent = Intent(parent_view, TaxAdminActivity::class.java)
                    intent.putExtra("title","ชำระค่าน้ำประปา")
                    intent.putExtra("tax_id",sl.id)
                    intent.putExtra("menu","water")
                    intent.putExtra("fn_name",sl.fn_name)
                    parent_view.startActivity(intent)
                }
                "garbageAdmin" -> {
                    intent = Intent(parent_view, TaxAdminActivity::class.java)
                    intent.putExtra("title","ชำระภาษี")
                    intent.putExtra("tax_id",sl.id)
                    intent.putExtra("menu","garbage")
                    intent.putExtra("fn_name",sl.fn_name)
                    parent_view.startActivity(intent)
                }
                "serviceForm" -> {
                    intent = Intent(parent_view, ServiceFormDetailActivity::class.java)
                    intent.putExtra("title","แจ้งเรื่องเดือดร้อน")
                    // This branch and the two MapDetailActivity branches pass the id as a String,
                    // while the tax branches pass it as is; a null id becomes the text "null".
                    intent.putExtra("id",sl.id.toString())
                    parent_view.startActivity(intent)
                }
                "informDetail" -> {
                    intent = Intent(parent_view, MapDetailActivity::class.java)
                    intent.putExtra("title","ติดตามแจ้งเรื่องเดือดร้อน")
                    intent.putExtra("id",sl.id.toString())
                    parent_view.startActivity(intent)
                }
                "petVaccineDetail" -> {
                    // Opens the pet screen sorted by vaccine and passes nothing from the notice
                    // itself.
                    intent = Intent(parent_view, PetActivity::class.java)
                    intent.putExtra("sort_by","vaccine")
                    parent_view.startActivity(intent)
                }
                "taxDetail" -> {
                    // The three Detail branches mirror the Admin ones in their extras but open
                    // TaxLoginActivity instead.
                    intent = Intent(parent_view, TaxLoginActivity::class.java)
                    intent.putExtra("title","ชำระภาษี")
                    intent.putExtra("tax_id",sl.id)
                    intent.putExtra("menu","tax")
                    intent.putExtra("fn_name",sl.fn_name)
                    parent_view.startActivity(intent)
                }
                "waterDetail" -> {
                    intent = Intent(parent_view, TaxLoginActivity::class.java)
                    intent.putExtra("title","ชำระค่าน้ำประปา")
                    intent.putExtra("tax_id",sl.id)
                    intent.putExtra("menu","water")
                    intent.putExtra("fn_name",sl.fn_name)
                    parent_view.startActivity(intent)
                }
                "garbageDetail" -> {
                    intent = Intent(parent_view, TaxLoginActivity::class.java)
                    intent.putExtra("title","ชำระภาษี")
                    intent.putExtra("tax_id",sl.id)
                    intent.putExtra("menu","garbage")
                    intent.putExtra("fn_name",sl.fn_name)
                    parent_view.startActivity(intent)
                }
                "informAdminDetail" -> {
                    intent = Intent(parent_view, MapDetailActivity::class.java)
                    intent.putExtra("title","แจ้งเรื่องเดือดร้อน")
                    intent.putExtra("id",sl.id.toString())
                    parent_view.startActivity(intent)
                }
            }
        }
    }

    override fun getItemCount(): Int {
        return slo.size
    }

    /**
     * The four child views are looked up once per inflated row, so binding only sets text, color
     * and the listener.
     */
    inner class ViewHolder(var view: View):RecyclerView.ViewHolder(view){
        var list:ConstraintLayout = view.findViewById(R.id.list)
        var cate_name: TextView = view.findViewById(R.id.cate_name)
        var subject: TextView = view.findViewById(R.id.subject)
        var datetime: TextView = view.findViewById(R.id.datetime)
    }

    private var gson: Gson? = null
    private var json = ""
}
