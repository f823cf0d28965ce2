/*
 * Shows a paged list of allowance records for one moo and search text, fetched from a server
 * endpoint chosen by the "menu" extra. onCreate reads the extras, picks the endpoint and heading,
 * builds the loading dialog and then checks connectivity before init sets up the RecyclerView. A
 * scroll listener calls callGetSync when the last row comes into view, callGetSync posts start and
 * rows as JSON on a background thread, and updateList appends the rows and advances the page. The
 * flags start and isLoadMore are shared by all three and decide whether another request goes out.
 */
package th.go.solnetix.app.moneycheck

import android.app.ProgressDialog
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.MenuItem
import android.view.View

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.navigation.NavigationView
import com.google.gson.Gson

import jp.wasabeef.recyclerview.animators.FadeInAnimator

import kotlinx.android.synthetic.main.activity_money_user_list.*

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import th.go.solnetix.app.R
import th.go.solnetix.app.library.Object.GsonObject
import th.go.solnetix.app.library.adapter.MoneyUserListAdapter
import th.go.solnetix.app.library.module.CustomNavigation
import th.go.solnetix.app.library.module.CustomNavigationBottom
import th.go.solnetix.app.library.service.ConnectionServices
import th.go.solnetix.app.library.service.HttpService
import th.go.solnetix.app.library.service.JSArrayObject
import th.go.solnetix.app.library.utils.User

class MoneyUserListActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {
    private var lm: LinearLayoutManager? = null
    private var wa: MoneyUserListAdapter? = null
    private var alist: ArrayList<String>? = null
    private var header: View? = null
    private var loadingDialog: ProgressDialog? = null
    private val iService = ConnectionServices()
    /**
     * A page counter, not a row offset: updateList adds one per full page, so after two pages of
     * 10 rows it is 2 and is sent as obj.start.
     */
    private var start: Int = 0
    /**
     * Page size, and also the threshold for asking for more rows and for treating a response as a
     * full page.
     */
    private var maxRows: Int = 0
    private var pastVisiblesItems: Int = 0
    private var visibleItemCount: Int = 0
    private var totalItemCount: Int = 0
    private var isLoadMore: Boolean = false
    private var user: User? = null
    /**
     * Both branches in onCreate overwrite this, so the default is never sent.
     */
    private var checkMoneyFunction:String = "checkUserMoney"
    private var gson = Gson()
    private var gsobj = GsonObject()
    private var json:String = ""
    private var moo:String = ""
    private var textAll:String=""
    private var menu:String=""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_money_user_list)
        drawer_layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)

        maxRows = 10
        if (intent.extras != null){
            var extras:Bundle = intent.extras!!
            moo = extras.getString("moo")
            textAll = extras.getString("textAll")
            menu = extras.getString("menu")
        }
        // Any other value, including the empty default when no extras arrive, selects the
        // disabled-allowance endpoint.
        if(menu=="1"){
            textView3.setText("เบี้ยยังชีพผู้สูงอายุ")
            checkMoneyFunction = "checkUserMoney?cmd=money_elderly"
        }else{
            textView3.setText("เบี้ยยังชีพผู้พิการ")
            checkMoneyFunction = "checkUserMoney?cmd=money_disabled"
        }
        // This must come before checkInternetAlert, because init reaches showProgress, which
        // dereferences loadingDialog with !!.
        setup_progress()
        checkInternetAlert()
    }
    //MARK::: CheckInternet ::\\
    private fun checkInternetAlert(){
        if(!iService.isInternetConnected(this)){
            val title = this.resources.getString(R.string.no_internet)
            showAlert(title)
            return
        }
        init()
    }

    /**
     * Called from the alert's OK button; while still offline it shows the alert again, so the user
     * can keep retrying until a connection exists.
     */
    private fun checkInternet(){
        if(!iService.isInternetConnected(this)){
            checkInternetAlert()
            return
        }
        init()
    }
    private fun init(){
        // With a span of 1 this lays rows out as a single column; it fits the LinearLayoutManager
        // field because GridLayoutManager extends it.
        lm = GridLayoutManager(this, 1)
        wa = MoneyUserListAdapter(this)
        recyclerview.itemAnimator = FadeInAnimator()
        (recyclerview.itemAnimator as FadeInAnimator).addDuration = 200
        (recyclerview.itemAnimator as FadeInAnimator).removeDuration = 200
        (recyclerview.itemAnimator as FadeInAnimator).moveDuration = 200
        (recyclerview.itemAnimator as FadeInAnimator).changeDuration = 200
        recyclerview.layoutManager = lm
        recyclerview.adapter = wa
        recyclerview.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Only downward scrolls can trigger a load.
                if (dy > 0) {
                    visibleItemCount = lm!!.childCount
                    totalItemCount = lm!!.getItemCount()
                    pastVisiblesItems = lm!!.findFirstVisibleItemPosition()
                    if (!isLoadMore) {
                        // For example, with 10 rows loaded, 6 on screen and the first visible at
                        // position 4, 6 + 4 >= 10 and the next page is requested.
                        if (visibleItemCount + pastVisiblesItems >= totalItemCount) {
                            // A total below maxRows means even the first page was short, so there
                            // is nothing more to fetch.
                            if (totalItemCount >= maxRows) {
                                callGetSync()
                            }
                        }
                    }
                }
            }
        })
        // Loads the first page as soon as the list is set up.
        callGetSync()
    }

    private fun callGetSync(){
        // This blocks the scroll listener from firing another request while one is in flight. It
        // is cleared in updateList after a full page, or when no answer comes.
        isLoadMore = true
        showProgress(true)
        var obj = GsonObject()
        obj.moo = moo
        obj.textAll = textAll
        obj.start = start
        obj.rows = maxRows
        var requestJson = gson.toJson(obj)
        // The endpoint string may carry its own query (cmd=...), and the JSON built above goes
        // with it as the request body.
        val respService = HttpService(checkMoneyFunction,requestJson)
        doAsync {
            val result = respService.execute()
            Log.e("result",result)
            uiThread {
                // An empty response skips updateList; the loading dialog closes and a later
                // scroll asks again.
                if(result.length>0)updateList(result) else {
                    showProgress(false)
                    isLoadMore = false
                }
            }
        }
    }
    internal fun updateList(result: String) {
        Log.e("updateList","updateList")
        showProgress(false)
        // The response is parsed as a JSON array into strings, which the adapter appends after the
        // rows already shown.
        alist = JSArrayObject(result).getJSObject()
        wa!!.addDataArray(alist!!)
        // Only a page of exactly maxRows advances start and reopens loading; a page of, say, 7
        // rows leaves isLoadMore true, so later scrolls send nothing.
        if(alist!=null&&alist!!.size == maxRows){
            start++
            isLoadMore = false
        }
        // While start is 0 no full page has arrived yet, so an empty adapter here means the query
        // matched nothing.
        if (start == 0) {
            if(wa!!.getItemCount() == 0){
                val title = "ไม่พบข้อมูล"
                showAlert(title)
            }
        }
    }

    private fun showProgress(boo:Boolean){
        if (boo) {
            loadingDialog!!.show()
        } else {
            loadingDialog!!.dismiss()
        }
    }
    private fun setup_progress(){
        loadingDialog = ProgressDialog(this)
        loadingDialog!!.setCancelable(false)
        loadingDialog!!.setMessage("กรุณารอสักครู่... ")
        loadingDialog!!.isIndeterminate = true
    }
    private fun showAlert(title:String){
        var builder = AlertDialog.Builder(this)
        builder.setTitle(title)
        // Pressing OK always goes through checkInternet, so once online it runs init again,
        // rebuilding the adapter and fetching with the current start.
        builder.setPositiveButton("ตกลง") { dialog, whichButton ->
            checkInternet()
        }
        val alert = builder.create()
        alert.show()
    }

    override fun onBackPressed() {
        if (drawer_layout.isDrawerOpen(GravityCompat.START)) {
            drawer_layout.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        CustomNavigation(this@MoneyUserListActivity,item.itemId)
        // The class is final, so its simple name is never "MainActivity" and the activity always
        // finishes after navigating.
        if(this.javaClass.simpleName  != "MainActivity")finish()
        drawer_layout.closeDrawer(GravityCompat.START)
        return true
    }
    private fun dpToPx(dp: Int): Int {
        val r = resources
        // Converts dp to pixels with the screen density and rounds, for example 8dp at density 2.0
        // gives 16px.
        val px = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), r.displayMetrics))
        return px
    }
    fun customClickBottom(v: View) {
        // The clicked view's id tells CustomNavigationBottom which bottom-bar target to open.
        CustomNavigationBottom(this,v.getId())
    }
}
