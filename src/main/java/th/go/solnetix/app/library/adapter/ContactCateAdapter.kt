/*
 * Lists contact categories built from JSON strings, each row showing a center-cropped image and a
 * subject. Callers add rows with addDataArray and remove all of them with clearDataArray, and both
 * report exact ranges to the RecyclerView. Tapping a row opens ContactListActivity with the
 * category id as a string under "cid" and the fixed fn_name value.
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
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import de.hdodenhof.circleimageview.CircleImageView

import th.go.solnetix.app.R
import th.go.solnetix.app.contact.ContactListActivity
import th.go.solnetix.app.library.Object.ShowListObject

class ContactCateAdapter(private val parent_view: Context) : RecyclerView.Adapter<ContactCateAdapter.ViewHolder>() {
    private var slo: MutableList<ShowListObject> = ArrayList()
    private lateinit var v: View
    /**
     * Sent unchanged with every row click as the "fn_name" extra.
     */
    private var fn_name="callList"

    /**
     * Each string must be a JSON object with id, subject and display_image; display_image is
     * stored in displayImage. Each appended row is reported at index slo.size - 1.
     */
    fun addDataArray(al: ArrayList<String>) {
        for (s in al) {
            val jo = JsonParser().parse(s) as JsonObject
            val item = ShowListObject()
            item.id = jo.get("id").asInt
            item.subject = jo.get("subject").asString
            item.displayImage = jo.get("display_image").asString
            slo.add(item)
            notifyItemInserted(slo.size - 1)
        }

    }

    fun clearDataArray() {
        // The count is captured before clear, since the list is empty afterwards.
        val size = slo.size
        slo.clear()
        notifyItemRangeRemoved(0, size)
    }


    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): ViewHolder {
        v = LayoutInflater.from(viewGroup.context).inflate(R.layout.list_contact_cate, viewGroup, false)
        return ViewHolder(v)
    }


    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val sl = slo[position]
        Glide.with(parent_view)
                .load(sl.displayImage)
                .centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(holder.img)

        holder.subject.text = sl.subject
        // The listener captures this binding's sl. Rebinding a recycled holder replaces the
        // listener, so a tap always opens the row currently shown.
        holder.list.setOnClickListener {
            val intent = Intent(parent_view, ContactListActivity::class.java)
            intent.putExtra("cid", sl.id.toString())
            intent.putExtra("fn_name",fn_name)
            parent_view.startActivity(intent)
        }
    }

    override fun getItemCount(): Int {
        return slo.size
    }

    inner class ViewHolder(var view: View) : RecyclerView.ViewHolder(view) {

        var list: LinearLayout = view.findViewById(R.id.list)
        /**
         * The view is looked up as CircleImageView but only used through the ImageView type.
         */
        var img: ImageView = view.findViewById<CircleImageView>(R.id.img)
        var subject: TextView = view.findViewById(R.id.subject)


    }

}
