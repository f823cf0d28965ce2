/*
 * A shared RecyclerView adapter for image rows, which subclasses set up only through constructor
 * arguments. addDataArray reads id, subject and display_image, plus up to three extra fields
 * chosen by the Take rule given for each. onBindViewHolder loads the image and sets the text. The
 * tap listener builds an Intent for target from the stored fields. lineKey does two things: it
 * decides whether the second line is read from the JSON and whether the holder looks up R.id.date
 * at all.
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

/**
 * Rows of image, subject and an optional second line (R.id.date, from [lineKey]) on [layout]. A tap
 * opens [target] with the Int id, the title and fn_name. Subclasses give only what differs.
 */
open class DetailRowAdapter(
    private val parent_view: FragmentActivity,
    private val layout: Int,
    private val target: Class<*>,
    private val lineKey: String? = null,
    private val lineTake: Take = Take.OPTIONAL,
    private val fnTake: Take,
    private val fnDefault: String? = null,
    private val titleTake: Take,
    private val titleDefault: String? = null
) : RecyclerView.Adapter<DetailRowAdapter.ViewHolder>() {

    /** REQUIRED throws when the key is missing, OPTIONAL falls back to the default, FIXED never reads it: the default is sent. */
    enum class Take { REQUIRED, OPTIONAL, FIXED }

    private lateinit var v: View
    private var slo: MutableList<ShowListObject> = ArrayList()

    /**
     * Picks the value by rule. FIXED returns the default even when the key is present. OPTIONAL
     * returns the default only when the key is absent. REQUIRED always calls get, so an absent key
     * gives null and asString throws. For example, title_detail under OPTIONAL with default
     * "รายละเอียด" and no key yields "รายละเอียด".
     */
    private fun JsonObject.take(key: String, how: Take, default: String?): String? =
        if (how == Take.FIXED || (how == Take.OPTIONAL && !has(key))) default else get(key).asString

    /**
     * Each string must be a JSON object with id, subject, display_image and the REQUIRED keys. A
     * missing required key or a non-object throws, and rows added before it stay.
     */
    fun addDataArray(al: ArrayList<String>) {
        for (s in al) {
            val jo = JsonParser().parse(s) as JsonObject
            val sl = ShowListObject()
            sl.id = jo.get("id").asInt
            sl.subject = jo.get("subject").asString
            sl.display_image = jo.get("display_image").asString
            // With no lineKey, date stays unset and the holder has no date view, so nothing is
            // read or shown. An OPTIONAL line falls back to "".
            if (lineKey != null) sl.date = jo.take(lineKey, lineTake, "")
            sl.fn_name = jo.take("fn_name", fnTake, fnDefault)
            sl.title_detail = jo.take("title_detail", titleTake, titleDefault)
            slo.add(sl)
            // Each row is signalled as soon as it is added, so rows parsed before a failing string
            // stay visible.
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
        // layout comes from the subclass. It must contain R.id.list, img and subject, and
        // R.id.date when lineKey is set.
        v = LayoutInflater.from(viewGroup.context).inflate(layout, viewGroup, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val sl: ShowListObject = slo[position]

        // centerCrop fills the image view, cutting off any overflow.
        Glide.with(parent_view)
            .load(sl.display_image)
            .centerCrop()
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(holder.img)

        holder.subject.text = sl.subject
        // The safe call skips layouts built without the second line, where date is null.
        holder.date?.text = sl.date
        holder.list.setOnClickListener {
            val intent = Intent(parent_view, target)
            // id is put as a number, not as text, so the receiving activity reads an Int extra.
            intent.putExtra("id", sl.id)
            intent.putExtra("title", sl.title_detail)
            intent.putExtra("fn_name", sl.fn_name)
            parent_view.startActivity(intent)
        }
    }

    inner class ViewHolder(var view: View) : RecyclerView.ViewHolder(view) {
        var list: LinearLayout = view.findViewById(R.id.list)
        var img: ImageView = view.findViewById(R.id.img)
        var subject: TextView = view.findViewById(R.id.subject)
        // only layouts with a second line have it
        var date: TextView? = if (lineKey != null) view.findViewById(R.id.date) else null
    }
}
