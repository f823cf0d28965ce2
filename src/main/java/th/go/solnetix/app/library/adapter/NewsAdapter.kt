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
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import th.go.solnetix.app.R
import th.go.solnetix.app.library.Object.ShowListObject
import th.go.solnetix.app.main.DetailActivity

/**
 * News cards for a two-column grid: image, subject and date. A tap opens DetailActivity with the
 * Int id, the title "ข่าวสาร" and the item's fn_name ("newsDetail" when absent).
 */
class NewsAdapter(private val parent_view: FragmentActivity) : RecyclerView.Adapter<NewsAdapter.ViewHolder>() {

    private lateinit var v: View
    private var slo: MutableList<ShowListObject> = ArrayList()

    /**
     * Each string must be a JSON object with id, subject and display_image; fn_name and create_date
     * may be absent. A missing required key or a non-object throws, and rows added before it stay.
     */
    fun addDataArray(al: ArrayList<String>) {
        for (s in al) {
            val jo = JsonParser().parse(s) as JsonObject
            val sl = ShowListObject()
            sl.id = jo.get("id").asInt
            sl.subject = jo.get("subject").asString
            sl.display_image = jo.get("display_image").asString
            sl.fn_name = if (jo.has("fn_name")) jo.get("fn_name").asString else "newsDetail"
            sl.create_date = if (jo.has("create_date")) jo.get("create_date").asString else ""
            slo.add(sl)
            notifyItemInserted(slo.size - 1)
        }
    }

    fun clearDataArray() {
        val size = slo.size
        slo.clear()
        notifyItemRangeRemoved(0, size)
    }

    override fun getItemCount(): Int = slo.size

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): ViewHolder {
        v = LayoutInflater.from(viewGroup.context).inflate(R.layout.list_news, viewGroup, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val sl: ShowListObject = slo[position]

        Glide.with(parent_view)
            .load(sl.display_image)
            .centerCrop()
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(holder.img)

        holder.subject.text = sl.subject
        holder.date.text = sl.create_date
        holder.list.setOnClickListener {
            val intent = Intent(parent_view, DetailActivity::class.java)
            intent.putExtra("id", sl.id)
            intent.putExtra("title", "ข่าวสาร")
            intent.putExtra("fn_name", sl.fn_name)
            parent_view.startActivity(intent)
        }
    }

    inner class ViewHolder(var view: View) : RecyclerView.ViewHolder(view) {
        var list: LinearLayout = view.findViewById(R.id.list)
        var img: ImageView = view.findViewById(R.id.img)
        var subject: TextView = view.findViewById(R.id.subject)
        var date: TextView = view.findViewById(R.id.date)
    }
}
