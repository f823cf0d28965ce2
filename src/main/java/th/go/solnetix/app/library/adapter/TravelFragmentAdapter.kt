/*
 * Feeds a RecyclerView of rows parsed from JSON strings. Each row has an image, a title, and share
 * and bookmark actions; rows whose fn_name is in appTravel also get like, comment and rating
 * blocks. addDataArray fills slo, and onBindViewHolder reads it by position, wiring taps that open
 * DetailActivityTravel, CommentActivity or a share chooser. Bookmarks are kept in Prefs as a
 * string set per fn_name, and the liked state as a Prefs boolean keyed by the row's uploadKey. A
 * like tap flips that boolean and stores the request name and body in like_fn and json, then
 * callGetSync sends them off the UI thread and writes the returned count into the row.
 */
package th.go.solnetix.app.library.adapter

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.LightingColorFilter
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.pixplicity.easyprefs.library.Prefs

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.json.JSONException
import org.json.JSONObject

import th.go.solnetix.app.R
import th.go.solnetix.app.library.Object.GsonObject
import th.go.solnetix.app.library.Object.ShowListObject
import th.go.solnetix.app.library.service.HttpService
import th.go.solnetix.app.travel.CommentActivity
import th.go.solnetix.app.travel.DetailActivityTravel

class TravelFragmentAdapter(
    private val parent_view: Context,
    private var fn_name: String = "travelDetail"
) :
    RecyclerView.Adapter<TravelFragmentAdapter.ViewHolder>() {
    private lateinit var v: View
    /**
     * Backing rows in display order; onBindViewHolder indexes straight into it by position, so
     * every change is followed by the matching notify call.
     */
    private var slo: MutableList<ShowListObject> = ArrayList()
    /**
     * Request name for the next like call, set by addLove or removeLove right before callGetSync
     * reads it.
     */
    private var like_fn = ""
    private var gson = Gson()
    /**
     * Serialized GsonObject body for that same call, set alongside like_fn.
     */
    private var json = ""
    private var fn_detail = ""
    /**
     * fn_name values whose rows get the like, comment and rating blocks in onBindViewHolder.
     */
    private var appTravel = arrayOf("travelDetail", "restDetail", "eatDetail")
    /**
     * Appends one row per string and announces each insertion at the new last index; a list of 3
     * rows grows to 4 with position 3 inserted.
     */
    fun addDataArray(al: ArrayList<String>) {
        for (s in al) {
            // All nine keys must be present for each row. A missing key throws and ends the loop,
            // and rows added before it stay in the list. The rating is read when present.
            val jo = JsonParser().parse(s) as JsonObject

            val item = ShowListObject()
            item.id = jo.get("id").asInt
            item.subject = jo.get("subject").asString
            item.displayImage = jo.get("display_image").asString
            item.fn_name = jo.get("fn_name").asString
            item.link = jo.get("link").asString
            item.table = jo.get("table").asString
            item.love = jo.get("love").asString
            item.comment = jo.get("comment").asString
            item.uploadKey = jo.get("uploadKey").asString
            // The safe call leaves rating null when the key is absent instead of throwing.
            item.rating = jo.get("rating")?.asFloat
            slo.add(item)
            notifyItemInserted(slo.size - 1)
        }
    }

    fun clearDataArray() {
        // The count is taken before clear because notifyItemRangeRemoved needs the old size; with
        // 5 rows it removes positions 0 to 4.
        val size: Int = slo.size
        slo.clear()
        notifyItemRangeRemoved(0, size)
    }
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(viewGroup.context).inflate(R.layout.list_fragment_gallery, viewGroup, false)
        v = view

        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val sl = slo[position]
        Glide.with(parent_view).load(sl.displayImage).centerCrop()
            .transition(DrawableTransitionOptions.withCrossFade()).diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.img)

        holder.subject.text = sl.subject

        // Listeners are set again on every bind, so a recycled holder acts on the row it now
        // shows, captured as sl.
        holder.list.setOnClickListener {
            val intent = Intent(parent_view, DetailActivityTravel::class.java)
            intent.putExtra("id", sl.id)
            intent.putExtra("title", "รายละเอียดข่าว")
            intent.putExtra("fn_name", sl.fn_name)
            parent_view.startActivity(intent)
        }

        holder.act_share.setOnClickListener {
            val sendIntent = Intent()
            sendIntent.action = Intent.ACTION_SEND
            sendIntent.type = "text/plain"
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, sl.subject)
            sendIntent.putExtra(Intent.EXTRA_TEXT, sl.link)
            parent_view.startActivity(Intent.createChooser(sendIntent, "Share URL"))
        }
        // Multiplying and adding black zeroes the RGB channels, so the three icons draw black
        // while keeping their alpha.
        val filter = LightingColorFilter(Color.BLACK, Color.BLACK)

        holder.act_like.colorFilter = filter
        holder.act_comment.colorFilter = filter
        holder.act_share.colorFilter = filter

        // Like, comment and rating blocks only apply to travel-type items
        if(sl.fn_name in appTravel){
            // Visibility is set in both branches because a recycled holder may come from a row of
            // the other kind.
            holder.block_like.visibility = View.VISIBLE
            holder.block_comment.visibility = View.VISIBLE
            holder.block_rate.visibility = View.VISIBLE

            holder.txt_count_like.text = sl.love
            holder.txt_count_comment.text = sl.comment
            // The rating shows only when the comment count text is not "0"; with "0" the block is
            // hidden even if a rating was parsed.
            if(sl.comment != "0"){
                holder.txt_rate.text = sl.rating.toString()
            }
            else{
                holder.block_rate.visibility = View.GONE
            }

            holder.block_like.setOnClickListener {
                initLove(holder, sl)
            }

            holder.block_comment.setOnClickListener {
                val intent = Intent(parent_view, CommentActivity::class.java)
                intent.putExtra("uploadKey", sl.uploadKey)
                intent.putExtra("tid", sl.id.toString())
                parent_view.startActivity(intent)
            }
            // The heart follows the locally stored like flag for this uploadKey, not the count
            // shown beside it.
            if(Prefs.getBoolean(sl.uploadKey, false)) {
                setLove(holder)
            }
            else{
                setNotLove(holder)
            }
        }
        else{
            holder.block_like.visibility = View.GONE
            holder.block_comment.visibility = View.GONE
            holder.block_rate.visibility = View.GONE
        }

        // fn_name is asserted non-null for every row here; it selects the Prefs set that holds the
        // bookmark.
        init_bookmark(holder, sl.id, sl.fn_name!!)
        holder.bookmark.setOnClickListener {
            // The stored set is read again on each tap, so the icon and the saved state toggle
            // together.
            if(checkBookmark(sl.id, sl.fn_name!!)){
                removeBookmark(holder, sl.id, sl.fn_name!!)
            }
            else{
                addBookmark(holder, sl.id, sl.fn_name!!)
            }
        }
    }

    override fun getItemCount(): Int {
        return slo.size
    }

    /**
     * Picks the filled or empty bookmark icon from the stored set for this fn_name.
     */
    private fun init_bookmark(holder: ViewHolder, id: Int?, fn: String){
        if(checkBookmark(id, fn)){
            holder.bookmark.setImageDrawable(parent_view.resources.getDrawable(R.drawable.fav_sel))
        }
        else{
            holder.bookmark.setImageDrawable(parent_view.resources.getDrawable(R.drawable.fav_nor))
        }
    }

    /**
     * Looks for the id as text in the set stored under bookmark_ plus fn; id 12 with fn eatDetail
     * checks for "12" under bookmark_eatDetail. A key never written yields the empty default and
     * so false.
     */
    private fun checkBookmark(id: Int?, fn: String): Boolean{
        val arrBookmark = Prefs.getOrderedStringSet("bookmark_$fn", dummySet())
        val strBookmark = id.toString()

        if(arrBookmark.isEmpty()){
            return false
        }
        else{
            if(arrBookmark.contains(strBookmark)){
                return true
            }
            else{
                return false
            }
        }
    }

    /**
     * Adds the id once and saves the set back; if the id is already present nothing is written and
     * the icon is left as it is.
     */
    private fun addBookmark(holder: ViewHolder, id: Int?, fn: String){
        val arrBookmark = Prefs.getOrderedStringSet("bookmark_$fn", dummySet())
        val strBookmark = id.toString()

        if(arrBookmark.isEmpty()){
            arrBookmark.add(strBookmark)
            Prefs.putOrderedStringSet("bookmark_$fn", arrBookmark)

            holder.bookmark.setImageDrawable(parent_view.resources.getDrawable(R.drawable.fav_sel))
        }
        else{
            if(!arrBookmark.contains(strBookmark)){
                arrBookmark.add(strBookmark)
                Prefs.putOrderedStringSet("bookmark_$fn", arrBookmark)

                holder.bookmark.setImageDrawable(parent_view.resources.getDrawable(R.drawable.fav_sel))
            }
        }
    }

    /**
     * Drops every entry equal to the id text, saves the set and shows the empty icon; when the
     * stored set is empty nothing is written and the icon is unchanged.
     */
    private fun removeBookmark(holder: ViewHolder, id: Int?, fn: String){
        val arrBookmark = Prefs.getOrderedStringSet("bookmark_$fn", dummySet())
        val strBookmark = id.toString()

        if(!arrBookmark.isEmpty()){
            if(arrBookmark.contains(strBookmark)){
                val iterator = arrBookmark.iterator()
                while (iterator.hasNext()) {
                    val value = iterator.next()
                    if (value == strBookmark) {
                        iterator.remove()
                    }
                }
            }
            Prefs.putOrderedStringSet("bookmark_$fn", arrBookmark)

            holder.bookmark.setImageDrawable(parent_view.resources.getDrawable(R.drawable.fav_nor))
        }
    }

    /**
     * Fresh empty default for Prefs lookups of a key that has never been written.
     */
    private fun dummySet(): MutableSet<String> {
        val dummySet: MutableSet<String> = HashSet()
        return dummySet
    }

    private fun setLove(holder: ViewHolder){
        holder.act_like.setImageDrawable(parent_view.resources.getDrawable(R.drawable.like_active))
        // Multiplying by gray and adding (194,0,0) tints toward red: a white pixel becomes
        // (255,136,136) after clamping, a black one (194,0,0).
        val filter = LightingColorFilter(Color.GRAY, Color.argb(255,194,0,0))
        holder.act_like.colorFilter = filter
    }

    private fun setNotLove(holder: ViewHolder){
        holder.act_like.setImageDrawable(parent_view.resources.getDrawable(R.drawable.ic_heart))
        val filter = LightingColorFilter(Color.BLACK, Color.BLACK)
        holder.act_like.colorFilter = filter
    }

    /**
     * Flips the stored like flag first, then sends the matching request, so the flag is written
     * before any reply arrives.
     */
    private fun initLove(holder: ViewHolder, sl: ShowListObject): Boolean{
        var result = false
        if(Prefs.getBoolean(sl.uploadKey, false)) {
            Prefs.putBoolean(sl.uploadKey, false)
            result = removeLove(holder, sl)
        }
        else{
            Prefs.putBoolean(sl.uploadKey, true)
            result = addLove(holder, sl)
        }
        return result
    }

    private fun addLove(holder: ViewHolder, sl: ShowListObject): Boolean{
        // Must be set before callGetSync, which builds HttpService from this field and json.
        like_fn = "addLove"

        val gsonObj = GsonObject()
        val gson = Gson()

        gsonObj.id = sl.id
        gsonObj.table = sl.table
        json  = gson.toJson(gsonObj)
        callGetSync(holder)
        setLove(holder)
        return true
    }

    private fun removeLove(holder: ViewHolder, sl: ShowListObject): Boolean{
        like_fn = "removeLove"
        val gsonObj = GsonObject()
        val gson = Gson()

        gsonObj.id = sl.id
        gsonObj.table = sl.table
        json  = gson.toJson(gsonObj)
        callGetSync(holder)
        // Resets the heart to the unliked icon, taking the filter's added color from
        // colorTextBlack.
        holder.act_like.setImageDrawable(parent_view.resources.getDrawable(R.drawable.ic_heart))
        val filter = LightingColorFilter(Color.BLACK, parent_view.resources.getColor(R.color.colorTextBlack))
        holder.act_like.colorFilter = filter

        return true
    }
    internal fun setLoveTxt(holder: ViewHolder, jo: JSONObject) {
        // Shows the love value from the reply as text; a reply without that key throws
        // JSONException, which callGetSync catches.
        holder.txt_count_like.text = jo.get("love").toString()
    }

    // Sends the like request in the background and shows the returned count on the UI thread
    private fun callGetSync(holder: ViewHolder){
        // The service is built on the calling thread, so it takes like_fn and json as they are
        // now; a later tap that changes them does not alter this request.
        val service = HttpService(like_fn, this.json)
        doAsync {
            val result = service.execute()
            uiThread {
                // The reply is a JSON object with a "love" key; anything else leaves the count as
                // it is.
                try {
                    setLoveTxt(holder, JSONObject(result))
                } catch (e: JSONException) {
                    Log.e("callGetSync", e.toString())
                }
            }
        }

    }
    /**
     * Looks up each row view once per holder so binds reuse the references; comment_count and
     * txt_count_comment point at the same view id.
     */
    inner class ViewHolder(var view: View) : RecyclerView.ViewHolder(view) {
        var list: LinearLayout = view.findViewById(R.id.list)
        var img: ImageView = view.findViewById(R.id.img)
        var subject: TextView = view.findViewById(R.id.subject)
        var act_share: ImageView = view.findViewById(R.id.action_share)
        var act_like: ImageView = view.findViewById(R.id.action_like)
        var act_comment: ImageView = view.findViewById(R.id.action_comment)
        var comment_count: TextView = view.findViewById(R.id.comment_count)

        var block_like: LinearLayout = view.findViewById(R.id.block_like)
        var block_comment: LinearLayout = view.findViewById(R.id.block_comment)
        var txt_count_like: TextView = view.findViewById(R.id.like_count)
        var txt_count_comment: TextView = view.findViewById(R.id.comment_count)
        var block_rate: LinearLayout = view.findViewById(R.id.block_rate)
        var bookmark: ImageView = view.findViewById(R.id.action_bookmark)
        var rating: RatingBar = view.findViewById(R.id.rating_normal)
        var txt_rate: TextView = view.findViewById(R.id.rate)
    }
}
