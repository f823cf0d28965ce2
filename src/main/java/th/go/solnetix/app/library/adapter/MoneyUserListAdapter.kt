/*
 * Lists people with a masked ID card number and a balance, and opens a detail dialog for the
 * tapped person. addDataArray turns JSON strings into ShowListObject items in slo, and both
 * getItemCount and onBindViewHolder read from that list. A tap passes the stored fields to
 * showDialog, including the unmasked ID card number and fields that the row does not show.
 * showDialog then builds DialogMoneyDetail and shows it through the host activity's support
 * fragment manager.
 */
package th.go.solnetix.app.library.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import th.go.solnetix.app.R
import th.go.solnetix.app.library.Object.ShowListObject
import th.go.solnetix.app.moneycheck.DialogMoneyDetail

class MoneyUserListAdapter (private val parent_view: FragmentActivity) : RecyclerView.Adapter<MoneyUserListAdapter.ViewHolder>() {
    private var v: View? = null
    private var slo: MutableList<ShowListObject> = ArrayList()
    private var gson: Gson? = null

    private var json: String = ""

    /**
     * Each string must be a JSON object with every key read below. The name comes from fname, and
     * the money text comes from balance, kept as a string rather than a number. Each item gets its
     * own insert notice at its new last index.
     */
    fun addDataArray(al: java.util.ArrayList<String>) {
        for (i in 0 until al.size) {
            val item = al[i]
            val parser = JsonParser()
            val dataObject = parser.parse(item) as JsonObject

            val sl = ShowListObject()

            sl.id = dataObject.get("id").asInt
            sl.name = dataObject.get("fname").asString
            sl.idcard = dataObject.get("idcard").asString

            sl.money = dataObject.get("balance").asString

            sl.address = dataObject.get("address").asString
            sl.age = dataObject.get("age").asString
            sl.moo = dataObject.get("moo").asString
            sl.note = dataObject.get("note").asString

            slo.add(sl)
            notifyItemInserted(slo.size - 1)
        }
    }

    fun clearDataArray() {
        val size = slo.size
        slo.clear()
        notifyItemRangeRemoved(0, size)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        v = inflater.inflate(R.layout.list_user_money, parent, false)
        return ViewHolder(v!!)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val sl = slo[position]


        holder.nameText.text = sl.name
        // idcard is always set from asString in addDataArray, which meets the non-null assertion
        // here.
        holder.idText.text = replaceLastThree(sl.idcard!!)
        holder.moneyText.text = sl.money

        holder.list.setOnClickListener {
            showDialog(sl.name,sl.idcard,sl.money,sl.address,sl.age,sl.moo,sl.note)
        }
    }

    // Masks the last three characters of the ID card number
    private fun replaceLastThree(s: String): String {
        // Example: "1234567890123" becomes "1234567890xxx", while a two-character string such as
        // "12" is returned unchanged.
        return if (s.length >= 3) {
            s.substring(0, s.length - 3) + "xxx"
        } else {
            s
        }
    }

    private fun showDialog(
        name: String?,
        idcard: String?,
        money: String?,
        address: String?,
        age: String?,
        moo: String?,
        note: String?,
    ) {

        // The cast requires the host given to the constructor to be an AppCompatActivity.
        val fragmentManager: FragmentManager = (parent_view as AppCompatActivity).supportFragmentManager

        // toString on a null argument gives the text "null", so an absent value reaches the dialog
        // as that word.
        val dialogFragment = DialogMoneyDetail(
            name.toString(),
            idcard.toString(),
            money.toString(),
            address.toString(),
            age.toString(),
            moo.toString(),
            note.toString())

        dialogFragment.setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Holo_Dialog_NoActionBar)
        // Each setStyle call replaces both the style and the theme, so the no-title style and
        // light min-width theme from this second call are the ones applied.
        dialogFragment.setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog_NoActionBar_MinWidth)
        dialogFragment.show(fragmentManager, "")


    }

    override fun getItemCount(): Int {
        return slo.size
    }

    inner class ViewHolder(var view: View) : RecyclerView.ViewHolder(view) {
        var list = view.findViewById(R.id.list) as LinearLayout
        var nameText = view.findViewById(R.id.nameText) as TextView
        var idText = view.findViewById(R.id.idText) as TextView
        var moneyText = view.findViewById(R.id.moneyText) as TextView

    }
}
