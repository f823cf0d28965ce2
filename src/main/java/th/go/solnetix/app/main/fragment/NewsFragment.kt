/*
 * Loads a page of items from a remote service and lists them in a RecyclerView. onCreateView
 * inflates the layout, configures the Prefs library for the host activity, then calls init. init
 * serializes a paging request (start 0, rows 10) with Gson, attaches a GalleryFragmentAdapter and
 * starts callGetSync. That call runs the HttpService request off the main thread, then on the UI
 * thread either feeds the response to the adapter or hides the list and shows the status text.
 */
package th.go.solnetix.app.main.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.pixplicity.easyprefs.library.Prefs

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import th.go.solnetix.app.R
import th.go.solnetix.app.library.Object.GsonObject
import th.go.solnetix.app.library.adapter.GalleryFragmentAdapter
import th.go.solnetix.app.library.service.HttpService
import th.go.solnetix.app.library.service.JSArrayObject

class NewsFragment : Fragment() {

    private lateinit var v: View
    private lateinit var nfa: GalleryFragmentAdapter
    protected var maxRows: Int = 10
    private var gsobj = GsonObject()
    private var gson = Gson()
    private var json = ""
    private var startPage: Int = 0
    private var fn_name = "newsList?cmd=network_news"
    private var fn_detail_name = "newsDetail"

    private var isLoadMore: Boolean = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        v = inflater.inflate(R.layout.tab_fragment_news, container, false)
        // activity!! throws if the fragment has no host activity when its view is created.
        Prefs.Builder().setContext(activity)
            .setMode(Context.MODE_PRIVATE)
            .setPrefsName(activity!!.getPackageName())
            .setUseDefaultSharedPreference(true)
            .build()
        init()
        return v
    }

    private fun init() {
        startPage = 0
        gsobj.start = startPage
        gsobj.rows = maxRows
        // The request body is built once here, e.g. start 0 and rows 10, so every call sends the
        // first page unless json is rebuilt.
        json = gson.toJson(gsobj)

        nfa = GalleryFragmentAdapter(v.context, fn_detail_name)
        val llm = LinearLayoutManager(v.context)
        v.findViewById<RecyclerView>(R.id.recyclerview).layoutManager = llm
        v.findViewById<RecyclerView>(R.id.recyclerview).adapter = nfa
        // The request starts only after the adapter is attached, so the result has somewhere to
        // go.
        callGetSync()
    }

    private fun callGetSync() {

        isLoadMore = true
        val service = HttpService(fn_name, json)

        doAsync {
            val response = service.execute()

            // The views are touched only inside uiThread, because Android views must be changed on
            // the main thread.
            uiThread {
                // An empty body and an empty JSON array "[]" both count as no data.
                if (response.length > 0 && response != "[]") {
                    updateView(response)
                } else {
                    // This uses the fragment's current view, which must still exist when the
                    // response arrives, since view!! throws otherwise.
                    view!!.findViewById<RecyclerView>(R.id.recyclerview).visibility = View.GONE
                    view!!.findViewById<TextView>(R.id.status).visibility = View.VISIBLE
                }
            }
        }
    }
    internal fun updateView(result: String) {
        // The raw response is wrapped in JSArrayObject, and its jsObject is passed to the adapter.
        nfa.addDataArray(JSArrayObject(result).jsObject)
    }

}
