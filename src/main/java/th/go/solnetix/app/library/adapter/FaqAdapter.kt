/*
 * Turns JSON strings into rows of a RecyclerView of FAQ entries, each with an HTML question and an
 * answer block that can be opened or closed. addDataArray parses each string into a ShowListObject
 * whose show_faq flag starts false, and appends it. Whether an answer is open is kept in each
 * item's show_faq flag, not in the views. A tap calls toggleAnswer, which clears every flag, sets
 * the tapped one if it was off, and refreshes the whole list. onBindViewHolder then redraws each
 * row's block and arrow from its flag through setShowFaq, so at most one answer is open at a time.
 */
package th.go.solnetix.app.library.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import org.sufficientlysecure.htmltextview.HtmlHttpImageGetter
import org.sufficientlysecure.htmltextview.HtmlTextView

import th.go.solnetix.app.R
import th.go.solnetix.app.library.Object.ShowListObject

class FaqAdapter(private val context: Context) :
    RecyclerView.Adapter<FaqAdapter.ViewHolder>() {
    private var gson: Gson? = null
    private var slo: MutableList<ShowListObject> = ArrayList()
    private lateinit var v: View
    private var json: String = ""

    fun addDataArray(al: ArrayList<String>) {
        for (item in al) {
            val sl = ShowListObject()
            // A string that is not a JSON object, or that lacks one of the four keys, throws here.
            // Items added before it stay in the list and have already been notified.
            val json = JsonParser().parse(item) as JsonObject
            sl.id = json.get("id").asInt
            sl.subject = json.get("subject").asString
            sl.description = json.get("description").asString
            sl.create_date = json.get("create_date").asString
            sl.show_faq = false
            slo.add(sl)
            // One insert notice goes out per item, at its new last index. With 3 items, adding 2
            // notifies positions 3 and then 4.
            notifyItemInserted(slo.size - 1)
        }
    }

    fun clearDataArray() {
        // The size is read before clear() because it is 0 afterwards. With 5 items, the range 0 to
        // 4 is removed.
        val size = slo.size
        slo.clear()
        notifyItemRangeRemoved(0, size)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): FaqAdapter.ViewHolder {
        v = LayoutInflater.from(viewGroup.context)
            .inflate(R.layout.list_faq, viewGroup, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: FaqAdapter.ViewHolder, position: Int) {
        val sl = slo.get(position)
        // The non-null assertions hold for items made by addDataArray, which always sets subject
        // and description. The image getter loads images named in the HTML into the same view.
        holder.question.setHtml(sl.subject!!, HtmlHttpImageGetter(holder.question as TextView))
        holder.description.setHtml(sl.description!!, HtmlHttpImageGetter(holder.description as TextView))
        holder.answer_block.visibility = View.GONE

        holder.toggleAnswer.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // sl is the same object as slo[position], so the flag passed is its value at the
                // time of the click, not at bind time.
                toggleAnswer(holder, position, sl.show_faq)
            }
        })

        holder.question.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                toggleAnswer(holder, position, sl.show_faq)
            }
        })

        // The final visibility and arrow come from the stored flag and override the hide on the
        // line above, so a recycled view shows its current item's state.
        setShowFaq(holder, position)
    }

    private fun toggleAnswer(holder: FaqAdapter.ViewHolder, position: Int, toggle: Boolean?) {
        val size = slo.size
        for (i in 0 until size) {
            holder.answer_block.visibility = View.GONE
            slo.get(i).show_faq = false
        }

        // Example: tapping an item whose flag was true leaves every flag false. Tapping one whose
        // flag was false leaves only that item true.
        if (!toggle!!) { // answer is off

            holder.answer_block.visibility = View.VISIBLE
            slo.get(position).show_faq = true
            holder.arrow.setImageDrawable(
                context.getResources().getDrawable(R.drawable.arrow_up)
            )
        } else { // answer is on

            holder.answer_block.visibility = View.GONE
            slo.get(position).show_faq = false
            holder.arrow.setImageDrawable(
                context.getResources().getDrawable(R.drawable.arrow_down)
            )
        }

        // Every row is rebound, so a row whose flag was just cleared collapses and its arrow turns
        // down in setShowFaq.
        notifyDataSetChanged()
    }

    private fun setShowFaq(holder: FaqAdapter.ViewHolder, position: Int) {
        if(slo.get(position).show_faq!!) { // open
            holder.answer_block.visibility = View.VISIBLE
            holder.arrow.setImageDrawable(context.resources.getDrawable(R.drawable.arrow_up))
        } else {
            holder.answer_block.visibility = View.GONE
            holder.arrow.setImageDrawable(context.resources.getDrawable(R.drawable.arrow_down))
        }
    }

    override fun getItemCount(): Int {
        return slo.size
    }

    inner class ViewHolder(var view: View) :
        RecyclerView.ViewHolder(view) {
        var list: LinearLayout
        var arrow: ImageView
        var answer_block: LinearLayout
        var toggleAnswer: LinearLayout
        var question: HtmlTextView
        var description: HtmlTextView

        init {
            list = view.findViewById(R.id.list)
            arrow = view.findViewById(R.id.arrow)
            answer_block = view.findViewById(R.id.answer_block)
            toggleAnswer = view.findViewById(R.id.toggleAnswer)
            question = view.findViewById(R.id.question)
            description = view.findViewById(R.id.desc)
        }
    }
}
