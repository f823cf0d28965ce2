/*
 * Holds ShowListObject rows parsed from JSON strings and binds them to gallery cards. addDataArray
 * appends and notifies once per row, and clearDataArray empties the list with a single range
 * notification. RecyclerView then calls onCreateViewHolder and onBindViewHolder to fill each
 * visible card. The parent activity provides both the Glide lifecycle and the context for the
 * detail and share intents.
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
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import th.go.solnetix.app.R
import th.go.solnetix.app.library.Object.ShowListObject
import th.go.solnetix.app.travel.DetailActivityTravel

/**
 * Activity cards (image, subject, share) on list_fragment_gallery. A tap opens DetailActivityTravel
 * with the item's id, title_detail and fn_name.
 */
class ActivityFragmentAdapter(private val parent_view: FragmentActivity) :
    RecyclerView.Adapter<ActivityFragmentAdapter.ViewHolder>() {

    /**
     * Overwritten on every inflation; each ViewHolder keeps its own view, so this field only ever
     * holds the last one.
     */
    private lateinit var v: View
    private var slo: MutableList<ShowListObject> = ArrayList()

    /**
     * Each string must be a JSON object with id, subject, display_image and fn_name; link and
     * title_detail may be absent.
     */
    fun addDataArray(al: ArrayList<String>) {
        for (s in al) {
            // A string that is not a JSON object throws ClassCastException. A missing id, subject,
            // display_image or fn_name throws NullPointerException. Rows added before the failing
            // string stay in the list.
            val jo = JsonParser().parse(s) as JsonObject
            val sl = ShowListObject()
            sl.id = jo.get("id").asInt
            sl.subject = jo.get("subject").asString
            sl.display_image = jo.get("display_image").asString
            sl.fn_name = jo.get("fn_name").asString
            // An absent link becomes "", so sharing that item sends empty text; an absent
            // title_detail falls back to the fixed Thai default.
            sl.link = if (jo.has("link")) jo.get("link").asString else ""
            sl.title_detail = if (jo.has("title_detail")) jo.get("title_detail").asString else "รายละเอียด"
            slo.add(sl)
            // Notifications go out one row at a time: appending 3 rows to a list of 5 reports
            // inserts at 5, 6 and 7.
            notifyItemInserted(slo.size - 1)
        }
    }

    fun clearDataArray() {
        // The size is taken before clearing; read afterwards it would be 0, and the removal notice
        // would cover nothing.
        val size = slo.size
        slo.clear()
        notifyItemRangeRemoved(0, size)
    }

    override fun getItemCount(): Int = slo.size

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        v = LayoutInflater.from(viewGroup.context).inflate(R.layout.list_fragment_gallery, viewGroup, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val sl = slo[position]

        // centerCrop fills the image view and trims the overflow; DiskCacheStrategy.ALL keeps both
        // the source and the cropped result on disk, so revisits avoid a new download.
        Glide.with(parent_view)
            .load(sl.display_image)
            .centerCrop()
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(holder.img)

        holder.subject.text = sl.subject

        // The listener is set on every bind and captures sl for this position; a recycled holder
        // gets a new one, so a tap always opens the row currently shown.
        holder.list.setOnClickListener {
            val intent = Intent(parent_view, DetailActivityTravel::class.java)
            // id is stored as an Int, so the receiver must read it with getIntExtra.
            intent.putExtra("id", sl.id)
            intent.putExtra("title", sl.title_detail)
            intent.putExtra("fn_name", sl.fn_name)
            parent_view.startActivity(intent)
        }

        holder.share.setOnClickListener {
            val intent = Intent(Intent.ACTION_SEND)
            intent.type = "text/plain"
            intent.putExtra(Intent.EXTRA_SUBJECT, sl.subject)
            intent.putExtra(Intent.EXTRA_TEXT, sl.link)
            // createChooser always shows the app picker, titled "Share URL", instead of reusing a
            // default app.
            parent_view.startActivity(Intent.createChooser(intent, "Share URL"))
        }
    }

    inner class ViewHolder(var view: View) : RecyclerView.ViewHolder(view) {
        var list: LinearLayout = view.findViewById(R.id.list)
        var img: ImageView = view.findViewById(R.id.img)
        var subject: TextView = view.findViewById(R.id.subject)
        var share: ImageView = view.findViewById(R.id.action_share)
    }
}
