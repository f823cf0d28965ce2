/*
 * Builds video rows from JSON strings and binds them to the list_video layout, each with a cover
 * image, a subject, a tap that plays the video and a share button. addDataArray and clearDataArray
 * are the only writers of the backing list and report each change to the RecyclerView. The
 * RecyclerView then calls getItemCount and onBindViewHolder against that list.
 */
package th.go.solnetix.app.library.adapter

import android.content.Intent
import android.net.Uri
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
 * Video cards (cover image with a play mark, subject). A tap opens link_video with ACTION_VIEW, so
 * the system picks the player (for example the YouTube app); share sends the same link.
 */
class VideoAdapter(private val parent_view: FragmentActivity) : RecyclerView.Adapter<VideoAdapter.ViewHolder>() {

    private lateinit var v: View
    private var slo: MutableList<ShowListObject> = ArrayList()

    /**
     * Each string must be a JSON object with id, subject, display_image and link_video.
     */
    fun addDataArray(al: ArrayList<String>) {
        for (s in al) {
            val jo = JsonParser().parse(s) as JsonObject
            val sl = ShowListObject()
            sl.id = jo.get("id").asInt
            sl.subject = jo.get("subject").asString
            sl.display_image = jo.get("display_image").asString
            sl.link_video = jo.get("link_video").asString
            slo.add(sl)
            // Each row is reported on its own, at the index it has just taken.
            notifyItemInserted(slo.size - 1)
        }
    }

    fun clearDataArray() {
        // The size has to be read before clear, because clearing resets it to 0.
        val size = slo.size
        slo.clear()
        notifyItemRangeRemoved(0, size)
    }

    override fun getItemCount(): Int = slo.size

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): ViewHolder {
        v = LayoutInflater.from(viewGroup.context).inflate(R.layout.list_video, viewGroup, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val sl = slo[position]

        Glide.with(parent_view)
            .load(sl.display_image)
            .centerCrop()
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(holder.img)

        holder.subject.text = sl.subject

        // This is rebound on every bind so a recycled holder plays the link of its current row.
        holder.list.setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(sl.link_video))
            parent_view.startActivity(intent)
        }

        // ACTION_SEND with text/plain carries the subject in EXTRA_SUBJECT and the link itself in
        // EXTRA_TEXT. createChooser asks the user every time rather than going to a default app.
        holder.share.setOnClickListener {
            val intent = Intent(Intent.ACTION_SEND)
            intent.type = "text/plain"
            intent.putExtra(Intent.EXTRA_SUBJECT, sl.subject)
            intent.putExtra(Intent.EXTRA_TEXT, sl.link_video)
            parent_view.startActivity(Intent.createChooser(intent, "Share URL"))
        }
    }

    /**
     * The views are looked up once per holder and reused for every row it later shows.
     */
    inner class ViewHolder(var view: View) : RecyclerView.ViewHolder(view) {
        var list: LinearLayout = view.findViewById(R.id.list)
        var img: ImageView = view.findViewById(R.id.img)
        var subject: TextView = view.findViewById(R.id.subject)
        var share: ImageView = view.findViewById(R.id.action_share)
    }
}
