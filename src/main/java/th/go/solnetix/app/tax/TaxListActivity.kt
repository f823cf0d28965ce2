/*
 * Shows a tax screen for the stored user: on creation it locks the side drawer closed and wires
 * two views to open an external web page. If the device is online, it fills in the user's name,
 * asks a remote service for the latest tax year and sets up the result list; if offline, it shows
 * a status panel with a no-internet message instead. The year request runs off the main thread
 * through doAsync and posts back with uiThread, using the shared gsobj, json and gson fields. The
 * user field is re-created from the activity context in several places, so each read reflects the
 * stored state at that moment.
 */
package th.go.solnetix.app.tax

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.facebook.login.LoginManager
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonParser

import de.hdodenhof.circleimageview.CircleImageView

import jp.wasabeef.recyclerview.animators.FadeInAnimator

import kotlinx.android.synthetic.main.activity_tax_list.*

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import th.go.solnetix.app.R
import th.go.solnetix.app.library.Object.GsonObject
import th.go.solnetix.app.library.adapter.TaxListAdapter
import th.go.solnetix.app.library.module.CustomNavigationBottom
import th.go.solnetix.app.library.module.GridSpacingItemDecoration
import th.go.solnetix.app.library.service.ConnectionServices
import th.go.solnetix.app.library.service.HttpServiceCompetition
import th.go.solnetix.app.library.utils.User

class TaxListActivity : AppCompatActivity() {
    private lateinit var header: View
    private lateinit var user: User
    private val iService = ConnectionServices()
    private lateinit var wa: TaxListAdapter
    var json = ""
    var gsobj = GsonObject()
    var gson = Gson()
    private var maxRows = 10
    private var start = 0
    private var isLoadMore = false
    private var alist: ArrayList<String>? = null
    private lateinit var lm: LinearLayoutManager
    private var pastVisiblesItems: Int = 0
    private var visibleItemCount: Int = 0
    private var totalItemCount: Int = 0
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tax_list)
        header = nav_view.getHeaderView(0)
        // Locking the drawer closed stops it being swiped open; onBackPressed still closes it if
        // it is open.
        drawer_layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        user = User(this@TaxListActivity)

        // checkInternetAlert either shows the offline panel or runs init, which starts the year
        // request and the list setup.
        checkInternetAlert()
        setTintMenuBottom()
        setupButton()

    }

    private fun setupButton() {
        // The text and the image open the same page through ACTION_VIEW, letting the system choose
        // the app that handles the URL.
        TextViewFP.setOnClickListener {
            val goURL = Intent(Intent.ACTION_VIEW)
            goURL.data = Uri.parse("http://dolwms.dol.go.th/tvwebp/")
            startActivity(goURL)
        }
        ImageViewFP.setOnClickListener {
            val goURL = Intent(Intent.ACTION_VIEW)
            goURL.data = Uri.parse("http://dolwms.dol.go.th/tvwebp/")
            startActivity(goURL)
        }
    }

    /**
     * Hands this activity and the clicked view's id to CustomNavigationBottom.
     */
    fun customClickBottom(v: View) {
            CustomNavigationBottom(this, v.id)
    }
    private fun setTintMenuBottom() {
    }

    /**
     * Shows exactly one of the header's two panels, not_login or loged_in, according to the stored
     * login state; setLogInNav then fills the logged-in panel.
     */
    private fun checkLogin() {
        user = User(this@TaxListActivity)
        if (user.getLogInState()) {
            header.findViewById<LinearLayout>(R.id.not_login).visibility = View.GONE
            header.findViewById<LinearLayout>(R.id.loged_in).visibility = View.VISIBLE
            setLogInNav()
        } else {
            header.findViewById<LinearLayout>(R.id.not_login).visibility = View.VISIBLE
            header.findViewById<LinearLayout>(R.id.loged_in).visibility = View.GONE

        }
    }

    private fun setLogInNav() {
        Log.e("userAvatar", user.getUserAvatar())
        // Glide loads the avatar URL, crops it to fill the circular view, and caches both the
        // source and the resized image on disk.
        Glide.with(this)
                .load(user.getUserAvatar())
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(header.findViewById<CircleImageView>(R.id.avatar))
        header.findViewById<TextView>(R.id.fullname).text = user.getUserFullname()
    }

    /**
     * For a login of type "fb" the Facebook session is ended before local user data is cleared;
     * checkLogin then rereads the state and switches the header to the logged-out panel.
     */
    fun logout() {
        if (user.getLogInType() == "fb") {
            LoginManager.getInstance().logOut()
        }
        user.clearUserData()
        checkLogin()
    }

    private fun checkInternetAlert() {
        if (!iService.isInternetConnected(this@TaxListActivity)) {
            val text = resources.getString(R.string.no_internet)
            show_status(true, text)
        } else {
            init()
        }
    }

    /**
     * The offline branch delegates to checkInternetAlert, and the online branch calls init
     * directly.
     */
    private fun checkInternet() {
        if (!iService.isInternetConnected(this@TaxListActivity)) {
            checkInternetAlert()
        } else {
            init()
        }

    }

    /**
     * With is_show false the panel is only hidden; its text is left as it was.
     */
    private fun show_status(is_show: Boolean, action: String = "") {
        if (is_show) {
            show_status.visibility = View.VISIBLE
            text_status.text = action
            return
        }
        show_status.visibility = View.GONE
    }

    /**
     * Hides the status panel first so it does not stay visible after an earlier offline attempt,
     * then reloads the user before the request reads its id.
     */
    private fun init() {
        show_status(false)
        user = User(this@TaxListActivity)
        textViewFN.text = user.getUserFullname()
        callGetSyncYear()
        callGetSync()

    }

    private fun callGetSyncYear() {
        // The request data goes into the shared gsobj, holding the user's id and cid "3";
        // serialising it and the HTTP call run on a background thread.
        isLoadMore = true
        toggleProcessing("show")
        gsobj.uid = user.getUserId()
        gsobj.cid = "3"
        doAsync {
            json = gson.toJson(gsobj)
            val result = HttpServiceCompetition("getTaxYearLast", json).execute()
            Log.e("result", result)
            uiThread {
                // The progress indicator is hidden here only for a non-empty result; an empty one
                // fails the JSON-object check below, whose fallback also hides it.
                if (result.isNotEmpty()) {
                    toggleProcessing("hide")
                }
                // The response is a JSON object carrying "textYear" and "status"; without one
                // (no answer, or not JSON) the progress bar is hidden and the year stays as it is.
                val jsonObject = (try { JsonParser().parse(result) } catch (e: JsonParseException) { null }) as? JsonObject
                    ?: run { toggleProcessing("hide"); return@uiThread }
                // textYear is read before status is checked, but it is shown in textViewY only
                // when status equals "success"; otherwise the previous year text stays.
                val resultyear = jsonObject["textYear"].asString
                val status: JsonElement? = jsonObject["status"]
                if (status!!.asString == "success") {
                    textViewY.text = resultyear

                }

            }
        }
    }

    private fun callGetSync() {
        // A one-column GridLayoutManager, stored in lm as a LinearLayoutManager, lays out the
        // items as a vertical list.
        lm = GridLayoutManager(this@TaxListActivity, 1)
        wa = TaxListAdapter(this@TaxListActivity)
        // The 5 dp gap between items is converted to pixels for the current screen, and each item
        // animation then lasts 200 ms.
        recyclerview.addItemDecoration(GridSpacingItemDecoration(1, dpToPx(5), false))
        recyclerview.setItemAnimator(FadeInAnimator())
        (recyclerview.itemAnimator as FadeInAnimator).addDuration = 200//ปรับความเร็ว ของ Item Animation
        (recyclerview.itemAnimator as FadeInAnimator).removeDuration = 200
        (recyclerview.itemAnimator as FadeInAnimator).moveDuration = 200
        (recyclerview.itemAnimator as FadeInAnimator).changeDuration = 200
        recyclerview.layoutManager = lm
        recyclerview.adapter = wa
    }

    fun toggleProcessing(action: String) {

    }

    /**
     * Back first closes an open drawer and leaves the activity only when the drawer is already
     * closed.
     */
    override fun onBackPressed() {
        if (drawer_layout.isDrawerOpen(GravityCompat.START)) {

            drawer_layout!!.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Scales by screen density and rounds; for example, at density 1.5, 5 dp gives 7.5 px, which
     * rounds to 8.
     */
    private fun dpToPx(dp: Int): Int {
        val r = resources
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), r.displayMetrics))
    }
}
