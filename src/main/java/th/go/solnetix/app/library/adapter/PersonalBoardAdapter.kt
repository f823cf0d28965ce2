/*
 * Shows person entries in a RecyclerView: callers pass JSON object strings to addDataArray, which
 * turns each into a ShowListObject kept in slo, and clearDataArray empties that list. RecyclerView
 * reads getItemCount for the size, inflates list_personal_board rows in onCreateViewHolder and
 * fills them in onBindViewHolder. Binding loads the picture through Glide and hides any block
 * whose text is empty. slo is the only data the callbacks read, so every change to it is followed
 * by a matching notify call.
 */
package th.go.solnetix.app.library.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import java.util.ArrayList

import th.go.solnetix.app.R
import th.go.solnetix.app.library.Object.ShowListObject

class PersonalBoardAdapter : RecyclerView.Adapter<PersonalBoardAdapter.ViewHolder> {

    private val parent_view : FragmentActivity
    private lateinit var v: View
    private var slo: MutableList<ShowListObject> = mutableListOf()

    private var json: String = ""
    private var gson: Gson? = null

    constructor(parent_view: FragmentActivity) {
        this.parent_view = parent_view
    }

    /**
     * Parses each string as a JSON object and appends it, notifying one insert per item at its new
     * index; for example, two existing rows plus three strings notify 2, 3 and 4. Every listed key
     * must be present with a non-null value, since a missing key makes get return null and
     * asInt/asString then throws. A string that is not an object fails the cast, and items added
     * before a failing one stay in the list.
     */
    fun addDataArray(al: ArrayList<String>) {
        for(el in al) {
            val data = JsonParser().parse(el) as JsonObject
            val sl = ShowListObject()

            sl.id = data.get("id").asInt
            sl.fullname = data.get("fullname").asString
            sl.position = data.get("position").asString
            sl.tel = data.get("tel").asString
            sl.tel1 = data.get("tel1").asString
            sl.email = data.get("email").asString
            sl.work_place = data.get("work_place").asString
            sl.display_image = data.get("display_image").asString

            slo.add(sl)
            notifyItemInserted(slo.size-1)
        }
    }

    /**
     * The size is read before clear so the removal notice covers exactly the rows that were shown;
     * for example, 5 rows gives notifyItemRangeRemoved(0, 5).
     */
    fun clearDataArray() {
        var size: Int = this.slo.size
        this.slo.clear()
        this.notifyItemRangeRemoved(0,size)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): ViewHolder {
        val view: View = LayoutInflater.from(viewGroup.context).inflate(R.layout.list_personal_board, viewGroup, false)
        v = view
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val sl = slo[position]

        // Glide ties the request to the activity's lifecycle, crops the image to fill the view and
        // caches both the downloaded and the cropped image on disk.
        Glide.with(parent_view)
            .load(sl.display_image)
            .centerCrop()
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(holder.img);

        // Text is set even for fields whose block is hidden below.
        holder.fullname.text = sl.fullname
        holder.position.text = sl.position
        holder.tel.text = sl.tel
        holder.tel1.text = sl.tel1
        holder.email.text = sl.email
        holder.address.text = sl.work_place

        // An empty string hides the whole labelled block with GONE so it takes no space; a filled
        // one shows it again in a recycled holder.
        holder.vposition.visibility = if(sl.position == "") View.GONE else View.VISIBLE

        holder.vtel.visibility = if(sl.tel == "") View.GONE else View.VISIBLE

        holder.vtel1.visibility = if(sl.tel1 == "") View.GONE else View.VISIBLE

        holder.vemail.visibility = if(sl.email == "") View.GONE else View.VISIBLE

        holder.vaddress.visibility = if(sl.work_place == "") View.GONE else View.VISIBLE
    }

    override fun getItemCount(): Int {
        return this.slo.size
    }

    /**
     * Looks up every child once per inflated row so binding avoids repeated searches; every view
     * except list is declared non-null, so its id must exist in list_personal_board.
     */
    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var view: View
        var list: ConstraintLayout?
        var img: ImageView
        var fullname: TextView
        var position: TextView
        var tel: TextView
        var tel1: TextView
        var email: TextView
        var address: TextView
        var vposition: LinearLayout
        var vtel: LinearLayout
        var vtel1: LinearLayout
        var vemail: LinearLayout
        var vaddress: LinearLayout
        init {
            this.view = view
            list = this.view.findViewById(R.id.list)
            img = this.view.findViewById(R.id.img)
            fullname = this.view.findViewById(R.id.fullname)
            position = this.view.findViewById(R.id.position)
            tel = this.view.findViewById(R.id.tel)
            tel1 = this.view.findViewById(R.id.tel1)
            email = this.view.findViewById(R.id.email)
            address = this.view.findViewById(R.id.address)

            vposition = this.view.findViewById(R.id.vposition)
            vtel = this.view.findViewById(R.id.vtel)
            vtel1 = this.view.findViewById(R.id.vtel1)
            vemail = this.view.findViewById(R.id.vemail)
            vaddress = this.view.findViewById(R.id.vaddress)
        }
    }
}
