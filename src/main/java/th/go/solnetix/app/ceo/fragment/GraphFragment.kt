/*
 * Shows three tabs of server-rendered pages inside WebViews, each filtered by dropdown choices
 * loaded from a category-list service. Selecting a tab makes its layout visible and refetches that
 * tab's dropdown lists in the background. Each reply arrives on the UI thread, refills a Spinner
 * and records the chosen value in a field. Tab 1 loads its page at once, while tabs 2 and 3 load
 * only when their search button is pressed and all four month and year choices are non-empty. A
 * shared non-cancelable progress dialog stays up until the page finishes loading.
 */
package th.go.solnetix.app.ceo.fragment

import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.pixplicity.easyprefs.library.Prefs

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import th.go.solnetix.app.R
import th.go.solnetix.app.ceo.GraphDetailActivity
import th.go.solnetix.app.library.Object.GsonObject
import th.go.solnetix.app.library.adapter.GalleryFragmentAdapter
import th.go.solnetix.app.library.service.BaseURL
import th.go.solnetix.app.library.service.ConnectionServices
import th.go.solnetix.app.library.service.HttpService
import th.go.solnetix.app.library.service.JSArrayObject

class GraphFragment : Fragment(){

    private var startPage = 0
    protected var maxRows = 10

    private var pastVisiblesItems: Int = 0
    private var visibleItemCount: Int = 0
    private var totalItemCount: Int = 0
    private var isLoadMore: Boolean = false

    private lateinit var loadingDialog: ProgressDialog
    private lateinit var v: View
    private lateinit var tfa: GalleryFragmentAdapter

    private var gsobj = GsonObject()
    private var gson = Gson()
    private var json: String = ""
    private var fn_name: String = "newsList?cmd=news_deposit"
    private var fn_detail_name: String = "newsDetail"
    private var alistCate = ArrayList<String>()
    private var catelist = ArrayList<String>()
    /**
     * Value sent as type_id for tab 1. It is read from cateid at the Spinner position, so it is ""
     * whenever the prompt entry at position 0 is selected.
     */
    private var cid_choose: String = ""
    private var cid_choose2: String = ""
    /**
     * cateid and cateid2 run parallel to the Spinner entries: index 0 is "" for the prompt, and
     * index i+1 is the id of the i-th item from the reply.
     */
    private var cateid = ArrayList<String>()
    private var cateid2 = ArrayList<String>()

    /**
     * Tab 2 range start (month id and year text), with the range end in the _2 fields. The search
     * button refuses to load while any of the four is "".
     */
    private var cidMonthTab2: String = ""
    private var cidYearTab2: String = ""
    private var cateMonthTab2 = ArrayList<String>()
    private var cateYearTab2 = ArrayList<String>()
    private var cidMonthTab2_2: String = ""
    private var cidYearTab2_2: String = ""
    private var cateMonthTab2_2 = ArrayList<String>()
    private var cateYearTab2_2 = ArrayList<String>()

    /**
     * Same four-part start and end range for tab 3, filled by spinners 8 to 11.
     */
    private var cidMonthTab3: String = ""
    private var cidYearTab3: String = ""
    private var cateMonthTab3 = ArrayList<String>()
    private var cateYearTab3 = ArrayList<String>()
    private var cidMonthTab3_2: String = ""
    private var cidYearTab3_2: String = ""
    private var cateMonthTab3_2 = ArrayList<String>()
    private var cateYearTab3_2 = ArrayList<String>()

    private var iServ: ConnectionServices = ConnectionServices()

    /**
     * Each base URL already carries a query string, so the filter suffix built in setUpDetail
     * starts with "&" and is appended as is.
     */
    private var urlTab1 = BaseURL().baseurl + "inform/searchList?secret_key=YOUR_SECRET_KEY"
    private var urlTab2 = BaseURL().baseurl+"inform/graphList/graph1?secret_key=YOUR_SECRET_KEY"
    private var urlTab3 = BaseURL().baseurl+"inform/graphList/graph4?secret_key=YOUR_SECRET_KEY"

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // v must be set before anything else here runs, since setTap and every dropdown callback
        // find their widgets through it.
        v = inflater.inflate(R.layout.tab_fragment_graph, container, false)
        // Uses activity!!, so this throws if the fragment is not attached when the view is
        // created.
        Prefs.Builder().setContext(activity).setMode(Context.MODE_PRIVATE).setPrefsName(activity!!.packageName).setUseDefaultSharedPreference(true).build()
        iServ = ConnectionServices()

        // setupProgress has to come before setTap(1), because tab 1 immediately calls
        // showProgress(true) on the lateinit loadingDialog and would throw if it were not yet
        // assigned.
        setupProgress()
        // Tab 1 is shown and its page requested before the connectivity check, so the first load
        // is attempted even offline. Only the click listeners wait for init.
        setTap(1)
        checkInternetAlert()

        return v
    }

    /**
     * Offline, this shows a dialog whose accept button calls checkInternet. While still offline
     * that call comes back here, so the dialog reappears until a connection is found. Online, it
     * goes straight to init, and nothing else attaches the buttons, so they stay inert until this
     * loop ends.
     */
    private fun checkInternetAlert() {
        if (!iServ.isInternetConnected(context!!)) {
            val builder = AlertDialog.Builder(context!!)
            builder.setMessage(R.string.no_internet)
            builder.setPositiveButton(R.string.accept
            ) { _, _ -> checkInternet() }
            builder.show()
        } else {
            init()
        }
    }

    /**
     * Runs only from the alert's accept button and tests the connection again rather than assuming
     * it came back.
     */
    private fun checkInternet() {
        if (!iServ.isInternetConnected(context!!)) {
            checkInternetAlert()
        } else {
            init()
        }
    }

    /**
     * Shows the layout for tab i, highlights its label and starts fresh fetches of that tab's
     * dropdown lists. Because the lists are refetched on every selection, rebuilding the Spinners
     * resets their choices to the prompt entry. Values other than 1, 2 or 3 do nothing.
     */
    private fun setTap(i: Int) {
        when (i) {
            1->{
                v.findViewById<LinearLayout>(R.id.tab1).visibility = View.VISIBLE
                v.findViewById<LinearLayout>(R.id.tab2).visibility = View.GONE
                v.findViewById<LinearLayout>(R.id.tab3).visibility = View.GONE

                v.findViewById<TextView>(R.id.btn_text1).setTextColor(resources.getColor(R.color.colorPrimaryDark))
                v.findViewById<TextView>(R.id.btn_text2).setTextColor(resources.getColor(R.color.text_normal))
                v.findViewById<TextView>(R.id.btn_text3).setTextColor(resources.getColor(R.color.text_normal))

                // The two requests run in parallel and may finish in either order. Each fills its
                // own Spinner and value list, so the order does not matter.
                callGetSyncCateDrop1()
                callGetSyncCateDrop2()

                // Only tab 1 loads a page on selection. Tabs 2 and 3 wait for their search buttons
                // so that all range fields are chosen first.
                showProgress(true)
                setUpDetail(1)
            }
            2->{
                v.findViewById<LinearLayout>(R.id.tab1).visibility = View.GONE
                v.findViewById<LinearLayout>(R.id.tab2).visibility = View.VISIBLE
                v.findViewById<LinearLayout>(R.id.tab3).visibility = View.GONE

                v.findViewById<TextView>(R.id.btn_text1).setTextColor(resources.getColor(R.color.text_normal))
                v.findViewById<TextView>(R.id.btn_text2).setTextColor(resources.getColor(R.color.colorPrimaryDark))
                v.findViewById<TextView>(R.id.btn_text3).setTextColor(resources.getColor(R.color.text_normal))

                // Tab 2 uses two month lists and two year lists: spinners 4 and 5 for the start,
                // and 6 and 7 for the end.
                callGetSyncCateDrop3()
                callGetSyncCateDrop4()
                callGetSyncCateDrop5()
                callGetSyncCateDrop6()
            }
            3->{
                v.findViewById<LinearLayout>(R.id.tab1).visibility = View.GONE
                v.findViewById<LinearLayout>(R.id.tab2).visibility = View.GONE
                v.findViewById<LinearLayout>(R.id.tab3).visibility = View.VISIBLE

                v.findViewById<TextView>(R.id.btn_text1).setTextColor(resources.getColor(R.color.text_normal))
                v.findViewById<TextView>(R.id.btn_text2).setTextColor(resources.getColor(R.color.text_normal))
                v.findViewById<TextView>(R.id.btn_text3).setTextColor(resources.getColor(R.color.colorPrimaryDark))

                // Tab 3 mirrors tab 2, with spinners 8 and 9 for the start and 10 and 11 for the
                // end.
                callGetSyncCateDrop7()
                callGetSyncCateDrop8()
                callGetSyncCateDrop9()
                callGetSyncCateDrop10()
            }
        }
    }

    /**
     * Wires the three tab headers, the tab 1 search and detail buttons, and the tab 2 and tab 3
     * search buttons. It is called only once a connection has been confirmed.
     */
    private fun init() {
        v.findViewById<LinearLayout>(R.id.btn1).setOnClickListener {
            setTap(1)
        }
        v.findViewById<LinearLayout>(R.id.btn2).setOnClickListener {
            setTap(2)
        }
        v.findViewById<LinearLayout>(R.id.btn3).setOnClickListener {
            setTap(3)
        }
        // Tab 1 search has no validation: empty type or status values are sent as empty query
        // parameters.
        v.findViewById<Button>(R.id.btnSearch).setOnClickListener {
            showProgress(true)
            setUpDetail(1)
        }

        // Starts GraphDetailActivity with no extras, so none of this tab's choices are passed
        // along.
        v.findViewById<Button>(R.id.btnMore).setOnClickListener {
            val intent = Intent(context, GraphDetailActivity::class.java)
            startActivity(intent)
        }
        // Checks start month, start year, end month and end year in turn. The first one still ""
        // shows the same incomplete-data alert, and no page is loaded.
        v.findViewById<Button>(R.id.btnSearchTab2).setOnClickListener {
            if(cidMonthTab2.isEmpty()){
                setupAlert()
            } else if(cidYearTab2.isEmpty()){
                setupAlert()
            } else if(cidMonthTab2_2.isEmpty()){
                setupAlert()
            } else if(cidYearTab2_2.isEmpty()){
                setupAlert()
            } else {
                showProgress(true)
                setUpDetail(2)
            }
        }

        // Same four-field check as tab 2, applied to the tab 3 fields.
        v.findViewById<Button>(R.id.btnSearchTab3).setOnClickListener {
            if(cidMonthTab3.isEmpty()){
                setupAlert()
            } else if(cidYearTab3.isEmpty()){
                setupAlert()
            } else if(cidMonthTab3_2.isEmpty()){
                setupAlert()
            } else if(cidYearTab3_2.isEmpty()){
                setupAlert()
            } else {
                showProgress(true)
                setUpDetail(3)
            }
        }
    }

    /**
     * Builds the filter suffix for the given tab from the current choices and loads base URL plus
     * suffix into that tab's WebView, replacing its WebViewClient on every call. The client hides
     * the shared progress dialog when a page finishes and keeps navigation inside the same WebView
     * except for file-like links. A type other than 1, 2 or 3 loads nothing.
     */
    private fun setUpDetail(type:Int) {
        var urlSubTab: String?
        if(type==1) {
            // JavaScript is enabled before loadUrl so the served page can run its scripts.
            v.findViewById<WebView>(R.id.web_view).settings.javaScriptEnabled = true
            v.findViewById<WebView>(R.id.web_view).webViewClient = object : WebViewClient() {
                // This is the only place the progress dialog is hidden after showProgress(true),
                // so a page that never finishes leaves the non-cancelable dialog on screen.
                override fun onPageFinished(view: WebView, url: String) {
                    showProgress(false)
                }
                // Returning true tells the WebView it will not handle the URL itself. Non-file
                // links are then loaded explicitly in the same view, so navigation stays in the
                // app.
                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                    Log.e("urlurlurl", url)
                    // Matching is a plain suffix test on the whole URL, so a link such as
                    // ".../file.pdf?x=1" does not match and is loaded in the WebView instead.
                    if (url.endsWith(".pdf") || url.endsWith(".png") || url.endsWith(".jpg") || url.endsWith(".docx") || url.endsWith(
                            ".doc"
                        )
                    ) {
                        // ACTION_VIEW hands the file to whatever app claims the URL; with none, the
                        // link is only logged.
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        try { startActivity(intent) } catch (e: ActivityNotFoundException) { Log.e("urlurlurl", "no activity for $url") }
                    } else {
                        v.findViewById<WebView>(R.id.web_view).loadUrl(url)
                    }
                    return true
                }
            }
            val name = v.findViewById<EditText>(R.id.name).text.toString()
            val subject = v.findViewById<EditText>(R.id.subject).text.toString()
            // Only the free-text fields are encoded. With cid_choose "3", cid_choose2 "" and name
            // "a b", the suffix is "&type_id=3&status_id=&name=a%20b&subject=".
            urlSubTab = "&type_id=" + cid_choose + "&status_id=" + cid_choose2 + "&name=" + Uri.encode(name) + "&subject=" + Uri.encode(subject)
            Log.e("urlTab1data", urlSubTab)
            // loadUrl returns at once; the dialog shown by the caller stays up until
            // onPageFinished fires for this page.
            v.findViewById<WebView>(R.id.web_view).loadUrl(urlTab1+urlSubTab)
        } else if(type==2) {
            v.findViewById<WebView>(R.id.web_view2).settings.javaScriptEnabled = true
            v.findViewById<WebView>(R.id.web_view2).settings.setSupportMultipleWindows(true)
            v.findViewById<WebView>(R.id.web_view2).webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView, url: String) {
                    showProgress(false)
                }
                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                    Log.e("urlurlurl", url)
                    if (url.endsWith(".pdf") || url.endsWith(".png") || url.endsWith(".jpg") || url.endsWith(".docx") || url.endsWith(
                            ".doc"
                        )
                    ) {
                        // Same external-viewer handling as tab 1, logging when no app accepts the
                        // link.
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        try { startActivity(intent) } catch (e: ActivityNotFoundException) { Log.e("urlurlurl", "no activity for $url") }
                    } else {
                        v.findViewById<WebView>(R.id.web_view2).loadUrl(url)
                    }
                    return true
                }
            }

            // For example, month ids "1" and "3" with years "2020" and "2021" give
            // "&month_start=1&year_start=2020&month_end=3&year_end=2021". The values are not
            // encoded, and the button check guarantees none is empty.
            urlSubTab = "&month_start="+cidMonthTab2+"&year_start="+cidYearTab2+"&month_end="+cidMonthTab2_2+"&year_end="+cidYearTab2_2
            Log.e("urlTab2data", urlSubTab)
            v.findViewById<WebView>(R.id.web_view2).loadUrl(urlTab2+urlSubTab)
        } else if(type==3) {
            v.findViewById<WebView>(R.id.web_view3).settings.javaScriptEnabled = true
            v.findViewById<WebView>(R.id.web_view3).webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView, url: String) {
                    showProgress(false)
                }
                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                    Log.e("urlurlurl", url)
                    if (url.endsWith(".pdf") || url.endsWith(".png") || url.endsWith(".jpg") || url.endsWith(".docx") || url.endsWith(
                            ".doc"
                        )
                    ) {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        try { startActivity(intent) } catch (e: ActivityNotFoundException) { Log.e("urlurlurl", "no activity for $url") }
                    } else {
                        v.findViewById<WebView>(R.id.web_view3).loadUrl(url)
                    }
                    return true
                }
            }

            // Same range format as tab 2, read from the tab 3 fields.
            urlSubTab = "&month_start="+cidMonthTab3+"&year_start="+cidYearTab3+"&month_end="+cidMonthTab3_2+"&year_end="+cidYearTab3_2
            Log.e("urlTab3data", urlSubTab)
            v.findViewById<WebView>(R.id.web_view3).loadUrl(urlTab3+urlSubTab)
        }
    }

    ////// ประเภท
    private fun callGetSyncCateDrop1() {
        // gsobj and json are shared by all ten fetchers. The body is serialized here, on the
        // calling thread, before the request starts, so a later call that changes gsobj.cmd does
        // not alter this request.
        gsobj.cmd = "informType"
        json = gson.toJson(gsobj)
        val mService = HttpService("categoryList", json)
        // The request runs on a background thread, and the result is passed to updateCateDrop1 on
        // the UI thread because that method touches views.
        doAsync {
            val result = mService.sendRequest()
            uiThread { updateCateDrop1(result) }
        }
    }

    /**
     * Rebuilds the type Spinner: a prompt entry paired with "", then one entry per reply item,
     * showing its subject and recording its id at the same index. If the reply holds no items, the
     * Spinner keeps its previous adapter and listener. The !! throws if JSArrayObject yields no
     * list.
     */
    internal fun updateCateDrop1(result: String) {
        // A new list is assigned rather than cleared, because ArrayAdapter keeps the list it was
        // given. Other Spinners were built on earlier catelist instances and would change if that
        // list were mutated.
        catelist = ArrayList()
        cateid = ArrayList()
        catelist.add("กรุณาเลือกประเภท")
        cateid.add("")
        alistCate = JSArrayObject(result).jsObject!!
        if (alistCate.size > 0) {
            for (i in alistCate.indices) {
                // Each item must be a JSON object with string fields subject and id, or the cast
                // or asString throws.
                val jsonObj = JsonParser().parse(alistCate[i]) as JsonObject
                catelist.add(jsonObj.get("subject").asString)
                cateid.add(jsonObj.get("id").asString)
            }

            val dataAdapter: ArrayAdapter<String> =
                ArrayAdapter(context, android.R.layout.simple_dropdown_item_1line, catelist)
            v.findViewById<Spinner>(R.id.spinner2).adapter = dataAdapter
            v.findViewById<Spinner>(R.id.spinner2).onItemSelectedListener = object :
                AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    // Colors the Spinner's displayed selection view. The Spinner fires this for
                    // the initial position 0 once the adapter is set, so the value starts as "".
                    val textView = parent.getChildAt(0) as TextView
                    textView.setTextColor(resources.getColor(R.color.colorPrimary)) //<-- changes color

                    // position maps straight into cateid because both lists were built in the same
                    // order, with the prompt at index 0.
                    cid_choose = cateid[position]
                    Log.e("cid_choose", cid_choose)
                }

                override fun onNothingSelected(parent: AdapterView<*>) {
                }
            }
        }
    }


    ////// สถานะ
    private fun callGetSyncCateDrop2() {
        gsobj.cmd = "informStatus"
        json = gson.toJson(gsobj)
        val mService = HttpService("categoryList", json)
        doAsync {
            val result = mService.sendRequest()
            uiThread { updateCateDrop2(result) }
        }
    }

    /**
     * Same rebuild as updateCateDrop1 for the status list on spinner3, storing ids in cateid2 and
     * the choice in cid_choose2.
     */
    internal fun updateCateDrop2(result: String) {
        catelist = ArrayList()
        cateid2 = ArrayList()
        catelist.add("กรุณาเลือกสถานะ")
        cateid2.add("")
        alistCate = JSArrayObject(result).jsObject!!
        // With an empty reply, spinner3 keeps whatever adapter it had, and cid_choose2 keeps its
        // last value.
        if (alistCate.size > 0) {
            for (i in alistCate.indices) {
                val jsonObj = JsonParser().parse(alistCate[i]) as JsonObject
                catelist.add(jsonObj.get("subject").asString)
                cateid2.add(jsonObj.get("id").asString)
            }

            val dataAdapter: ArrayAdapter<String> =
                ArrayAdapter(context, android.R.layout.simple_dropdown_item_1line, catelist)
            v.findViewById<Spinner>(R.id.spinner3).adapter = dataAdapter
            v.findViewById<Spinner>(R.id.spinner3).onItemSelectedListener = object :
                AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    val textView = parent.getChildAt(0) as TextView
                    textView.setTextColor(resources.getColor(R.color.colorPrimary)) //<-- changes color

                    cid_choose2 = cateid2[position]
                    Log.e("cid_choose2", cid_choose2)
                }

                override fun onNothingSelected(parent: AdapterView<*>) {
                }
            }
        }
    }


/////Tab2
    ////// เลือกเดือน
    private fun callGetSyncCateDrop3() {
        // Month lists for both tabs come from the same informMonth command, yet each Spinner gets
        // its own request and value list.
        gsobj.cmd = "informMonth"
        json = gson.toJson(gsobj)
        val mService = HttpService("categoryList", json)
        doAsync {
            val result = mService.sendRequest()
            uiThread { updateCateDrop3(result) }
        }
    }

    /**
     * Fills spinner4 with months for the tab 2 start. The value kept in cateMonthTab2 and sent as
     * month_start is the item's id.
     */
    internal fun updateCateDrop3(result: String) {
        catelist = ArrayList()
        cateMonthTab2 = ArrayList()
        catelist.add("กรุณาเลือกเดือน")
        cateMonthTab2.add("")
        alistCate = JSArrayObject(result).jsObject!!
        if (alistCate.size > 0) {
            for (i in alistCate.indices) {
                val jsonObj = JsonParser().parse(alistCate[i]) as JsonObject
                catelist.add(jsonObj.get("subject").asString)
                cateMonthTab2.add(jsonObj.get("id").asString)
            }

            val dataAdapter: ArrayAdapter<String> =
                ArrayAdapter(context, android.R.layout.simple_dropdown_item_1line, catelist)
            v.findViewById<Spinner>(R.id.spinner4).adapter = dataAdapter
            v.findViewById<Spinner>(R.id.spinner4).onItemSelectedListener = object :
                AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    val textView = parent.getChildAt(0) as TextView
                    textView.setTextColor(resources.getColor(R.color.colorPrimary)) //<-- changes color

                    // Choosing the prompt puts "" back, which the tab 2 search button then
                    // rejects.
                    cidMonthTab2 = cateMonthTab2[position]
                    Log.e("cidMonthTab2", cidMonthTab2)
                }

                override fun onNothingSelected(parent: AdapterView<*>) {
                }
            }
        }
    }


    ////// เลือกปี
    private fun callGetSyncCateDrop4() {
        gsobj.cmd = "informYear"
        json = gson.toJson(gsobj)
        val mService = HttpService("categoryList", json)
        doAsync {
            val result = mService.sendRequest()
            uiThread { updateCateDrop4(result) }
        }
    }

    /**
     * Fills spinner5 with years for the tab 2 start. Unlike the month lists, the year lists keep
     * the item's subject as the value, so the text shown is exactly what is sent as year_start.
     */
    internal fun updateCateDrop4(result: String) {
        catelist = ArrayList()
        cateYearTab2 = ArrayList()
        catelist.add("กรุณาเลือกปี")
        cateYearTab2.add("")
        alistCate = JSArrayObject(result).jsObject!!
        if (alistCate.size > 0) {
            for (i in alistCate.indices) {
                val jsonObj = JsonParser().parse(alistCate[i]) as JsonObject
                catelist.add(jsonObj.get("subject").asString)
                // Label and value are the same subject string here, so no id is read from the year
                // items.
                cateYearTab2.add(jsonObj.get("subject").asString)
            }

            val dataAdapter: ArrayAdapter<String> =
                ArrayAdapter(context, android.R.layout.simple_dropdown_item_1line, catelist)
            v.findViewById<Spinner>(R.id.spinner5).adapter = dataAdapter
            v.findViewById<Spinner>(R.id.spinner5).onItemSelectedListener = object :
                AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    val textView = parent.getChildAt(0) as TextView
                    textView.setTextColor(resources.getColor(R.color.colorPrimary)) //<-- changes color

                    cidYearTab2 = cateYearTab2[position]
                    Log.e("cidYearTab2", cidYearTab2)
                }

                override fun onNothingSelected(parent: AdapterView<*>) {
                }
            }
        }
    }


    ////// เลือกเดือน
    private fun callGetSyncCateDrop5() {
        gsobj.cmd = "informMonth"
        json = gson.toJson(gsobj)
        val mService = HttpService("categoryList", json)
        doAsync {
            val result = mService.sendRequest()
            uiThread { updateCateDrop5(result) }
        }
    }

    /**
     * Tab 2 end month on spinner6, with the same id mapping as updateCateDrop3 but into
     * cateMonthTab2_2 and cidMonthTab2_2.
     */
    internal fun updateCateDrop5(result: String) {
        catelist = ArrayList()
        cateMonthTab2_2 = ArrayList()
        catelist.add("กรุณาเลือกเดือน")
        cateMonthTab2_2.add("")
        alistCate = JSArrayObject(result).jsObject!!
        if (alistCate.size > 0) {
            for (i in alistCate.indices) {
                val jsonObj = JsonParser().parse(alistCate[i]) as JsonObject
                catelist.add(jsonObj.get("subject").asString)
                cateMonthTab2_2.add(jsonObj.get("id").asString)
            }

            val dataAdapter: ArrayAdapter<String> =
                ArrayAdapter(context, android.R.layout.simple_dropdown_item_1line, catelist)
            v.findViewById<Spinner>(R.id.spinner6).adapter = dataAdapter
            v.findViewById<Spinner>(R.id.spinner6).onItemSelectedListener = object :
                AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    val textView = parent.getChildAt(0) as TextView
                    textView.setTextColor(resources.getColor(R.color.colorPrimary)) //<-- changes color

                    cidMonthTab2_2 = cateMonthTab2_2[position]
                    Log.e("cidMonthTab2_2", cidMonthTab2_2)
                }

                override fun onNothingSelected(parent: AdapterView<*>) {
                }
            }
        }
    }


    ////// เลือกปี
    private fun callGetSyncCateDrop6() {
        gsobj.cmd = "informYear"
        json = gson.toJson(gsobj)
        val mService = HttpService("categoryList", json)
        doAsync {
            val result = mService.sendRequest()
            uiThread { updateCateDrop6(result) }
        }
    }

    /**
     * Tab 2 end year on spinner7. Like updateCateDrop4, it stores the subject text as the value
     * sent as year_end.
     */
    internal fun updateCateDrop6(result: String) {
        catelist = ArrayList()
        cateYearTab2_2 = ArrayList()
        catelist.add("กรุณาเลือกปี")
        cateYearTab2_2.add("")
        alistCate = JSArrayObject(result).jsObject!!
        if (alistCate.size > 0) {
            for (i in alistCate.indices) {
                val jsonObj = JsonParser().parse(alistCate[i]) as JsonObject
                catelist.add(jsonObj.get("subject").asString)
                cateYearTab2_2.add(jsonObj.get("subject").asString)
            }

            val dataAdapter: ArrayAdapter<String> =
                ArrayAdapter(context, android.R.layout.simple_dropdown_item_1line, catelist)
            v.findViewById<Spinner>(R.id.spinner7).adapter = dataAdapter
            v.findViewById<Spinner>(R.id.spinner7).onItemSelectedListener = object :
                AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    val textView = parent.getChildAt(0) as TextView
                    textView.setTextColor(resources.getColor(R.color.colorPrimary)) //<-- changes color

                    cidYearTab2_2 = cateYearTab2_2[position]
                    Log.e("cidYearTab2", cidYearTab2_2)
                }

                override fun onNothingSelected(parent: AdapterView<*>) {
                }
            }
        }
    }



    /////Tab3
    ////// เลือกเดือน
    private fun callGetSyncCateDrop7() {
        gsobj.cmd = "informMonth"
        json = gson.toJson(gsobj)
        val mService = HttpService("categoryList", json)
        doAsync {
            val result = mService.sendRequest()
            uiThread { updateCateDrop7(result) }
        }
    }

    /**
     * Tab 3 start month on spinner8, storing ids into cateMonthTab3 and the choice into
     * cidMonthTab3.
     */
    internal fun updateCateDrop7(result: String) {
        catelist = ArrayList()
        cateMonthTab3 = ArrayList()
        catelist.add("กรุณาเลือกเดือน")
        cateMonthTab3.add("")
        alistCate = JSArrayObject(result).jsObject!!
        if (alistCate.size > 0) {
            for (i in alistCate.indices) {
                val jsonObj = JsonParser().parse(alistCate[i]) as JsonObject
                catelist.add(jsonObj.get("subject").asString)
                cateMonthTab3.add(jsonObj.get("id").asString)
            }

            val dataAdapter: ArrayAdapter<String> =
                ArrayAdapter(context, android.R.layout.simple_dropdown_item_1line, catelist)
            v.findViewById<Spinner>(R.id.spinner8).adapter = dataAdapter
            v.findViewById<Spinner>(R.id.spinner8).onItemSelectedListener = object :
                AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    val textView = parent.getChildAt(0) as TextView
                    textView.setTextColor(resources.getColor(R.color.colorPrimary)) //<-- changes color

                    cidMonthTab3 = cateMonthTab3[position]
                    Log.e("cidMonthTab3", cidMonthTab3)
                }

                override fun onNothingSelected(parent: AdapterView<*>) {
                }
            }
        }
    }


    ////// เลือกปี
    private fun callGetSyncCateDrop8() {
        gsobj.cmd = "informYear"
        json = gson.toJson(gsobj)
        val mService = HttpService("categoryList", json)
        doAsync {
            val result = mService.sendRequest()
            uiThread { updateCateDrop8(result) }
        }
    }

    /**
     * Tab 3 start year on spinner9, using the subject text as the value.
     */
    internal fun updateCateDrop8(result: String) {
        catelist = ArrayList()
        cateYearTab3 = ArrayList()
        catelist.add("กรุณาเลือกปี")
        cateYearTab3.add("")
        alistCate = JSArrayObject(result).jsObject!!
        if (alistCate.size > 0) {
            for (i in alistCate.indices) {
                val jsonObj = JsonParser().parse(alistCate[i]) as JsonObject
                catelist.add(jsonObj.get("subject").asString)
                cateYearTab3.add(jsonObj.get("subject").asString)
            }

            val dataAdapter: ArrayAdapter<String> =
                ArrayAdapter(context, android.R.layout.simple_dropdown_item_1line, catelist)
            v.findViewById<Spinner>(R.id.spinner9).adapter = dataAdapter
            v.findViewById<Spinner>(R.id.spinner9).onItemSelectedListener = object :
                AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    val textView = parent.getChildAt(0) as TextView
                    textView.setTextColor(resources.getColor(R.color.colorPrimary)) //<-- changes color

                    cidYearTab3 = cateYearTab3[position]
                    Log.e("cidYearTab3", cidYearTab3)
                }

                override fun onNothingSelected(parent: AdapterView<*>) {
                }
            }
        }
    }


    ////// เลือกเดือน
    private fun callGetSyncCateDrop9() {
        gsobj.cmd = "informMonth"
        json = gson.toJson(gsobj)
        val mService = HttpService("categoryList", json)
        doAsync {
            val result = mService.sendRequest()
            uiThread { updateCateDrop9(result) }
        }
    }

    /**
     * Tab 3 end month on spinner10, storing ids into cateMonthTab3_2.
     */
    internal fun updateCateDrop9(result: String) {
        catelist = ArrayList()
        cateMonthTab3_2 = ArrayList()
        catelist.add("กรุณาเลือกเดือน")
        cateMonthTab3_2.add("")
        alistCate = JSArrayObject(result).jsObject!!
        if (alistCate.size > 0) {
            for (i in alistCate.indices) {
                val jsonObj = JsonParser().parse(alistCate[i]) as JsonObject
                catelist.add(jsonObj.get("subject").asString)
                cateMonthTab3_2.add(jsonObj.get("id").asString)
            }

            val dataAdapter: ArrayAdapter<String> =
                ArrayAdapter(context, android.R.layout.simple_dropdown_item_1line, catelist)
            v.findViewById<Spinner>(R.id.spinner10).adapter = dataAdapter
            v.findViewById<Spinner>(R.id.spinner10).onItemSelectedListener = object :
                AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    val textView = parent.getChildAt(0) as TextView
                    textView.setTextColor(resources.getColor(R.color.colorPrimary)) //<-- changes color

                    cidMonthTab3_2 = cateMonthTab3_2[position]
                    Log.e("cidMonthTab3_2", cidMonthTab3_2)
                }

                override fun onNothingSelected(parent: AdapterView<*>) {
                }
            }
        }
    }


    ////// เลือกปี
    private fun callGetSyncCateDrop10() {
        gsobj.cmd = "informYear"
        json = gson.toJson(gsobj)
        val mService = HttpService("categoryList", json)
        doAsync {
            val result = mService.sendRequest()
            uiThread { updateCateDrop10(result) }
        }
    }

    /**
     * Tab 3 end year on spinner11, again using the subject text as the value.
     */
    internal fun updateCateDrop10(result: String) {
        catelist = ArrayList()
        cateYearTab3_2 = ArrayList()
        catelist.add("กรุณาเลือกปี")
        cateYearTab3_2.add("")
        alistCate = JSArrayObject(result).jsObject!!
        if (alistCate.size > 0) {
            for (i in alistCate.indices) {
                val jsonObj = JsonParser().parse(alistCate[i]) as JsonObject
                catelist.add(jsonObj.get("subject").asString)
                cateYearTab3_2.add(jsonObj.get("subject").asString)
            }

            val dataAdapter: ArrayAdapter<String> =
                ArrayAdapter(context, android.R.layout.simple_dropdown_item_1line, catelist)
            v.findViewById<Spinner>(R.id.spinner11).adapter = dataAdapter
            v.findViewById<Spinner>(R.id.spinner11).onItemSelectedListener = object :
                AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    val textView = parent.getChildAt(0) as TextView
                    textView.setTextColor(resources.getColor(R.color.colorPrimary)) //<-- changes color

                    cidYearTab3_2 = cateYearTab3_2[position]
                    Log.e("cidYearTab3_2", cidYearTab3_2)
                }

                override fun onNothingSelected(parent: AdapterView<*>) {
                }
            }
        }
    }



    /**
     * Every search path shows the dialog before loading and relies on onPageFinished to hide it.
     * Dialog.dismiss does nothing when the dialog is not showing, so finish callbacks from link
     * navigation are harmless.
     */
    private fun showProgress(boo: Boolean) {
        if(boo){
            loadingDialog.show()
        } else {
            loadingDialog.dismiss()
        }
    }

    /**
     * One dialog is created per view and reused by all three tabs. setCancelable(false) means back
     * presses cannot close it, so only showProgress(false) does.
     */
    private fun setupProgress() {
        loadingDialog = ProgressDialog(context)
        loadingDialog.setCancelable(false)
        loadingDialog.setMessage("กรุณารอสักครู่... ")
        loadingDialog.isIndeterminate = true
    }

    /**
     * Shown by the tab 2 and tab 3 search buttons when any range value is still "". The accept
     * button only closes the dialog and leaves the choices as they are.
     */
    private fun setupAlert() {
        val builder = AlertDialog.Builder(context!!)
        builder.setMessage("กรุณาเลือกข้อมูลให้ครบถ้วน")
        builder.setPositiveButton(
            R.string.accept
        ) { _, _ -> }
        builder.show()
    }

}
