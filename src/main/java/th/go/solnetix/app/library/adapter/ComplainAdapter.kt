/*
 * Shows a list of categories built from JSON strings, each row with a subject, a remote image
 * loaded through Glide and one of four background drawables picked by row position. Callers fill
 * the list with addDataArray and empty it with clearDataArray, and both tell the RecyclerView
 * exactly which rows changed. Tapping a row opens SafetyActivity with the row id when the stored
 * user is logged in, and LoginActivity with a redirect extra otherwise.
 */
package th.go.solnetix.app.library.adapter

import android.annotation.SuppressLint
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
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import th.go.solnetix.app.R
import th.go.solnetix.app.library.Object.ShowListObject
import th.go.solnetix.app.library.utils.User
import th.go.solnetix.app.main.LoginActivity
import th.go.solnetix.app.safety.SafetyActivity

class ComplainAdapter(private val parent_view: FragmentActivity) : RecyclerView.Adapter<ComplainAdapter.ViewHolder>() {
    private var gson: Gson? = null
    /**
     * Backing list read by getItemCount and onBindViewHolder, so each change to it must be
     * followed by a matching notify call.
     */
    private var slo: MutableList<ShowListObject> = ArrayList()
    private var json: String = ""
    private lateinit var v: View
    private lateinit var user: User

    /**
     * Each string must be a JSON object holding id, subject and display_image; input that is not
     * an object fails the cast. Rows are appended one at a time, and each insert is reported right
     * after add, so slo.size - 1 is the new row's index.
     */
    fun addDataArray(al: ArrayList<String>) {
        for (s in al) {
            val jo = JsonParser().parse(s) as JsonObject
            val item = ShowListObject()
            item.id = jo.get("id").asInt
            item.subject = jo.get("subject").asString
            item.display_image = jo.get("display_image").asString
            slo.add(item)
            notifyItemInserted(slo.size - 1)
        }

    }


    fun clearDataArray() {
        // The size is taken before clearing because slo.size is 0 afterwards, which would make the
        // removed range empty.
        val size = slo.size
        slo.clear()
        notifyItemRangeRemoved(0, size)
    }


    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): ComplainAdapter.ViewHolder {
        v = LayoutInflater.from(viewGroup.context).inflate(R.layout.list_complain_cate, viewGroup, false)
        return ViewHolder(v)
    }

    @SuppressLint("RestrictedApi")
    override fun onBindViewHolder(holder: ComplainAdapter.ViewHolder, position: Int) {
        val sl = slo[position]
        // The login state is read from this User when the row is tapped, not when it is bound.
        user = User(parent_view)
        holder.list.setOnClickListener {
            if (user.logInState!!) {
                val intent = Intent(parent_view, SafetyActivity::class.java)
                // The id is sent as a string under "cid".
                intent.putExtra("cid", sl.id.toString())
                parent_view.startActivity(intent)
            } else {
                val intent = Intent(parent_view, LoginActivity::class.java)
                intent.putExtra("redirect", "SafetyListActivity")
                parent_view.startActivity(intent)
            }
        }
        holder.cate_name.text = sl.subject
        Glide.with(parent_view)
                .load(sl.display_image)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(holder.cate_img)

        // Cycle through four background drawables by row
        val value = position % 4 + 1
        // Example: position 5 gives 5 % 4 + 1 = 2, so e2; positions 0, 4 and 8 all get e1.
        when (value) {
            1 -> holder.bg_color.setImageResource(R.drawable.e1)
            2 -> holder.bg_color.setImageResource(R.drawable.e2)
            3 -> holder.bg_color.setImageResource(R.drawable.e3)
            4 -> holder.bg_color.setImageResource(R.drawable.e4)
        }

    }

    override fun getItemCount(): Int {
        return slo.size
    }

    /**
     * Views are looked up once per holder, so binding only sets values.
     */
    inner class ViewHolder(var view: View) : RecyclerView.ViewHolder(view) {
        var list: LinearLayout = view.findViewById(R.id.list)
        var bg_color: ImageView = view.findViewById(R.id.bg_color)
        var cate_img: ImageView = view.findViewById(R.id.cate_img)
        var cate_name: TextView = view.findViewById(R.id.cateName)

    }

}
