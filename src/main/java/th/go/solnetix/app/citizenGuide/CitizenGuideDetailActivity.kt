/*
 * Shows one guide or document fetched by id from the server function named in the extras.
 * setupDetail hides the content behind a progress bar and posts a GsonObject carrying only the id.
 * It then either passes the reply to updateDetail or shows not_found. updateDetail fills the
 * subject and the HTML body from the first row and lists every row that has a link as a tappable
 * file.
 */
package th.go.solnetix.app.citizenGuide

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import th.go.solnetix.app.R
import th.go.solnetix.app.library.Object.GsonObject
import th.go.solnetix.app.library.service.HttpService

/**
 * Detail of one citizen guide / document. Extras: "id" (Int), "title" (toolbar text) and
 * "fn_name" (the server function to read it with; "citizenGuideDetail" when not given).
 */
class CitizenGuideDetailActivity : AppCompatActivity() {

    /**
     * Stays 0 when the extra is missing, and the request is still sent with id 0.
     */
    private var id: Int = 0
    private var fn_name = "citizenGuideDetail"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_citizen_guide_detail)

        id = intent.getIntExtra("id", 0)
        // Only a present extra replaces the default; a missing one keeps "citizenGuideDetail".
        intent.getStringExtra("fn_name")?.let { fn_name = it }

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = intent.getStringExtra("title") ?: ""
        toolbar.setNavigationOnClickListener { finish() }

        setupDetail()
    }

    /**
     * The progress bar and the detail block are never visible together.
     */
    private fun showProgress(isShow: Boolean) {
        if (isShow) {
            findViewById<ProgressBar>(R.id.show_progress).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.show_detail).visibility = View.GONE
        } else {
            findViewById<ProgressBar>(R.id.show_progress).visibility = View.GONE
            findViewById<LinearLayout>(R.id.show_detail).visibility = View.VISIBLE
        }
    }

    private fun setupDetail() {
        showProgress(true)
        val gsobj = GsonObject()
        gsobj.id = id
        val services = HttpService(fn_name, Gson().toJson(gsobj))
        doAsync {
            val result = services.execute()
            uiThread {
                // On an empty reply or "[]", the progress bar goes away but show_detail stays
                // hidden, leaving only not_found on screen.
                if (result.isNotEmpty() && result != "[]") {
                    updateDetail(result)
                } else {
                    findViewById<ProgressBar>(R.id.show_progress).visibility = View.GONE
                    findViewById<TextView>(R.id.not_found).visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * The reply is one object (or an array whose first element is it) with "subject" and
     * "description" (HTML). A document's reply (documentFile) is its files, each with "subject" and
     * "link": they are listed, and a tap opens the link.
     */
    internal fun updateDetail(result: String) {
        val parsed = JsonParser().parse(result)
        // A reply that is an array becomes its list of objects; any other reply is cast to a
        // single object and wrapped in a one-element list.
        val rows = if (parsed.isJsonArray) parsed.asJsonArray.map { it.asJsonObject } else listOf(parsed as JsonObject)
        // Only the first row supplies the subject and description. Later rows contribute only to
        // the file list.
        val jo = rows[0]

        findViewById<TextView>(R.id.subj).text = jo.get("subject")?.asString ?: ""
        val description = jo.get("description")?.asString ?: ""
        // With a null base URL, the HTML is rendered as given, with no base for relative links.
        findViewById<WebView>(R.id.detail).loadDataWithBaseURL(null, description, "text/html", "utf-8", null)

        // Only rows with a non-empty link are listed. For example, three rows with two links give
        // two entries, and the tapped position indexes this filtered list, not rows.
        val files = rows.filter { !it.get("link")?.asString.isNullOrEmpty() }
        val listView = findViewById<ListView>(R.id.list_file)
        listView.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, files.map { it.get("subject").asString })
        listView.setOnItemClickListener { _, _, position, _ ->
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(files[position].get("link").asString)))
        }

        showProgress(false)
    }
}
