/*
 * Fetches the file list for one id through the function named in the intent. It shows the subjects
 * in a ListView, and tapping a row opens the matching link. The adapter is bound once in onCreate
 * to the subjects list itself; updateList later fills subjects and links side by side and tells
 * the adapter to redraw.
 */
package th.go.solnetix.app.main

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.google.gson.Gson

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.json.JSONObject

import th.go.solnetix.app.R
import th.go.solnetix.app.library.Object.GsonObject
import th.go.solnetix.app.library.service.ConnectionServices
import th.go.solnetix.app.library.service.HttpService
import th.go.solnetix.app.library.service.JSArrayObject

/**
 * Lists the files of one document: the function named by the extra "fn_name" is called with the
 * extra "id" and returns rows with subject and link. Tapping a row opens its link.
 */
class FileDetailActivity : AppCompatActivity() {
    private val iService = ConnectionServices()
    private var id = 0
    private var fn_name = ""
    /**
     * subjects and links are parallel: row i shows subjects[i] and opens links[i], so the two
     * lists must always grow together.
     */
    private val subjects = ArrayList<String>()
    private val links = ArrayList<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_file_detail)

        id = intent.getIntExtra("id", 0)
        fn_name = intent.getStringExtra("fn_name") ?: ""

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = intent.getStringExtra("title") ?: ""
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val listView = findViewById<ListView>(R.id.list_file)
        // The adapter wraps this subjects list rather than a copy, so rows added to it appear
        // after notifyDataSetChanged.
        listView.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, subjects)
        listView.setOnItemClickListener { _, _, position, _ ->
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(links[position])))
        }

        // No request is made without a connected network; the status message replaces the spinner.
        if (!iService.isInternetConnected(this)) {
            show_status(resources.getString(R.string.no_internet))
        } else {
            callGetSync()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    private fun show_status(text: String) {
        findViewById<View>(R.id.progressBar).visibility = View.GONE
        findViewById<View>(R.id.show_status).visibility = View.VISIBLE
        findViewById<TextView>(R.id.text_status).text = text
    }

    private fun callGetSync() {
        val gsobj = GsonObject()
        gsobj.id = id
        val service = HttpService(fn_name, Gson().toJson(gsobj))
        doAsync {
            val result = service.execute()
            uiThread {
                // A failed call ("") or an empty array ("[]") shows nodata instead of a list.
                if (result.length > 0 && result != "[]") {
                    updateList(result)
                } else {
                    show_status(resources.getString(R.string.nodata))
                }
            }
        }
    }

    private fun updateList(result: String) {
        findViewById<View>(R.id.progressBar).visibility = View.GONE
        // For example, [{"subject":"A","link":"u1"},{"subject":"B","link":"u2"}] adds rows A and
        // B, and tapping B opens u2. A missing key adds "", which keeps both lists the same
        // length.
        for (item in JSArrayObject(result).jsObject) {
            val jo = JSONObject(item)
            subjects.add(jo.optString("subject"))
            links.add(jo.optString("link"))
        }
        (findViewById<ListView>(R.id.list_file).adapter as ArrayAdapter<*>).notifyDataSetChanged()
    }
}
