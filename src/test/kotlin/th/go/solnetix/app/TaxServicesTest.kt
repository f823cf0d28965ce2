/*
 * Drives the tax and service login screen, the web pages it opens and the admin tax lists,
 * checking both what screens show and what the server returns. A user who is not logged in proves
 * identity by name, phone and citizen id, then an OTP the server rule issues. Only then is the
 * user logged in and the web page opened. Every page URL is the app's authentication endpoint with
 * the user's token and a redirect to the menu's path, and fetching it shows the user's name. The
 * page screen also asks for a missing citizen id, exposes a JavaScript bridge and serves
 * file-chooser requests from the gallery or camera.
 */
package th.go.solnetix.app

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import th.go.solnetix.app.library.helper.WebAppInterface
import th.go.solnetix.app.library.service.BaseURL
import th.go.solnetix.app.library.utils.User
import th.go.solnetix.app.pet.PetActivity
import th.go.solnetix.app.tax.TaxAdminActivity
import th.go.solnetix.app.tax.TaxListActivity
import th.go.solnetix.app.tax.TaxLoginActivity
import th.go.solnetix.app.tax.TaxWebViewActivity
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class TaxServicesTest {
    @get:Rule
    val server = StandInServerRule()

    @Test
    fun serviceLoginByOtpOpensTheTaxPage() {
        // The extras set the title, the menu whose page opens after login and the fn_name the
        // screen uses.
        val login = Robolectric.buildActivity(TaxLoginActivity::class.java, Intent().putExtra("title", "ชำระภาษี")
                .putExtra("tax_id", 1).putExtra("menu", "tax").putExtra("fn_name", "taxDetail")).setup().get()
        fill(login, "สมชาย", "ใจดี", "0812345678", "1480100012345")
        login.findViewById<View>(R.id.submit_opt).performClick()
        waitFor("the OTP dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val otp = ShadowDialog.getLatestDialog() as AlertDialog
        // The code typed is the last one the server issued for that phone number.
        otp.findViewById<EditText>(R.id.otpEditText)!!.setText(server.server.lastOtp("0812345678"))
        otp.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The login screen finishes once the OTP is accepted and the page has been started.
        waitFor("the tax page") { login.isFinishing }

        assertTrue(User(login).logInState)
        val page = next(login, TaxWebViewActivity::class.java)
        val url = shadowOf(page.findViewById<WebView>(R.id.webView)).lastLoadedUrl
        // Menu "tax" redirects to "tax_request". The token in the URL is the one stored for the
        // user at login.
        assertEquals(BaseURL().appURL + "authentication?authen_token=" + User(page).userAuthenToken +
                "&redirect=" + BaseURL().baseurl + "tax_request", url)
        // Fetching the URL shows the user's name, so the token is accepted by the server.
        assertTrue(URL(url).readText().contains("สมชาย ใจดี"))
    }

    @Test
    fun serviceLoginRefusesBadInputUnknownDataAndWrongOtp() {
        val login = Robolectric.buildActivity(TaxLoginActivity::class.java,
                Intent().putExtra("menu", "garbage")).setup().get()
        // The title comes from the menu extra when no title extra is given.
        assertEquals("ข้อมูลชำระค่าขยะ", login.findViewById<TextView>(R.id.title_tax).text.toString())

        login.findViewById<View>(R.id.submit_opt).performClick()
        assertEquals(login.getString(R.string.error_field_required), login.findViewById<EditText>(R.id.first_name).error)
        // A nine-digit citizen id is refused locally, before any dialog or server call.
        fill(login, "สมชาย", "ใจดี", "0812345678", "148010001")
        login.findViewById<View>(R.id.submit_opt).performClick()
        assertEquals(login.getString(R.string.error_field_citizen_id), login.findViewById<EditText>(R.id.citizen_id).error)
        assertNull(ShadowDialog.getLatestDialog())

        // Thirteen digits that match no registered user are refused by the server, again without
        // the OTP dialog.
        fill(login, "สมชาย", "ใจดี", "0812345678", "1111111111111")
        login.findViewById<View>(R.id.submit_opt).performClick()
        waitFor("the refusal") { ShadowToast.getTextOfLatestToast() == "ข้อมูลไม่ตรงกับที่ลงทะเบียนไว้" }
        assertNull(ShadowDialog.getLatestDialog())

        fill(login, "สมชาย", "ใจดี", "0812345678", "1480100012345")
        login.findViewById<View>(R.id.submit_opt).performClick()
        waitFor("the OTP dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val otp = ShadowDialog.getLatestDialog() as AlertDialog
        // Confirming with an empty code only asks for the OTP.
        otp.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals("กรุณายืนยัน OTP", ShadowToast.getTextOfLatestToast())
        otp.findViewById<EditText>(R.id.otpEditText)!!.setText("0")
        otp.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("the OTP refusal") { ShadowToast.getTextOfLatestToast() == "รหัส OTP ไม่ถูกต้อง" }
        // A wrong code keeps the dialog open, leaves the user logged out and starts no page.
        assertTrue(otp.isShowing)
        assertFalse(User(login).logInState)
        assertNull(shadowOf(login).nextStartedActivity)
    }

    @Test
    fun loggedInServiceLoginOpensEachServicePage() {
        loginAs("0812345678", "user1234")
        // Each menu maps to its redirect path; "petEdit" appends the editId extra, so editId "2"
        // gives pet/editApp/2.
        val pages = listOf("garbage" to "garbage", "water" to "water", "pet" to "pet/checkOwnerApp",
                "login" to "member/editApp", "petEdit" to "pet/editApp/2")
        for ((menu, path) in pages) {
            val login = Robolectric.buildActivity(TaxLoginActivity::class.java,
                    Intent().putExtra("menu", menu).putExtra("editId", "2")).setup().get()
            // A logged-in user skips the form and goes straight to the page.
            val page = next(login, TaxWebViewActivity::class.java)
            val url = shadowOf(page.findViewById<WebView>(R.id.webView)).lastLoadedUrl
            assertTrue(url, url.endsWith("&redirect=" + BaseURL().baseurl + path))
            assertTrue(URL(url).readText().contains("สมชาย ใจดี"))
        }
    }

    @Test
    fun missingCitizenIdIsAskedForAndSaved() {
        loginAs("0899990000", "manee1234")
        val menu = Robolectric.buildActivity(MenuAllActivity::class.java).setup().get()
        // Opens the water service from the menu through the login screen to the page, building
        // each screen from the intent before it.
        val openWater = fun(): TaxWebViewActivity {
            menu.findViewById<View>(R.id.water_login).performClick()
            return next(next(menu, TaxLoginActivity::class.java), TaxWebViewActivity::class.java)
        }

        val cancelled = openWater()
        // This user has no citizen id, so the page asks for one; cancelling closes the page.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick()
        assertTrue(cancelled.isFinishing)

        val page = openWater()
        val webView = page.findViewById<WebView>(R.id.webView)
        val refused = ShadowAlertDialog.getLatestAlertDialog()
        refused.findViewById<EditText>(R.id.citizenIDEditText).setText("12345")
        // Five digits are refused with a toast, and nothing is loaded.
        refused.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("the refusal") { ShadowToast.getTextOfLatestToast() == "เลขบัตรประชาชนต้องมี 13 หลัก" }
        assertNull(shadowOf(webView).lastLoadedUrl)

        // The dialog asks again.
        val ask = ShadowAlertDialog.getLatestAlertDialog()
        // After a refusal a new dialog is shown, not the old one reopened.
        assertTrue(ask !== refused && ask.isShowing)
        ask.findViewById<EditText>(R.id.citizenIDEditText).setText("3480100099999")
        ask.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("the water page") { shadowOf(webView).lastLoadedUrl != null }
        assertTrue(shadowOf(webView).lastLoadedUrl.endsWith(BaseURL().baseurl + "water"))
        // A valid id loads the water page and is saved for the user.
        assertEquals("3480100099999", User(page).userCitizenID)
    }

    @Test
    fun servicePageBridgeFilePickerAndCamera() {
        loginAs("0812345678", "user1234")
        val page = Robolectric.buildActivity(TaxWebViewActivity::class.java, Intent().putExtra("menu", "pet")).setup().get()
        val webView = page.findViewById<WebView>(R.id.webView)
        val bridge = shadowOf(webView).getJavascriptInterface("android") as WebAppInterface
        bridge.gotoList()
        // The bridge's list call opens the pet list with an empty sort order.
        assertEquals("", next(page, PetActivity::class.java).intent.getStringExtra("sort_by"))
        bridge.gotoMain()
        assertEquals(MainActivity::class.java.name, shadowOf(page).nextStartedActivity.component!!.className)

        val camera = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera"; name = "Camera" } }
        // A camera app is registered so the capture intent resolves and the chooser can include
        // it.
        shadowOf(page.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera)
        var picked: Array<Uri>? = null
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent()
        }
        // Asks the page's chrome client for a file and returns the intent it starts; the callback
        // stores what comes back.
        val chooser = fun(): Intent {
            shadowOf(webView).webChromeClient!!.onShowFileChooser(webView, ValueCallback { picked = it }, params)
            return shadowOf(page).nextStartedActivity
        }

        val gallery = chooser()
        assertEquals(Intent.ACTION_CHOOSER, gallery.action)
        val content = gallery.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_GET_CONTENT to "image/*", content.action to content.type)
        // A result carrying data hands that URI straight to the page.
        shadowOf(page).receiveResult(gallery, Activity.RESULT_OK, Intent().setData(Uri.parse("content://media/1")))
        assertEquals("content://media/1", picked!!.single().toString())

        val photo = chooser()
        @Suppress("DEPRECATION")
        val capture = photo.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.single() as Intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.action)
        val output = capture.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // A result without data means the photo was taken, so the page receives the capture output
        // URI instead.
        shadowOf(page).receiveResult(photo, Activity.RESULT_OK, Intent())
        assertEquals(output.path, picked!!.single().path)

        // A document link that no app can open is only logged.
        shadowOf(page.application).checkActivities(true)
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, BaseURL().baseurl + "files/bill.pdf"))
    }

    @Test
    fun adminListsAndTaxYear() {
        loginAs("admin", "admin1234")
        val menu = Robolectric.buildActivity(MenuAllActivity::class.java).setup().get()
        // The admin section of the menu is shown only to admins.
        assertTrue(menu.findViewById<View>(R.id.showForAdmin).isShown)
        menu.findViewById<View>(R.id.admin_water_menu).performClick()
        val admin = next(menu, TaxAdminActivity::class.java)
        assertEquals("ข้อมูลชำระค่าน้ำประปา", admin.findViewById<TextView>(R.id.title_list).text.toString())
        val webView = admin.findViewById<WebView>(R.id.webView)
        val url = shadowOf(webView).lastLoadedUrl
        // The water admin list is a redirect to water/listAdmin under the admin's token.
        assertTrue(url, url.endsWith("authen_token=" + User(admin).userAuthenToken + "&redirect=" + BaseURL().baseurl + "water/listAdmin"))
        // The page lists other residents' records, shown by a name other than the admin's.
        assertTrue(URL(url).readText().contains("วิภา ศรีสุข"))
        assertTrue(shadowOf(webView).getJavascriptInterface("android") is WebAppInterface)
        // A document link that no app can open is only logged.
        shadowOf(admin.application).checkActivities(true)
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, BaseURL().baseurl + "files/list.pdf"))
        // Turned off again so later starts in this test are not checked.
        shadowOf(admin.application).checkActivities(false)

        User(admin).clearUserData()
        loginAs("0812345678", "user1234")
        val taxes = Robolectric.buildActivity(TaxListActivity::class.java).setup().get()
        // The tax year arrives asynchronously and is shown with its label.
        waitFor("the tax year") { taxes.findViewById<TextView>(R.id.textViewY).text.toString() == "ปีภาษี 2569" }
        assertEquals("สมชาย ใจดี", taxes.findViewById<TextView>(R.id.textViewFN).text.toString())

        // A tax year that gets no answer, or a page that is not JSON, is not shown.
        for (unanswered in listOf(server::noAnswer, server::answerWithPages)) {
            unanswered()
            val year = Robolectric.buildActivity(TaxListActivity::class.java).setup().get().findViewById<TextView>(R.id.textViewY)
            // Background work is awaited and callbacks run before the check, so a late answer
            // cannot change the result.
            awaitBackgroundCalls()
            shadowOf(Looper.getMainLooper()).idle()
            assertFalse(year.text.toString() == "ปีภาษี 2569")
        }

    }

    /**
     * Pops the intent the screen started, checks its target class and builds that class from the
     * same intent.
     */
    private fun <T : Activity> next(from: Activity, type: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(type.name, intent.component!!.className)
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /**
     * Sets all four identity fields, replacing whatever an earlier attempt left in them.
     */
    private fun fill(login: Activity, first: String, last: String, phone: String, citizenId: String) {
        login.findViewById<EditText>(R.id.first_name).setText(first)
        login.findViewById<EditText>(R.id.last_name).setText(last)
        login.findViewById<EditText>(R.id.telephone).setText(phone)
        login.findViewById<EditText>(R.id.citizen_id).setText(citizenId)
    }
}
