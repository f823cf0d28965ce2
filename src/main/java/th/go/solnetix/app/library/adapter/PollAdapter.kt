/*
 * A RecyclerView adapter that lists one poll's options and sends a vote when one is tapped. Calls
 * must come in this order: setActivity, then addDataArray (which also sets cid and uploadKey), and
 * setCateName before any tap. sendVote builds the request on the tap, posts it on a background
 * thread, and then records the vote and notifies the listener on the UI thread.
 */
package th.go.solnetix.app.library.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.pixplicity.easyprefs.library.Prefs

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import th.go.solnetix.app.library.Object.GsonObject
import th.go.solnetix.app.library.Object.ShowListObject
import th.go.solnetix.app.library.service.HttpService
import th.go.solnetix.app.library.utils.User
import th.go.solnetix.app.R

/**
 * The options of one poll. Tapping an option sends the vote ("pollAdd": poll cid, uploadKey, option
 * id, poll subject, uid), remembers it in Prefs under "vote_" + uploadKey (what PollActivity checks
 * before showing a poll again) and reports "voted" to the listener. Created without arguments;
 * setActivity supplies the activity before the list is shown.
 */
class PollAdapter : RecyclerView.Adapter<PollAdapter.ViewHolder>() {

    interface OnItemClickedListener {
        fun onItemClicked(boo: String)
    }

    /**
     * lateinit, so a tap before setActivity throws when User is built from it.
     */
    private lateinit var parent_view: FragmentActivity
    private lateinit var v: View
    private var slo: MutableList<ShowListObject> = ArrayList()
    private var listener: OnItemClickedListener? = null
    /**
     * Sent as the subject of the vote, not shown in the list.
     */
    private var cate_name = ""
    private var cid = ""
    private var uploadKey = ""

    fun setActivity(activity: FragmentActivity) {
        this.parent_view = activity
    }

    fun setCateName(name: String) {
        this.cate_name = name
    }

    fun setOnItemClickedListener(listener: OnItemClickedListener) {
        this.listener = listener
    }

    /**
     * Each string must be a JSON object with id and subject, one per option. cid and uploadKey are
     * those of the poll the options belong to; they go out with the vote.
     */
    fun addDataArray(al: ArrayList<String>, cid: String, uploadKey: String) {
        // cid and uploadKey are replaced on every call, so all options in the list vote under the
        // poll given last.
        this.cid = cid
        this.uploadKey = uploadKey
        for (s in al) {
            val jo = JsonParser().parse(s) as JsonObject
            val sl = ShowListObject()
            sl.id = jo.get("id").asInt
            sl.subject = jo.get("subject").asString
            slo.add(sl)
            notifyItemInserted(slo.size - 1)
        }
    }

    fun clearDataArray() {
        val size = slo.size
        slo.clear()
        notifyItemRangeRemoved(0, size)
    }

    override fun getItemCount(): Int = slo.size

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): ViewHolder {
        v = LayoutInflater.from(viewGroup.context).inflate(R.layout.list_poll, viewGroup, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val sl = slo[position]
        holder.subject.text = sl.subject
        holder.list.setOnClickListener {
            sendVote(sl)
        }
    }

    /**
     * The option's own id goes in id, and the poll's subject from setCateName goes in subject.
     */
    private fun sendVote(sl: ShowListObject) {
        val gsobj = GsonObject()
        gsobj.cid = cid
        gsobj.uploadKey = uploadKey
        gsobj.id = sl.id
        gsobj.subject = cate_name
        val user = User(parent_view)
        // uid is set only for a logged-in user; otherwise it keeps whatever value GsonObject gives
        // it by default.
        if (user.logInState) {
            gsobj.uid = user.userId
        }
        val json = Gson().toJson(gsobj)
        // Copied at tap time, so the Prefs key belongs to the poll that was on screen even if
        // addDataArray runs again before the request finishes.
        val votedKey = uploadKey

        doAsync {
            // Runs on the background thread and blocks until it returns. Its result is not read,
            // so the steps below run whatever the response was.
            HttpService("pollAdd", json).execute()
            uiThread {
                // For example, uploadKey "abc" and option id 7 store "7" under "vote_abc".
                Prefs.putString("vote_" + votedKey, sl.id.toString())
                // The listener can be null, in which case only the Prefs entry records the vote.
                listener?.onItemClicked("voted")
            }
        }
    }

    inner class ViewHolder(var view: View) : RecyclerView.ViewHolder(view) {
        var list: LinearLayout = view.findViewById(R.id.list)
        var subject: TextView = view.findViewById(R.id.subject)
    }
}
