/*
 * Shows a satisfaction-poll screen: it fetches a list of polls from the server, offers them in a
 * dropdown, and shows the chosen poll's options or opens its web page. A connection check gates
 * everything, and init starts the background fetch, whose reply fills several parallel lists that
 * the spinner's selection listener reads by position. An in-app poll is passed as JSON options to
 * PollAdapter unless a stored preference says it was already answered. Four status panels are
 * switched so that at most one is visible at a time.
 */
package th.go.solnetix.app.poll

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.android.material.navigation.NavigationView
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.pixplicity.easyprefs.library.Prefs

import kotlinx.android.synthetic.main.activity_poll.*

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.json.JSONException

import th.go.solnetix.app.R
import th.go.solnetix.app.library.Object.GsonObject
import th.go.solnetix.app.library.adapter.PollAdapter
import th.go.solnetix.app.library.module.CustomNavigation
import th.go.solnetix.app.library.module.CustomNavigationBottom
import th.go.solnetix.app.library.service.ConnectionServices
import th.go.solnetix.app.library.service.HttpService
import th.go.solnetix.app.library.service.JSArrayObject
import th.go.solnetix.app.library.utils.User

class PollActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {

    /**
     * Tag used for debug logging in this activity.
     */
    protected var LOG = PollActivity::class.java.simpleName


    private val functionName = "pollList"
    private val functionNameCate = "categoryList"
    private var pastVisiblesItems: Int = 0
    private var visibleItemCount: Int = 0
    private var totalItemCount: Int = 0
    private var gsobj = GsonObject()
    private var gson = Gson()
    private var json = ""
    private var isLoadMore = false
    private var start = 0
    private var maxRows: Int = 15
    /**
     * Assigned only in setup_recycler, which runs after the first poll list reply; it must not be
     * read earlier.
     */
    private lateinit var lm: LinearLayoutManager
    private val iService = ConnectionServices()
    /**
     * Adapter for the vote list; it receives this activity in onCreate and a click listener in
     * setup_recycler.
     */
    private var sl = PollAdapter()
    private var alistCate = arrayListOf<String>()
    private var alist: ArrayList<String>? = null
    private var catelist = arrayListOf<String>()
    /**
     * catelist, cateid, url, uploadKeylist and optionlist are parallel: index i in each describes
     * the same spinner entry, so they must always be filled together.
     */
    private var cateid = arrayListOf<String>()
    private var url = arrayListOf<String>()
    private var uploadKeylist = arrayListOf<String>()
    private var optionlist = arrayListOf<String>()
    /**
     * Id of the poll to preselect and, once chosen, the id passed to the adapter with its options.
     */
    private var cid_choose = "13"
    /**
     * Key of the selected poll, used to build the "vote_" preference key checked by not_vote.
     */
    private var uploadKey = ""
    private var cmd = ""
    private var user: User? = null
    private var wa: PollAdapter? = null
    private var header: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_poll)

        // The navigation drawer cannot be swiped open on this screen.
        drawer_layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        // With no "cid" extra this is set to an empty string here, and init later replaces it with
        // "13".
        cid_choose = if(intent.hasExtra("cid")){ intent!!.extras!!.getString("cid") }else{""}

        sl.setActivity(this)

        Prefs.Builder()
                .setContext(this)
                .setMode(Context.MODE_PRIVATE)
                .setPrefsName(packageName)
                .setUseDefaultSharedPreference(true)
                .build()

        // Retry re-runs the connection check, which either shows the offline panel again or loads
        // the polls.
        retry.setOnClickListener(object:View.OnClickListener{
            override fun onClick(view: View) {
                checkInternet()
            }
        })

        checkInternetAlert()

    }


    private fun checkInternetAlert() {
        if (iService != null && !iService!!.isInternetConnected(this)) {
            val noWifi = resources.getString(R.string.no_internet)

            show_status(true, noWifi)
        } else {
            init()
        }
    }

    /**
     * Unlike checkInternetAlert, it is only wired to the retry button; an offline result simply
     * falls back to checkInternetAlert.
     */
    private fun checkInternet() {
        if (iService != null && !iService!!.isInternetConnected(this)) {

            checkInternetAlert()
        } else {
            init()
        }
    }


    /**
     * Shows either the status panel with a message or the vote list, never both; the retry button
     * appears only when the message equals the no-internet text.
     */
    private fun show_status(is_show: Boolean, str: String = "") {

        if (is_show) {
            recyclerview_vote.setVisibility(View.GONE)
            show_status.setVisibility(View.VISIBLE)
            text_status.text = str
        } else {
            recyclerview_vote.setVisibility(View.VISIBLE)
            show_status.setVisibility(View.GONE)
        }

        if (str == resources.getString(R.string.no_internet)) {
            retry.setVisibility(View.VISIBLE)
        } else {
            retry.setVisibility(View.GONE)
        }

    }

    private fun init() {

        show_status(false)

        // Without a "cid" extra the poll 13 is preselected.
        if (!intent.hasExtra("cid")) cid_choose = "13"
        callGetSyncCate()
    }


    /**
     * Runs the network request off the main thread and applies its reply on the UI thread. The
     * progress bar is hidden only for a non-empty reply, so an empty reply leaves it showing.
     */
    private fun callGetSyncCate() {
        isLoadMore = true
        toggleProcessing("show")

        doAsync {
            val result = runLongTaskCate()

            uiThread {
                if (result.length > 0) {
                    toggleProcessing("hide")
                }
                updateCate(result)

            }
        }
    }

    /**
     * Serializes the request object with the current cmd as JSON and sends it under the "pollList"
     * function name, returning the raw reply text.
     */
    internal fun runLongTaskCate(): String {
        gsobj.cmd = cmd
        json = gson.toJson(gsobj)
        return HttpService(functionName, json).execute()
    }

    /**
     * Rebuilds all parallel lists from the reply, so entries from a previous load never mix with
     * new ones.
     */
    internal fun updateCate(result: String) {

        catelist = arrayListOf<String>()
        cateid = arrayListOf<String>()
        url = arrayListOf<String>()
        uploadKeylist = arrayListOf<String>()
        optionlist = arrayListOf<String>()

        // First entry is the "please choose" placeholder
        catelist.add(resources.getString(R.string.pls_choose))
        cateid.add("")
        url.add("")
        uploadKeylist.add("")
        optionlist.add("")



        alistCate = JSArrayObject(result).jsObject
        if (alistCate.size > 0) {
            spinner_block.visibility = View.INVISIBLE
            for (i in 0..alistCate.size - 1) {

                // Every item must carry "subject", "id", "url", "uploadKey" and "option", or the
                // lookups below fail.
                val jobj = JsonParser().parse(alistCate[i]) as JsonObject

                catelist.add(jobj.get("subject").asString)
                cateid.add(jobj.get("id").asString)
                url.add(jobj.get("url").asString)
                uploadKeylist.add(jobj.get("uploadKey").asString)

                Log.d(LOG, jobj.get("option").toString())
                // toString keeps the option array as JSON text, which reSendJson parses again with
                // JSArrayObject.
                optionlist.add(jobj.get("option").toString())

            }

            // Example: a reply with poll A (empty url) and poll B (with url) gives catelist
            // [choose, A, B] and url ["", "", B's url]. Picking position 2 opens B's page, and
            // picking position 1 loads A's options.
            val adapter = ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, catelist)
            spinner.setAdapter(adapter)
            spinner.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
                public override fun onItemSelected(parent: AdapterView<*>, view: View?, positions: Int, id: Long) {
                    if (cateid[positions] != "") {
                        Log.e("position", positions.toString() + "")
                        cid_choose = cateid[positions]
                        uploadKey = uploadKeylist[positions]

                        // The adapter is told the chosen poll's subject before its options are
                        // loaded or its page is opened.
                        sl!!.setCateName(catelist[positions])

                        // Polls without an external URL are shown in the app
                        if (url[positions] == ""){
                            reSendJson(positions)
                        }else{
                            gotoPollUrl(url[positions])

                        }

                    } else {
                        isVotedOrNotFound("pls_choose")

                    }
                }

                public override fun onNothingSelected(parent: AdapterView<*>) {
                }

            })
        }
        // cid_choose holds the "cid" extra read in onCreate, or "13" that init set without one.
        spinner.setSelection(cateid.indexOf(cid_choose))

        // Runs on every reply, replacing the layout manager and resetting the panels to "please
        // choose".
        setup_recycler()

    }

    private fun setup_recycler() {
        lm = LinearLayoutManager(this)


        recyclerview_vote.setLayoutManager(lm)
        recyclerview_vote.setHasFixedSize(true)
        recyclerview_vote.setAdapter(sl)

        // The adapter reports "voted" after a vote; any other value is ignored.
        sl.setOnItemClickedListener(object :PollAdapter.OnItemClickedListener{
            override fun onItemClicked(boo: String) {
                if(boo == "voted") {
                    showThxForVote()
                }
            }
        })

        isVotedOrNotFound("pls_choose")

    }


    /**
     * Thank-you toast, then the already-voted panel replaces the options.
     */
    private fun showThxForVote(){
        Toast.makeText(this, "ขอบคุณสำหรับการประเมินความพึงพอใจ" , Toast.LENGTH_SHORT).show()
        isVotedOrNotFound("already_vote")
    }

    /**
     * Exactly one of the four panels is left visible; any unknown state string is treated like
     * "not_found".
     */
    private fun isVotedOrNotFound(str:String) {
        when (str) {
            "show_vote" -> {
                pls_choose.visibility = View.GONE

                show_vote.visibility = View.VISIBLE
                not_found.visibility = View.GONE
                already_vote.visibility = View.GONE
            }
            "already_vote" -> {
                pls_choose.visibility = View.GONE
                show_vote.visibility  = View.GONE
                not_found.visibility  = View.GONE
                already_vote.visibility = View.VISIBLE
            }
            "not_found" -> {
                pls_choose.visibility = View.GONE
                show_vote.visibility  = View.GONE
                not_found.visibility  = View.VISIBLE
                already_vote.visibility = View.GONE
            }
            "pls_choose" -> {
                pls_choose.visibility = View.VISIBLE
                show_vote.visibility  = View.GONE
                not_found.visibility  = View.GONE
                already_vote.visibility = View.GONE
            }
            else -> {
                pls_choose.visibility = View.GONE
                show_vote.visibility  = View.GONE
                not_found.visibility  = View.VISIBLE
                already_vote.visibility = View.GONE
            }
        }
    }

    /**
     * A poll counts as not yet voted when no non-empty preference is stored under "vote_" plus its
     * upload key.
     */
    private fun not_vote(): Boolean {
        if (Prefs.getString("vote_" + uploadKey, "") == "") {
            return true
        }else{
            return false
        }

    }

    /**
     * Turns the stored option JSON for a spinner position into a list. A parse failure is only
     * printed, leaving the list and panels as they were.
     */
    private fun reSendJson(pos:Int) {

        toggleProcessing("show")

        toggleProcessing("hide")

        try {

            Log.d("poll", "optionlist: "+optionlist[pos])

            val jObj = JSArrayObject(optionlist[pos])

            alist = jObj.jsObject


            updateList(alist!!)

        } catch (e: JSONException) {
            e.printStackTrace()
        }

    }

    /**
     * Hands the URL to whatever app handles ACTION_VIEW, then marks the poll as answered on this
     * screen with the thank-you text.
     */
    private fun gotoPollUrl(url:String) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(url)
        startActivity(intent)

        already_vote_text.text ="ขอบคุณสำหรับการประเมินความพึงพอใจ"

        pls_choose.visibility = View.GONE

        show_vote.visibility  = View.GONE
        not_found.visibility  = View.GONE
        already_vote.visibility = View.VISIBLE
    }

    /**
     * Only "show" makes the bar visible; every other value hides it.
     */
    internal fun toggleProcessing(step: String) {
        if (step == "show") {
            if (progressBar != null) {
                progressBar!!.visibility = View.VISIBLE
            }
        } else {
            if (progressBar != null) {
                progressBar!!.visibility = View.GONE
            }
        }
    }

    /**
     * A non-empty list that has not been voted on replaces the adapter's data with the chosen cid
     * and upload key. A voted poll shows the already-voted panel, and an empty list clears the
     * adapter and shows not-found.
     */
    private fun updateList(array: ArrayList<String>) {
        Log.d(LOG, "size : " + array.size)

        if (array.size > 0) {
            Log.e("fasdfas", not_vote().toString() + "")
            if (not_vote()) {

                isVotedOrNotFound("show_vote")
                sl.clearDataArray()
                sl!!.addDataArray(array, cid_choose, uploadKey)
                Log.e("show_vote wit", show_vote.visibility.toString() + "")
            } else {
                isVotedOrNotFound("already_vote")

            }


        } else {
            sl!!.clearDataArray()
            isVotedOrNotFound("not_found")
        }

    }


    /**
     * Back first closes an open drawer, and only then leaves the activity.
     */
    override fun onBackPressed() {
        if (drawer_layout.isDrawerOpen(GravityCompat.START)) {
            drawer_layout.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    /**
     * The class name here is never "MainActivity", so this screen is finished after navigation
     * starts.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {

        CustomNavigation(this, item.itemId)
        if (javaClass.simpleName != "MainActivity") {
            finish()
        }

        drawer_layout.closeDrawer(GravityCompat.START)
        return true
    }


    /**
     * Passes the id of the tapped bottom-bar view to CustomNavigationBottom.
     */
    fun customClickBottom(v: View) {
        CustomNavigationBottom(this, v.id)
    }


}
