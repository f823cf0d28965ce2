/*
 * Shows a list of pet records in a RecyclerView, filling rows from JSON strings and letting each
 * row open detail or vaccine screens, start navigation to a vaccine place, or send a status
 * change. Callers add rows through addDataArray and empty them with clearDataArray, and both keep
 * the backing list and the adapter's change notifications in step. onBindViewHolder reads one
 * parsed record per position and sets each view's visibility on both branches, because held views
 * are reused. The status dialog writes the chosen value into checkStatus, and its send button
 * serializes that value with the pet id and posts it on a background thread through callGetSync.
 */
package th.go.solnetix.app.library.adapter

import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import th.go.solnetix.app.R
import th.go.solnetix.app.library.Object.GsonObject
import th.go.solnetix.app.library.Object.ShowListObject
import th.go.solnetix.app.library.service.HttpServiceCompetition
import th.go.solnetix.app.pet.PetDetailActivity
import th.go.solnetix.app.pet.PetVaccineActivity

/**
 * Adapter bound to the hosting activity, which serves as the context for inflating the dialog,
 * loading images with Glide and starting every activity intent.
 */
class PetAdapter(private val parent_view: FragmentActivity) : RecyclerView.Adapter<PetAdapter.ViewHolder>() {
    /**
     * Backing list where index i is the row shown at adapter position i, so every change here must
     * be matched by a notify call.
     */
    private var slo: MutableList<ShowListObject> = arrayListOf()
    private var json: String = ""
    private var gson: Gson? = null
    private lateinit var v:View
    /**
     * Status code chosen in the dialog, shared between the radio group listener and the send
     * button; it holds "2" or "3" once a dialog has opened.
     */
    var checkStatus:String=""
    /**
     * Parses each string as one JSON object and appends a row per element, notifying an insert at
     * the new last index. Every listed key must be present with a primitive value: a missing key
     * throws a NullPointerException and a JSON null throws from asString, leaving rows added
     * before it in place.
     */
    fun addDataArray(al: ArrayList<String>) {
        for(i in 0 until al.size) {
            var jsonObject = JsonParser().parse(al[i]) as JsonObject
            var sl = ShowListObject()
            sl.id = jsonObject.get("id").asInt
            sl.uploadKey = jsonObject.get("uploadKey").asString
            sl.uploadKeyFile = jsonObject.get("uploadKeyFile").asString
            sl.cid = jsonObject.get("cid").asString
            sl.name = jsonObject.get("name").asString
            sl.fromwhere = jsonObject.get("fromwhere").asString
            sl.otherfrom = jsonObject.get("otherfrom").asString
            sl.gender = jsonObject.get("gender").asString
            sl.old_year = jsonObject.get("old_year").asString
            sl.old_month = jsonObject.get("old_month").asString
            sl.birth_date = jsonObject.get("birth_date").asString
            sl.control_status = jsonObject.get("control_status").asString

            sl.color = jsonObject.get("color").asString
            sl.address = jsonObject.get("address").asString
            sl.tambon = jsonObject.get("tambon").asString
            sl.amphur = jsonObject.get("amphur").asString
            sl.province = jsonObject.get("province").asString
            sl.zip_code = jsonObject.get("zip_code").asString
            sl.display_image = jsonObject.get("display_image").asString

            sl.vaccine_date = jsonObject.get("vaccine_date").asString
            sl.vaccine_place = jsonObject.get("vaccine_place").asString
            sl.vaccine_lat = jsonObject.get("vaccine_lat").asString
            sl.vaccine_lng = jsonObject.get("vaccine_lng").asString
            sl.vaccine_status = jsonObject.get("vaccine_status").asString

            slo.add(sl)

            notifyItemInserted(slo.size - 1)
        }
    }
    fun clearDataArray() {
        // Size is taken before clearing so the removal notice covers the old rows, e.g. 5 rows
        // give notifyItemRangeRemoved(0, 5); an empty list gives a count of 0.
        var size = slo.size
        slo.clear()
        notifyItemRangeRemoved(0, size)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        v = LayoutInflater.from(viewGroup.context).inflate(R.layout.list_pet, viewGroup, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val sl = slo[position]
        holder.name.text = sl.name
        holder.cid.text = sl.cid

        // Visibility is set on both branches because a recycled holder keeps whatever the previous
        // row left.
        if(sl.address != ""){
            holder.addressView.visibility = View.VISIBLE
        }else{
            holder.addressView.visibility = View.GONE
        }
        holder.address.text = sl.address

        Glide.with(parent_view).load(sl.display_image)
            .centerCrop()
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(holder.img)

        // Listeners are reassigned on every bind so each click uses the record of the current
        // position, not one this holder showed earlier.
        holder.petDetail.setOnClickListener(View.OnClickListener {
            var intent = Intent(parent_view, PetDetailActivity::class.java)
            // The id travels as a String extra, not an Int.
            intent.putExtra("id", sl.id.toString())
            parent_view.startActivity(intent)
        })
        holder.petStatus.setOnClickListener(View.OnClickListener {
            showRadioButtonDialog(sl.id.toString())
        })
        holder.petVaccine.setOnClickListener(View.OnClickListener {
            var intent = Intent(parent_view, PetVaccineActivity::class.java)
            intent.putExtra("id", sl.id.toString())
            intent.putExtra("name", sl.name.toString())
            intent.putExtra("cid", sl.cid.toString())
            intent.putExtra("img", sl.display_image.toString())
            parent_view.startActivity(intent)
        })

        if(sl.vaccine_date != ""){
            holder.vaccineView.visibility = View.VISIBLE
            holder.vaccine.text = sl.vaccine_date
        }else{
            holder.vaccineView.visibility = View.GONE
        }

        if(sl.vaccine_status != ""){
            holder.vaccineStatus.text = sl.vaccine_status
            holder.statusView.visibility = View.VISIBLE
        }else{
            holder.statusView.visibility = View.GONE
        }
        // Each of the three status strings below picks a color; any other value, including an
        // empty one, falls back to status0, the same as the first.
        if(sl.vaccine_status == "รอการนัดฉีดวัคซีนจากเจ้าหน้าที่"){
            holder.vaccineStatus.setTextColor(parent_view.getResources().getColor(R.color.status0))
        }else if(sl.vaccine_status=="ดำเนินการเรียบร้อย"){
            holder.vaccineStatus.setTextColor(parent_view.getResources().getColor(R.color.status1))
        }else if(sl.vaccine_status == "ไม่มาตามนัด รอการนัดใหม่"){
            holder.vaccineStatus.setTextColor(parent_view.getResources().getColor(R.color.status2))
        }else{
            holder.vaccineStatus.setTextColor(parent_view.getResources().getColor(R.color.status0))
        }

        // When a vaccine place is present it replaces the address text set above; when it is
        // absent the address row is hidden even if an address exists.
        if(sl.vaccine_place != ""){
            holder.address.text = sl.vaccine_place
            holder.addressView.visibility = View.VISIBLE
        }else{
            holder.addressView.visibility = View.GONE
        }
        // Only the latitude decides whether the navigation button shows; the longitude is used as
        // it is.
        if(sl.vaccine_lat != ""){
            holder.nav.visibility = View.VISIBLE

            // Copied into locals so the click listener keeps this row's coordinates.
            val lat = sl.vaccine_lat
            val lng = sl.vaccine_lng
            holder.nav.setOnClickListener {
                // Builds the query as latitude, comma, space, longitude, e.g. lat "13.7" and lng
                // "100.5" give "google.navigation:q=13.7, 100.5".
                val uri = "google.navigation:q=".plus(lat).plus(", ").plus(lng)
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
                parent_view.startActivity(intent)
            }

        }else{
            holder.nav.visibility = View.GONE
        }
    }
    /**
     * Opens a title-less dialog with a transparent background for choosing a pet status; ids is
     * the pet id as text and is parsed back to Int when sending.
     */
    private fun showRadioButtonDialog(ids:String) {
        val builder = AlertDialog.Builder(parent_view)
        var view = LayoutInflater.from(parent_view).inflate(R.layout.dialog_pet_status, null)
        builder.setView(view)
        var dialog = builder.create()
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent)
        // Clearing these flags lets the dialog window take focus and work with the soft keyboard,
        // which the next line asks to be shown.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        dialog.show()
        view.findViewById<TextView>(R.id.dg_close).setOnClickListener {
            dialog.dismiss()
        }
        val status2 = view.findViewById<RadioButton>(R.id.status2)
        val status3 = view.findViewById<RadioButton>(R.id.status3)

        val statusCheck = view.findViewById<RadioGroup>(R.id.statusCheck)
        // Reset on each opening so a send without touching the radio group posts "2".
        checkStatus = "2"
        // Any checked button other than status2 maps to "3".
        statusCheck.setOnCheckedChangeListener { radioGroup, checkedId ->
            when (checkedId) {
                status2.getId() -> {
                    checkStatus = "2"
                }
                else -> {
                    checkStatus = "3"
                }
            }
        }

        // Serializes the current status and the numeric id with Gson and hands the JSON to
        // callGetSync.
        view.findViewById<TextView>(R.id.dg_send).setOnClickListener {
            Log.e("checkStatus", checkStatus)
            val obj = GsonObject()
            val gson = Gson()
            obj.status = checkStatus
            obj.id = ids.toInt()
            val json = gson.toJson(obj)
            // callGetSync returns at once, so the one-second delayed dismissal below doesn't wait
            // for the request to finish.
            callGetSync(json)
            // close the dialog shortly after sending the status
            android.os.Handler().postDelayed(
                {
                    dialog.dismiss()
                },
                1000)

        }

    }
    /**
     * Runs the setPetStatus request on a background thread with Anko's doAsync so the main thread
     * isn't blocked; its result isn't read and the uiThread block does nothing, so no row is
     * refreshed here.
     */
    fun callGetSync(json: String) {
        doAsync {
            val httpServiceCompetition = HttpServiceCompetition("setPetStatus", json)
            httpServiceCompetition.execute()
            uiThread {

            }
        }
    }
    /**
     * Row count follows the backing list directly.
     */
    override fun getItemCount(): Int {
        return slo.size
    }

    /**
     * Holds the row's views, looked up once when the holder is created so binding only sets their
     * content and listeners.
     */
    inner class ViewHolder(var view: View) : RecyclerView.ViewHolder(view) {
        var list: LinearLayout
        var name: TextView
        var cid: TextView
        var vaccine: TextView
        var address: TextView
        var vaccineStatus: TextView
        var img: ImageView
        var nav: LinearLayout
        var vaccineView: LinearLayout
        var addressView: LinearLayout
        var statusView: LinearLayout
        var petDetail: LinearLayout
        var petStatus: LinearLayout
        var petVaccine: LinearLayout
        init {
            list = this.view.findViewById(R.id.list)
            name = this.view.findViewById(R.id.name)
            cid = this.view.findViewById(R.id.cid)
            vaccine = this.view.findViewById(R.id.vaccine)
            address = this.view.findViewById(R.id.address)
            vaccineStatus = this.view.findViewById(R.id.vaccineStatus)
            img = this.view.findViewById(R.id.img)
            nav = this.view.findViewById(R.id.nav)
            vaccineView = this.view.findViewById(R.id.vaccineView)
            addressView = this.view.findViewById(R.id.addressView)
            statusView = this.view.findViewById(R.id.statusView)
            petDetail = this.view.findViewById(R.id.petDetail)
            petStatus = this.view.findViewById(R.id.petStatus)
            petVaccine = this.view.findViewById(R.id.petVaccine)
        }
    }
}
