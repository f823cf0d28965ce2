/*
 * Shows the bookmarked items of every list screen in one list. onCreate sets up the toolbar and
 * the RecyclerView adapter, then checks the connection before calling callGetSync. callGetSync
 * collects the bookmark sets through bookmarks() and sends them as one HttpService request on a
 * background thread. The reply goes to the adapter on the UI thread. No connection, no bookmarks
 * and an empty reply all end in show_status, which swaps the spinner for a message.
 */
package th.go.solnetix.app.fav

import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.pixplicity.easyprefs.library.Prefs

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import th.go.solnetix.app.R
import th.go.solnetix.app.library.Object.GsonObject
import th.go.solnetix.app.library.adapter.ShowlistFavorite
import th.go.solnetix.app.library.module.CustomNavigationBottom
import th.go.solnetix.app.library.service.ConnectionServices
import th.go.solnetix.app.library.service.HttpService
import th.go.solnetix.app.library.service.JSArrayObject
import th.go.solnetix.app.library.utils.User

/**
 * Bookmarked items. The list screens keep the bookmarked ids in Prefs under "bookmark_" + fn_name;
 * favoriteList gets them all as allId, a JSON object of fn_name to ids, and returns the rows.
 */
class FavoriteActivity : AppCompatActivity() {
    /**
     * Service function name passed to HttpService; it selects the server call that turns the
     * collected ids into rows.
     */
    private val functionName = "favoriteList"
    private val iService = ConnectionServices()
    /**
     * Assigned in onCreate before callGetSync can run, because the background callback writes into
     * it; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var wa: ShowlistFavorite

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_favorite)
        // User sets up Prefs.
        User(this)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        wa = ShowlistFavorite(this)
        val rv = findViewById<RecyclerView>(R.id.recyclerview)
        rv.layoutManager = LinearLayoutManager(this)
        rv.adapter = wa

        // Without a connection no request is made, and the spinner is replaced by the no-internet
        // text.
        if (!iService.isInternetConnected(this)) {
            show_status(resources.getString(R.string.no_internet))
        } else {
            callGetSync()
        }
    }

    /**
     * Finishing returns to whichever screen opened this one, rather than to a fixed parent.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    /**
     * Forwards the id of the tapped view to CustomNavigationBottom, which acts on it.
     */
    fun customClickBottom(v: View) {
        CustomNavigationBottom(this, v.id)
    }

    /**
     * Ends the loading state in one step: the spinner is hidden and the status panel with the
     * given text is shown.
     */
    private fun show_status(text: String) {
        findViewById<View>(R.id.progressBar).visibility = View.GONE
        findViewById<View>(R.id.show_status).visibility = View.VISIBLE
        findViewById<TextView>(R.id.text_status).text = text
    }

    /**
     * Scans every key in the preferences. For example, "bookmark_news" holding {"3","7"} becomes
     * the entry "news" → ["3","7"]. Keys whose set is empty are left out, so the server is never
     * asked about them.
     */
    private fun bookmarks(): Map<String, List<String>> {
        val all = HashMap<String, List<String>>()
        for (key in Prefs.getPreferences().all.keys) {
            if (key.startsWith("bookmark_")) {
                // Read with an empty default, so a key that yields no set gives an empty list and
                // is then skipped.
                val ids = Prefs.getOrderedStringSet(key, HashSet()).toList()
                if (ids.isNotEmpty()) {
                    all[key.removePrefix("bookmark_")] = ids
                }
            }
        }
        return all
    }

    private fun callGetSync() {
        val all = bookmarks()
        // With nothing bookmarked no request is sent, and a fixed Thai message is shown instead.
        if (all.isEmpty()) {
            show_status("ยังไม่มีรายการโปรด")
            return
        }
        val gson = Gson()
        val gsobj = GsonObject()
        // allId is already a JSON string, for example {"news":["3","7"]}. Serialising gsobj again
        // puts it in the body as a string value, not as a nested object.
        gsobj.allId = gson.toJson(all)
        val service = HttpService(functionName, gson.toJson(gsobj))
        // service.execute blocks, so it runs off the main thread; views are touched only inside
        // uiThread.
        doAsync {
            val result = service.execute()
            uiThread {
                // An empty reply and "[]" both count as no data; any other reply is parsed by
                // JSArrayObject and handed to the adapter.
                if (result.length > 0 && result != "[]") {
                    findViewById<View>(R.id.progressBar).visibility = View.GONE
                    wa.updateDataArray(JSArrayObject(result).jsObject)
                } else {
                    show_status(resources.getString(R.string.nodata))
                }
            }
        }
    }
}
