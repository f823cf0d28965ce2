/*
 * Shows a searchable list of hotline entries fetched from a remote service and lets the user open
 * the dialer on a fixed number. onCreate tints the search icon and checks connectivity. When
 * offline it shows a status panel with a retry button; when online it runs init, which loads the
 * unfiltered list and adds a delayed search listener. Each load sends a request for start 0 and up
 * to 20 rows through HttpService on a background thread. The reply is then handed to updateHotline
 * on the UI thread, which replaces the adapter's contents, so hotlineAdapter must be created in
 * onCreate before any load.
 */
package th.go.solnetix.app.telephone

import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar

import androidx.appcompat.app.AppCompatActivity
import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.android.material.navigation.NavigationView
import com.google.gson.Gson

import java.util.Timer
import java.util.TimerTask

import kotlinx.android.synthetic.main.activity_telephone.*

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import th.go.solnetix.app.R
import th.go.solnetix.app.library.Object.GsonObject
import th.go.solnetix.app.library.adapter.HotlineAdapter
import th.go.solnetix.app.library.module.CustomNavigationBottom
import th.go.solnetix.app.library.service.ConnectionServices
import th.go.solnetix.app.library.service.HttpService
import th.go.solnetix.app.library.service.JSArrayObject

class PhoneActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {

    private var mContext: Context? = null
    private var start = 0
    private var isLoadMore = false
    private var visibleItemCount: Int = 0
    private var totalItemCount: Int = 0
    private var pastVisiblesItems: Int = 0
    private var gson: Gson = Gson()
    private var json: String = ""
    private var maxRows = 10
    private val iService = ConnectionServices()
    private lateinit var hotlineAdapter: HotlineAdapter
    /**
     * Remote function name passed to HttpService on every load.
     */
    private var hotlineFunction = "callCategory"
    private var hotlineList: ArrayList<String>? = arrayListOf()
    /**
     * Sent as the row count while start stays 0, so each search returns at most the first 20
     * matches.
     */
    private val hotlineMaxRows = 20

  /*=== left navigate ===*/

  override fun onBackPressed() {
  }

  override fun onNavigationItemSelected(item: MenuItem): Boolean {
    return true
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    //setting layout
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_telephone)
    hotlineAdapter = HotlineAdapter(this)
    val unwrappedDrawable = resources.getDrawable(android.R.drawable.ic_search_category_default)
    val wrappedDrawable = DrawableCompat.wrap(unwrappedDrawable)
    DrawableCompat.setTint(wrappedDrawable, resources.getColor(R.color.colorPrimaryDark))
    DrawableCompat.setTintMode(wrappedDrawable, PorterDuff.Mode.SRC_IN)
    hotline_search.setCompoundDrawablesWithIntrinsicBounds(null, null, wrappedDrawable, null)

    // Hides the status panel before checking again; if still offline, checkInternetAlert shows it
    // again.
    retry.setOnClickListener { show_status(false); checkInternet() }
    checkInternetAlert()
  }

  private fun checkInternetAlert() {
    val isConn: Boolean = iService.isInternetConnected(this)
    if (!isConn) {
      val txtMsg: String = resources.getString(R.string.no_internet)
      show_status(true, txtMsg)
    } else {
      init()
    }
  }

  /**
   * The offline branch calls checkInternetAlert, which tests connectivity a second time before
   * showing the panel.
   */
  private fun checkInternet() {
    val isConn: Boolean = iService.isInternetConnected(this)
    if (!isConn) {
      checkInternetAlert()
    } else {
      init()
    }
  }

  /**
   * The retry button appears only when the text equals the no_internet string, so the default
   * empty text also hides it.
   */
  private fun show_status(is_show: Boolean, status: String = "") {
    if (is_show) {
      rv_hotline.visibility = View.GONE
      show_status.visibility = View.VISIBLE
      text_status.text = status
    } else {
      rv_hotline.visibility = View.VISIBLE
      show_status.visibility = View.GONE
    }
    if (status == resources.getString(R.string.no_internet)) {
      retry.visibility = View.VISIBLE
    } else {
      retry.visibility = View.GONE
    }
  }

  private fun init() {

    setupHotline()
    hotline_call.setOnClickListener {
      val thaidialNumber = "1567"
      requestCall(thaidialNumber)
    }

    // Reload the hotline list once typing has paused
    hotline_search.addTextChangedListener(object : TextWatcher {
      private var timer = Timer()
      private val DELAY = 1000L // Milliseconds

      override fun afterTextChanged(s: Editable) {
      }
      override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
      }
      // Each change cancels the pending Timer and starts a new one, so a search runs only after
      // 1000 ms without typing. For example, typing "ab" quickly cancels the timer set for "a",
      // and only "ab" is searched. run() executes on the timer's thread, not the UI thread.
      override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        timer.cancel()
        timer = Timer()
        timer.schedule(object : TimerTask() {
          override fun run() {
            setupHotline(hotline_search.text.toString())
          }
        }, DELAY)
      }
    })
  }

  private var alist: ArrayList<String>? = null

  internal fun updateHotline(result: String) {
    Log.i("result", result)
    // Clearing first makes each reply replace the list instead of appending to it. The layout
    // manager and adapter are set again on every update.
    hotlineAdapter.clearDataArray()
    hotlineList = JSArrayObject(result).jsObject
    hotlineAdapter.addDataArray(hotlineList!!)
    rv_hotline.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
    rv_hotline.adapter = hotlineAdapter
  }

  private fun onItemsLoadComplete() {
  }

  /**
   * ACTION_DIAL opens the dialer with the number filled in and does not place the call itself.
   */
  private fun requestCall(phoneNo: String) {
    startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNo)))
  }

  internal fun setupHotline(keyword: String = "") {

    val callRequest = GsonObject()
    callRequest.start = 0
    callRequest.rows = hotlineMaxRows

    // An empty keyword leaves the field unset, so clearing the search box reloads the unfiltered
    // list.
    if (keyword.isNotEmpty()) {
      callRequest.keyword = keyword
    }

    val json = gson.toJson(callRequest)
    Log.i("hotlineFunction", hotlineFunction)
    Log.i("json", json)
    val hotlineService = HttpService(hotlineFunction, json)
    doAsync {
      // execute() runs on the doAsync background thread; only the uiThread block touches views.
      val result = hotlineService.execute()
      uiThread {
        // An empty reply leaves the list already on screen unchanged; "[]" (nothing matches)
        // empties it.
        if (result.isNotEmpty() && result != "[]") {
          updateHotline(result)
        } else if (result == "[]") {
          hotlineAdapter.clearDataArray()
        }
      }
    }
  }

  private fun toggleProcessing(state: String) {
    // Only "show" makes the bar visible; any other value hides it. If no view with that id is
    // found, nothing changes.
    if (state == "show") {
      findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.VISIBLE
    } else {
      findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
    }
  }

  fun customClickBottom(v: View) {
    CustomNavigationBottom(this, v.id)
  }

}
