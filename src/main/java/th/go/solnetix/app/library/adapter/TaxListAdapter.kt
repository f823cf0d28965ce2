/*
 * Feeds a RecyclerView with one row per document entry, each parsed from a JSON string into a
 * ShowListObject holding its id, subject, link, file_len and fn_name. Callers append entries with
 * addDataArray and empty the list with clearDataArray, and both send RecyclerView the matching
 * insert or remove notices. Each bound row shows the subject. Tapping a row with file_len 1 hands
 * its link to whatever app handles ACTION_VIEW; any other row opens FileDetailActivity with the
 * entry's id and fn_name.
 */
package th.go.solnetix.app.library.adapter

import android.content.Intent
import android.net.Uri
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

import th.go.solnetix.app.R
import th.go.solnetix.app.library.Object.ShowListObject
import th.go.solnetix.app.main.FileDetailActivity

class TaxListAdapter internal constructor(private val parent_view: FragmentActivity) :
    RecyclerView.Adapter<TaxListAdapter.ViewHolder>() {

    private var slo: MutableList<ShowListObject> = ArrayList()
    private var gson: Gson? = null
    private var json = ""
    /**
     * Reassigned on every onCreateViewHolder call, so it holds the most recently inflated row; the
     * single-file click handler uses only its context to start the viewer.
     */
    private lateinit var v: View

    fun addDataArray(al: ArrayList<String>) {

        for (itm in al) {

            // Each string must be a JSON object holding all five fields; a missing key makes get
            // return null, so the asInt or asString call throws and stops the loop with earlier
            // items already added.
            val jobj = JsonParser().parse(itm) as JsonObject
            val sl = ShowListObject()
            sl.id = jobj.get("id").asInt
            sl.subject = jobj.get("subject").asString
            sl.link= jobj.get("link").asString
            sl.file_len= jobj.get("file_len").asInt
            sl.fn_name= jobj.get("fn_name").asString
            this.slo.add(sl)
            // Index size - 1 is the row just appended, e.g. adding two items to a list of 3
            // reports positions 3 and then 4.
            notifyItemInserted(this.slo.size - 1)
        }
    }

    fun clearDataArray() {
        // The size is read before clear so the removal notice covers all old rows; read afterwards
        // it would be 0.
        val size = this.slo.size
        this.slo.clear()
        this.notifyItemRangeRemoved(0, size)
    }

    inner class ViewHolder internal constructor(var view: View) :
        RecyclerView.ViewHolder(view) {

        var list : LinearLayout = view.findViewById(R.id.list)
        var subject: TextView = view.findViewById(R.id.subject)

    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): ViewHolder {

        val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.list_file_subject, viewGroup, false)
        v = view
        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        // slGet is captured by the click lambda below, so a tap acts on the entry bound here;
        // rebinding the holder installs a new listener.
        val slGet = this.slo.get(position)

        viewHolder.subject.text = slGet.subject

        viewHolder.list.setOnClickListener {
            // A single file is opened directly from its link; otherwise the file list is shown
            if(slGet.file_len == 1) {
                val intent = Intent(Intent.ACTION_VIEW)
                val link = slGet.link.toString()
                intent.setData(Uri.parse(link))
                v.context.startActivity(intent)
            } else {
                val intent = Intent(this.parent_view, FileDetailActivity::class.java)
                intent.putExtra("id", slGet.id)
                intent.putExtra("title", "เอกสาร")
                intent.putExtra("fn_name", slGet.fn_name)
                this.parent_view.startActivity(intent)
            }
        }

    }

    override fun getItemCount(): Int {
        return slo.size
    }



}
