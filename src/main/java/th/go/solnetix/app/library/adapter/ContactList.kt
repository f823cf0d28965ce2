/*
 * Lists the contacts of one category from JSON strings, each row showing an image, a subject and a
 * position line that is hidden when empty. Rows are added with addDataArray and cleared with
 * clearDataArray, with exact change ranges reported to the RecyclerView. Tapping a row opens
 * ContactDetailPhoneActivity with the contact id and the fixed fn_name value.
 */
package th.go.solnetix.app.library.adapter

import android.annotation.SuppressLint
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
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import de.hdodenhof.circleimageview.CircleImageView

import th.go.solnetix.app.R
import th.go.solnetix.app.library.Object.ShowListObject
import th.go.solnetix.app.telephone.ContactDetailPhoneActivity

class ContactList(private val parent_view: Context) : RecyclerView.Adapter<ContactList.ViewHolder>() {
    private var slo: MutableList<ShowListObject> = ArrayList()
    private lateinit var v: View
    /**
     * Sent with every click as the "fn_name" extra.
     */
    private var fn_name="callDetail"

    /**
     * Besides id, subject and display_image, each JSON object here must also carry a "position"
     * string.
     */
    fun addDataArray(al: ArrayList<String>) {
        for (s in al) {
            val jo = JsonParser().parse(s) as JsonObject
            val item = ShowListObject()
            item.id = jo.get("id").asInt
            item.subject = jo.get("subject").asString
            item.position = jo.get("position").asString
            item.displayImage = jo.get("display_image").asString
            slo.add(item)
            notifyItemInserted(slo.size - 1)
        }

    }


    fun clearDataArray() {
        // The size is read before clear; afterwards it would be 0 and nothing would be reported as
        // removed.
        val size = slo.size
        slo.clear()
        notifyItemRangeRemoved(0, size)
    }


    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): ViewHolder {
        v = LayoutInflater.from(viewGroup.context).inflate(R.layout.list_contact, viewGroup, false)
        return ViewHolder(v)
    }


    @SuppressLint("RestrictedApi")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val sl = slo[position]
        Glide.with(parent_view)
                .load(sl.displayImage)
                .centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(holder.img)
        holder.subject.text = sl.subject

        // Both branches set visibility because holders are recycled. A holder hidden for an empty
        // position would otherwise stay hidden when reused for a contact that has one.
        if (sl.position == "") {
            holder.position.visibility = View.GONE
        } else {
            holder.position.visibility = View.VISIBLE
        }

        // The text is set even when the view is hidden, so a later visible rebind never shows
        // stale text.
        holder.position.text = sl.position
        holder.list.setOnClickListener {
            val intent = Intent(parent_view, ContactDetailPhoneActivity::class.java)
            // Unlike the category adapters, the id is put as an Int extra, so the receiver has to
            // read it as an int.
            intent.putExtra("id", sl.id)
            intent.putExtra("fn_name", fn_name)
            parent_view.startActivity(intent)
        }
    }

    override fun getItemCount(): Int {
        return slo.size
    }

    inner class ViewHolder(var view: View) : RecyclerView.ViewHolder(view) {

        var list: LinearLayout = view.findViewById(R.id.list)
        var img: ImageView = view.findViewById<CircleImageView>(R.id.img)
        var subject: TextView = view.findViewById(R.id.subject)
        /**
         * This is the contact's position text view, not the adapter position.
         */
        var position: TextView = view.findViewById(R.id.position)


    }

}
