/*
 * A RecyclerView adapter for e-book covers. addDataArray turns each JSON string into a row that
 * holds the cover URL and the link. onBindViewHolder loads the cover and sets the subject. The tap
 * listener packages the link and a one-image list for the owning screen to handle, so the adapter
 * itself starts nothing.
 */
package th.go.solnetix.app.library.adapter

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
import th.go.solnetix.app.library.Object.ImageListObject
import th.go.solnetix.app.library.Object.ShowListObject

/**
 * E-book covers for a two-column grid. A tap hands the book's link (the PDF) and its cover as an
 * image-list JSON (`[{"id":0,"img":url}]`, the form the full-screen viewer reads) to the listener.
 */
class EbookAdapter(private val parent_view: FragmentActivity, private val listener: OnItemClickListener) :
    RecyclerView.Adapter<EbookAdapter.ViewHolder>() {

    /**
     * Implemented by the owning screen, which decides what to open with the link and the image
     * JSON.
     */
    interface OnItemClickListener {
        fun onItemClicked(link: String, img: String)
    }

    private lateinit var v: View
    private var slo: MutableList<ShowListObject> = ArrayList()
    /**
     * A single Gson instance is reused for every tap instead of being built each time.
     */
    private val gson = Gson()

    /**
     * Each string must be a JSON object with id, subject, display_image and link.
     */
    fun addDataArray(al: ArrayList<String>) {
        for (s in al) {
            val jo = JsonParser().parse(s) as JsonObject
            val sl = ShowListObject()
            sl.id = jo.get("id").asInt
            sl.subject = jo.get("subject").asString
            sl.display_image = jo.get("display_image").asString
            // link is required: a missing key throws, and rows parsed earlier in the batch stay.
            sl.link = jo.get("link").asString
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
        // Uses the same list_news card as the grid adapters, so it needs R.id.list, img and
        // subject.
        v = LayoutInflater.from(viewGroup.context).inflate(R.layout.list_news, viewGroup, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val sl = slo[position]

        // fitCenter shows the whole cover inside the view without cropping.
        Glide.with(parent_view)
            .load(sl.display_image)
            .fitCenter()
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(holder.img)

        holder.subject.text = sl.subject

        holder.list.setOnClickListener {
            // A new one-element list is built on each tap; id is always 0 because there is only
            // one image.
            val cover = ImageListObject()
            cover.id = 0
            cover.img = sl.display_image
            // link is set from asString for every row added by addDataArray, so the non-null
            // assertion holds for them.
            listener.onItemClicked(sl.link!!, gson.toJson(arrayListOf(cover)))
        }
    }

    inner class ViewHolder(var view: View) : RecyclerView.ViewHolder(view) {
        var list: LinearLayout = view.findViewById(R.id.list)
        var img: ImageView = view.findViewById(R.id.img)
        var subject: TextView = view.findViewById(R.id.subject)
    }
}
