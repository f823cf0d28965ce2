/*
 * Supplies a RecyclerView with cards built from JSON strings. Each card shows an image and a
 * subject, opens a detail screen when tapped, shares its link, and toggles a bookmark.
 * addDataArray parses each string into a ShowListObject and appends it to slo, and
 * onBindViewHolder reads that list by position to fill each card and attach its listeners.
 * Bookmarks are stored through Prefs as ordered string sets of item ids, keyed by "bookmark_" plus
 * the item's fn_name. checkBookmark, addBookmark and removeBookmark each reread that set, so the
 * icon follows the stored state at every bind and tap.
 */
package th.go.solnetix.app.library.adapter

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.pixplicity.easyprefs.library.Prefs

import th.go.solnetix.app.R
import th.go.solnetix.app.library.Object.ShowListObject
import th.go.solnetix.app.main.DetailActivity


class GalleryFragmentAdapter(private val parent_view: Context, private var fn_name: String = "newsDetail") : RecyclerView.Adapter<GalleryFragmentAdapter.ViewHolder>() {


    private lateinit var v: View
    /**
     * Backing list that getItemCount and onBindViewHolder index directly. Change it only through
     * addDataArray and clearDataArray, which send the matching notify calls.
     */
    private var slo: MutableList<ShowListObject>
    private var gson = Gson()
    private var json = ""
    private var fn_detail = ""

    init {
        this.slo = ArrayList()
    }

    inner class ViewHolder(var view: View) : RecyclerView.ViewHolder(view) {
        var list: LinearLayout = view.findViewById(R.id.list)
        var actionView: LinearLayout = view.findViewById(R.id.actionView)
        var img: ImageView = view.findViewById(R.id.img)
        var subject: TextView = view.findViewById(R.id.subject)
        var bookmark: ImageView = view.findViewById(R.id.action_bookmark)
        var playIcon: ImageView = view.findViewById(R.id.playIcon)
        var action_share2: ImageView = view.findViewById(R.id.action_share)
    }

    /**
     * Each string must be a JSON object holding all nine keys. A missing key makes jo.get return
     * null and the chained call fail, a JSON null value makes asString throw, and a non-object
     * string fails the cast.
     */
    fun addDataArray(al: ArrayList<String>) {
        for (s in al) {
            val jo = JsonParser().parse(s) as JsonObject
            val sl = ShowListObject()
            sl.id = jo.get("id").asInt
            sl.subject = jo.get("subject").asString
            sl.display_image = jo.get("display_image").asString
            sl.fn_name = jo.get("fn_name").asString
            sl.link = jo.get("link").asString
            sl.link_video = jo.get("link_video").asString
            sl.table = jo.get("table").asString
            sl.uploadKey = jo.get("uploadKey").asString
            sl.title_detail = jo.get("title_detail").asString
            slo.add(sl)
            // Sends one insert per item at the new last index. For example, adding two items to a
            // list of 3 notifies index 3 and then index 4.
            notifyItemInserted(slo.size - 1)
        }
    }

    fun clearDataArray() {
        // The size is captured before clearing so the removal covers every former row. For
        // example, 5 items give a removed range starting at 0 with count 5.
        val size = slo.size
        slo.clear()
        notifyItemRangeRemoved(0, size)

    }

    override fun getItemCount(): Int {
        return slo.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        //load content
        v = LayoutInflater.from(parent.context)
            .inflate(R.layout.list_fragment_gallery, parent, false)
        val vh = ViewHolder(v)
        return vh
    }

    override fun onBindViewHolder(holder: GalleryFragmentAdapter.ViewHolder, position: Int) {
        val sl = slo[position]

        Glide.with(parent_view)
            .load(sl.display_image)
            .centerCrop()
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(holder.img)

        holder.subject.text = sl.subject

        // A tap opens DetailActivity, passing the item's id, title_detail and fn_name as extras.
        holder.list.setOnClickListener { v ->
            val intent = Intent(parent_view, DetailActivity::class.java)
            intent.putExtra("id", sl.id)
            intent.putExtra("title", sl.title_detail)
            intent.putExtra("fn_name", sl.fn_name)
            parent_view.startActivity(intent)
        }

        // Shares the item's link as plain text, with the subject as the subject line, through a
        // system chooser.
        holder.action_share2.setOnClickListener { v ->
            val intent = Intent(Intent.ACTION_SEND)
            intent.type = "text/plain"
            intent.putExtra(Intent.EXTRA_SUBJECT, sl.subject)
            intent.putExtra(Intent.EXTRA_TEXT, sl.link)
            parent_view.startActivity(Intent.createChooser(intent, "Share URL"))
        }

        // The icon is set from stored state on every bind because holders are recycled and would
        // otherwise show the previous item's icon. A null fn_name throws here.
        init_bookmark(holder, sl.id, sl.fn_name!!)
        holder.bookmark.setOnClickListener { v ->
            if (checkBookmark(sl.id, sl.fn_name!!)) {
                removeBookmark(holder, sl.id, sl.fn_name!!)
            } else {
                addBookmark(holder, sl.id, sl.fn_name!!)
            }
        }

        // Both branches set the visibility so that a recycled holder does not keep the play icon
        // of an earlier item. The icon shows only for a non-empty link_video.
        if (sl.link_video == "") {
            holder.playIcon.visibility = View.GONE
        } else {
            holder.playIcon.visibility = View.VISIBLE
        }

        // Items whose fn_name is "galleryDetail" hide the action row. INVISIBLE keeps the row's
        // space in the layout.
        if (sl.fn_name == "galleryDetail") {
            holder.actionView.visibility = View.INVISIBLE
        }

    }

    /**
     * Appends the id string only when it is absent, saves the set and shows the selected icon.
     * Both branches do the same thing, and a duplicate id leaves the set and the icon untouched.
     */
    private fun addBookmark(holder: ViewHolder, id: Int?, fnName: String) {
        val books = Prefs.getOrderedStringSet("bookmark_" + fnName, dummySet())
        val val_id = id.toString()

        if (books.isEmpty()) {
            books.add(val_id)

            Prefs.putOrderedStringSet("bookmark_" + fnName, books)
            holder.bookmark.setImageDrawable(parent_view.resources.getDrawable(R.drawable.fav_sel))
        } else {
            if (!books.contains(val_id)) {
                books.add(val_id)
                Prefs.putOrderedStringSet("bookmark_" + fnName, books)
                holder.bookmark.setImageDrawable(parent_view.resources.getDrawable(R.drawable.fav_sel))
            }
        }

    }

    /**
     * Default returned when no set is stored yet, so each lookup starts from an empty set.
     */
    private fun dummySet(): Set<String> {
        return HashSet()
    }

    /**
     * Removes every entry equal to the id string, then saves the set and shows the normal icon
     * whenever the set was non-empty, even if the id was absent. An empty set changes nothing.
     */
    private fun removeBookmark(holder: ViewHolder, id: Int?, fnName: String) {
        val books = Prefs.getOrderedStringSet("bookmark_" + fnName, dummySet())
        val val_id = id.toString()

        if (!books.isEmpty()) {
            if (books.contains(val_id)) {
                val iterator = books.iterator()
                while (iterator.hasNext()) {
                    val s = iterator.next()
                    if (s == val_id) {
                        iterator.remove()
                    }
                }
            }
            Prefs.putOrderedStringSet("bookmark_" + fnName, books)
            holder.bookmark.setImageDrawable(parent_view.resources.getDrawable(R.drawable.fav_nor))
        }
    }

    private fun init_bookmark(holder: ViewHolder, id: Int?, fnName: String) {
        if (checkBookmark(id, fnName)) {
            holder.bookmark.setImageDrawable(parent_view.resources.getDrawable(R.drawable.fav_sel))
        } else {
            holder.bookmark.setImageDrawable(parent_view.resources.getDrawable(R.drawable.fav_nor))
        }
    }

    /**
     * Compares ids as strings. For example, id 12 with fnName "newsDetail" looks up "12" in the
     * set stored under "bookmark_newsDetail"; a null id becomes "null".
     */
    private fun checkBookmark(id: Int?, fnName: String): Boolean {
        var isBookmark = false

        val books = Prefs.getOrderedStringSet("bookmark_" + fnName, dummySet())
        val val_id = id.toString()

        if (!books.isEmpty()) {
            isBookmark = books.contains(val_id)
        }

        return isBookmark
    }

}
