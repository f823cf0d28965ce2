/*
 * Shows a WebView that signs the user in through an authentication URL and then redirects to the
 * section chosen by the "menu" intent extra. onCreate reads the extras and sets the title. A
 * connectivity check then runs, and checkCitizenID either opens a citizen ID dialog (setCitizenID,
 * then a server call, then updateCitizenID) or goes straight to init, which builds the URL and
 * sets up the WebView. The WebView clients send document links to other apps and attach the
 * "android" JavaScript bridge only on app hosts. File inputs get a camera-or-gallery chooser, and
 * its result comes back through onActivityResult. The user field is reloaded from User(this)
 * before each step that reads stored login data.
 */
package th.go.solnetix.app.tax

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.drawerlayout.widget.DrawerLayout

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.facebook.login.LoginManager
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.pixplicity.easyprefs.library.Prefs

import de.hdodenhof.circleimageview.CircleImageView

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

import kotlinx.android.synthetic.main.activity_tax_webview.*

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import th.go.solnetix.app.R
import th.go.solnetix.app.library.Object.GsonObject
import th.go.solnetix.app.library.helper.WebAppInterface
import th.go.solnetix.app.library.module.CustomNavigationBottom
import th.go.solnetix.app.library.service.BaseURL
import th.go.solnetix.app.library.service.ConnectionServices
import th.go.solnetix.app.library.service.HttpServiceCompetition
import th.go.solnetix.app.library.utils.User

class TaxWebViewActivity : AppCompatActivity() {
    private lateinit var user: User

    /**
     * Used only for the connectivity checks in checkInternetAlert and checkInternet.
     */
    private val iService = ConnectionServices()

    private lateinit var header: View
    private lateinit var loadingDialog: ProgressDialog

    /**
     * Key from the "menu" intent extra. It picks the title in onCreate and the redirect path in
     * init. It stays "" when there are no extras, and init then falls through to the tax_request
     * path.
     */
    private var menu = ""
    /**
     * Filled only for the "petEdit" menu, and appended to the pet/editApp redirect path.
     */
    private var editId = ""

    /**
     * A "file:" URI string for the temp file the camera writes to. onActivityResult falls back to
     * it when the chooser returns no data URI.
     */
    private var mCameraPhotoPath: String? = null
    /**
     * Pending WebView file-input callback saved by onShowFileChooser. It must be answered once and
     * then cleared, which onActivityResult does.
     */
    private var mFilePathCallback: ValueCallback<Array<Uri>>? = null
    private var mUploadMessage: ValueCallback<Uri>? = null
    /**
     * Request code passed to startActivityForResult in onShowFileChooser; onActivityResult hands
     * any other code to super.
     */
    private val INPUT_FILE_REQUEST_CODE = 1
    private val FILECHOOSER_RESULTCODE = 1
    private var dataString = ""

    /**
     * Sends the chooser result back to the web page. A gallery pick arrives as data.dataString,
     * such as a content URI, and becomes a one-element array. A camera shot has no data, so the
     * saved photo path is used. Cancelling leaves results null.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        var results: Array<Uri>?
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (requestCode != INPUT_FILE_REQUEST_CODE || mFilePathCallback == null) {
                super.onActivityResult(requestCode, resultCode, data)
                return
            }
            results = null
            if (resultCode == Activity.RESULT_OK) {
                if (data?.dataString == null) {
                    // If there is not data, then we may have taken a photo
                    if (mCameraPhotoPath != null) {
                        results = arrayOf(Uri.parse(mCameraPhotoPath))
                    }
                } else {
                    dataString = data.dataString
                    if (dataString != null) {
                        results = arrayOf(Uri.parse(dataString))
                    }
                }
            }
            // Null tells the WebView the selection ended with nothing. Clearing the field
            // afterwards stops a later chooser from answering a callback that was already used.
            mFilePathCallback?.onReceiveValue(results)
            mFilePathCallback = null
        } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            if (requestCode != FILECHOOSER_RESULTCODE || mUploadMessage == null) {
                super.onActivityResult(requestCode, resultCode, data)
                return
            }
            if (requestCode == FILECHOOSER_RESULTCODE) {
                mUploadMessage!!.onReceiveValue(null)
                mUploadMessage = null
            }
        }

    }

    /**
     * Locks the drawer closed, so it never opens by swiping. A menu value that is not listed keeps
     * the layout's default title.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tax_webview)
        header = nav_view.getHeaderView(0)

        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)

        user = User(this)

        if (intent.extras != null) {
            // Whenever any extras are present, the "menu" extra must be there too, or the !!
            // throws.
            menu = intent.extras!!.getString("menu")!!
        }
        if (menu == "garbage") {
            title_list2.text = "ข้อมูลชำระค่าขยะ"
        } else if (menu == "water") {
            title_list2.text = "ข้อมูลชำระค่าน้ำประปา"
        } else if (menu == "pet") {
            title_list2.text = "ลงทะเบียนสัตว์เลี้ยง"
        } else if (menu == "login") {
            title_list2.text = "แก้ไขข้อมูล"
        } else if (menu == "petEdit") {
            title_list2.text = "ข้อมูลสัตว์เลี้ยง"
            // "petEdit" also requires an "editId" extra; init uses it in the redirect path.
            editId = intent.extras!!.getString("editId")!!
        }

        // The retry button runs the connectivity check again; the first check runs right away.
        retry.setOnClickListener { checkInternet() }
        checkInternetAlert()
    }

    /**
     * Passes the clicked view's id to CustomNavigationBottom.
     */
    fun customClickBottom(v: View) {
        CustomNavigationBottom(this, v.id)
    }

    /**
     * Reloads User first so the header reflects a logout that just happened. It then shows either
     * the logged-in panel with avatar and name, or the not-logged-in panel.
     */
    private fun checkLogin() {
        user = User(this)
        if (user.logInState) {
            header.findViewById<LinearLayout>(R.id.not_login).visibility = View.GONE
            header.findViewById<LinearLayout>(R.id.loged_in).visibility = View.VISIBLE
            setLogInNav()
        } else {
            header.findViewById<LinearLayout>(R.id.not_login).visibility = View.VISIBLE
            header.findViewById<LinearLayout>(R.id.loged_in).visibility = View.GONE
        }
    }

    private fun setLogInNav() {
        Glide.with(this).load(user.userAvatar).centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(header.findViewById<CircleImageView>(R.id.avatar))
        header.findViewById<TextView>(R.id.fullname).text = user.userFullname
    }

    /**
     * The Facebook session is ended only for the "fb" login type. Stored user data is cleared in
     * every case, and then the header is refreshed.
     */
    fun logout() {
        if (user.logInType == "fb") {
            LoginManager.getInstance().logOut()
        }
        user.clearUserData()
        checkLogin()
    }

    private var maxRows = 10
    private var start = 0
    private var isLoadMore: Boolean = false
    private lateinit var alist: ArrayList<String>
    private var pastVisiblesItems = 0
    private var visibleItemCount = 0
    private var totalItemCount = 0

    /**
     * When offline, it shows the status panel with the no_internet message and stops there.
     * Otherwise it goes on to checkCitizenID.
     */
    private fun checkInternetAlert() {
        if (iService != null) {
            if (!iService.isInternetConnected(this)) {
                val msg_no_internet = resources.getString(R.string.no_internet)
                show_status(true, msg_no_internet)
                return
            }
        }
        checkCitizenID()
    }

    /**
     * Handler for the retry button. When still offline it hands off to checkInternetAlert, which
     * shows the message again.
     */
    private fun checkInternet() {
        if (iService != null) {
            if (!iService.isInternetConnected(this)) {
                checkInternetAlert()
                return
            }
        }
        checkCitizenID()
    }

    /**
     * txt is applied only when showing, so hiding the panel keeps the last text.
     */
    private fun show_status(is_show: Boolean, txt: String = "") {
        if (is_show) {
            show_status.visibility = View.VISIBLE
            text_status.text = txt
        } else {
            show_status.visibility = View.GONE
        }
    }

    /**
     * An empty stored citizen ID opens the entry dialog; any other value loads the page directly.
     */
    private fun checkCitizenID() {
        user = User(this)
        Log.e("userCitizenID", user.userCitizenID)
        if (user.userCitizenID == "") {
            Log.e("aaa", "aaa")
            setCitizenID()
        } else {
            Log.e("bbb", "bbb")
            init()
        }
    }

    /**
     * Reused for every submission; gsobj carries uid and citizen_id into the JSON body.
     */
    private var json = ""
    private var gsobj = GsonObject()
    private var gson = Gson()

    private fun setCitizenID() {
        user = User(this)

        val alertDialogBuilder = AlertDialog.Builder(this)
        val dialogView = layoutInflater.inflate(R.layout.dialog_citizen_id, null)
        val dialogCitizenID = dialogView.findViewById(R.id.citizenIDEditText) as EditText
        alertDialogBuilder.setView(dialogView)
        alertDialogBuilder.setTitle("กรุณาระบุเลขบัตรประชาชน")

        alertDialogBuilder.setNegativeButton(android.R.string.cancel) { _, _ ->

        }
        alertDialogBuilder.setPositiveButton(android.R.string.ok) { _, _ ->

        }
        val dialog = alertDialogBuilder.create()
        // Clearing these flags and asking for a visible soft input lets the EditText take focus,
        // so the keyboard shows when the dialog opens.
        dialog.window!!.clearFlags(
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
        )
        dialog.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        dialog.show()
        // Replace the default listeners so the dialog stays open until the input is valid
        val positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        // getButton returns the buttons only after show(), so these listeners must be set after
        // dialog.show().
        positiveButton.setOnClickListener {
            val citizenID = dialogCitizenID.text.toString()
            // Empty input shows a toast and keeps the dialog open.
            if (TextUtils.isEmpty(citizenID)) {
                Toast.makeText(this, "กรุณาเลขบัตรประชาชน", Toast.LENGTH_LONG).show()
            } else {
                gsobj.uid = user.userId
                gsobj.citizen_id = citizenID
                json = gson.toJson(gsobj)
                val service = HttpServiceCompetition("updateCitizenID", json)
                // The network call runs on a background thread and the result is handled on the UI
                // thread; an empty result is ignored.
                doAsync {
                    val result = service.execute()
                    uiThread {
                        if (result.isNotEmpty()) {
                            updateCitizenID(result)
                        }
                    }
                }
                // The dialog closes as soon as the request starts, before any response arrives.
                dialog.dismiss()
            }
        }
        val negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
        negativeButton.setOnClickListener {
            // Cancelling finishes the activity, so the page is never loaded without a citizen ID.
            finish()
        }
    }

    /**
     * Expects a JSON object with string fields status, msg and citizen_id. On "success" it saves
     * citizen_id under "user_citizen_id" and loads the page. On any other status it shows msg and
     * reopens the dialog, so the user loops until the save succeeds or they cancel.
     */
    fun updateCitizenID(result: String) {
        user = User(this)
        val jsonObject = JsonParser().parse(result) as JsonObject
        val status = jsonObject.get("status").asString
        val msg = jsonObject.get("msg").asString
        val citizenID = jsonObject.get("citizen_id").asString
        if (status == "success") {
            Prefs.putString("user_citizen_id", citizenID)
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
            init()
        } else {
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
            setCitizenID()
        }
    }

    /**
     * Builds appURL + "authentication?authen_token=" + the token + "&redirect=" + baseurl + a path
     * for the menu. For example, menu "petEdit" with editId "42" gives a redirect ending in
     * "pet/editApp/42", and an empty menu gives "tax_request".
     */
    @SuppressLint("JavascriptInterface")
    private fun init() {
        show_status(false)

        val urlIndex: String = if (menu == "garbage") {
            BaseURL().appURL + "authentication?authen_token=" + user.userAuthenToken + "&redirect=" + BaseURL().baseurl + "garbage"
        } else if (menu == "water") {
            BaseURL().appURL + "authentication?authen_token=" + user.userAuthenToken + "&redirect=" + BaseURL().baseurl + "water"
        } else if (menu == "pet") {
            BaseURL().appURL + "authentication?authen_token=" + user.userAuthenToken + "&redirect=" + BaseURL().baseurl + "pet/checkOwnerApp"
        } else if (menu == "login") {
            BaseURL().appURL + "authentication?authen_token=" + user.userAuthenToken + "&redirect=" + BaseURL().baseurl + "member/editApp"
        } else if (menu == "petEdit") {
            BaseURL().appURL + "authentication?authen_token=" + user.userAuthenToken + "&redirect=" + BaseURL().baseurl +
                    "pet/editApp/$editId"
        } else {
            BaseURL().appURL + "authentication?authen_token=" + user.userAuthenToken + "&redirect=" + BaseURL().baseurl + "tax_request"
        }
        // Logs only the redirect part, not the token.
        Log.e("witwitwit URL : ", urlIndex.substringAfter("&redirect="))

        // Every navigation stays in this WebView or goes to an external app, because
        // shouldOverrideUrlLoading always returns true and loads the URL itself.
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                Log.e("urlurlurl", url)
                // This suffix match is case-sensitive and sees query strings, so "a.pdf?x=1" is
                // not matched and loads in the WebView. Matched links open with ACTION_VIEW; if no
                // app can handle them, this is logged and the page stays put.
                if (url.endsWith(".pdf") ||
                    url.endsWith(".png") ||
                    url.endsWith(".jpg") ||
                    url.endsWith(".docx") ||
                    url.endsWith(".doc")
                ) {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    try { startActivity(intent) } catch (e: ActivityNotFoundException) { Log.e("urlurlurl", "no activity for $url") }
                } else {
                    // The bridge is attached only when the host and scheme match appURL or
                    // baseurl, and removed otherwise, so pages on other hosts don't get the
                    // "android" object.
                    if (isAppUrl(url)) {
                        webView.addJavascriptInterface(WebAppInterface(this@TaxWebViewActivity), "android")
                    } else {
                        webView.removeJavascriptInterface("android")
                    }
                    webView.loadUrl(url)
                }
                return true
            }

            override fun onPageFinished(view: WebView, url: String) {
                // Evaluates the page's loggedInData expression after each load and discards the
                // result.
                view.evaluateJavascript("loggedInData") { }
            }
        }

        webView.loadUrl(urlIndex)
        val webSettings = webView.settings
        webSettings.javaScriptEnabled = true
        // clearCache(true) also deletes cached files on disk, not only memory.
        webView.clearCache(true)

        // The bridge is registered here without a host check, for the first page, which loads from
        // appURL.
        webView.addJavascriptInterface(WebAppInterface(this), "android")
        webView.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                webView: WebView,
                filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: FileChooserParams
            ): Boolean {
                // Double check that we don't have any existing callbacks
                if (mFilePathCallback != null) {
                    mFilePathCallback!!.onReceiveValue(null)
                }
                mFilePathCallback = filePathCallback

                var takePictureIntent: Intent? = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                if (takePictureIntent!!.resolveActivity(this@TaxWebViewActivity.packageManager) != null) {
                    // Create the File where the photo should go
                    var photoFile: File? = null
                    try {
                        photoFile = createImageFile()
                        takePictureIntent.putExtra("PhotoPath", mCameraPhotoPath)
                    } catch (ex: IOException) {
                        // Error occurred while creating the File
                    }

                    // Continue only if the File was successfully created
                    if (photoFile != null) {
                        // The "file:" prefix lets onActivityResult turn the path back into a Uri
                        // with Uri.parse.
                        mCameraPhotoPath = "file:" + photoFile.absolutePath
                        takePictureIntent.putExtra(
                            MediaStore.EXTRA_OUTPUT,
                            Uri.fromFile(photoFile)
                        )
                    } else {
                        // Without an output file the camera option is left out, and the chooser
                        // offers the gallery only.
                        takePictureIntent = null
                    }
                }

                val contentSelectionIntent = Intent(Intent.ACTION_GET_CONTENT)
                contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE)
                contentSelectionIntent.type = "image/*"

                val intentArray: Array<Intent>
                if (takePictureIntent != null) {
                    intentArray = arrayOf(takePictureIntent)
                } else {
                    intentArray = arrayOf<Intent>()
                }

                val chooserIntent = Intent(Intent.ACTION_CHOOSER)
                chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent)
                chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser")
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray)

                // The pick returns through onActivityResult with INPUT_FILE_REQUEST_CODE.
                startActivityForResult(chooserIntent, INPUT_FILE_REQUEST_CODE)

                return true
            }
        }
    }

    private fun isAppUrl(url: String): Boolean {
        val target = Uri.parse(url)
        val host = target.host ?: return false
        return listOf(BaseURL().appURL, BaseURL().baseurl).any {
            val base = Uri.parse(it)
            host.equals(base.host, ignoreCase = true) &&
                    target.scheme.equals(base.scheme, ignoreCase = true)
        }
    }

    /**
     * File.createTempFile adds random characters between the "JPEG_<timestamp>_" prefix and
     * ".jpg", so two calls in the same second still get distinct names. It throws IOException when
     * the public Pictures directory can't be written to.
     */
    @Throws(IOException::class)
    private fun createImageFile(): File {
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val imageFileName = "JPEG_" + timeStamp + "_"
        val storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        val imageFile = File.createTempFile(
            imageFileName,  /* prefix */
            ".jpg",         /* suffix */
            storageDir      /* directory */
        )
        return imageFile
    }

    /**
     * Back is passed to the page's gotoBack() function, and super is never called, so the back key
     * alone never closes this activity.
     */
    override fun onBackPressed() {
        webView.loadUrl("javascript:gotoBack();")
    }

    /**
     * setupProgress must have run first, since loadingDialog is lateinit.
     */
    private fun showProgress(isShow: Boolean) {
        if (isShow) {
            loadingDialog.show()
        } else {
            loadingDialog.dismiss()
        }
    }

    /**
     * The dialog can't be cancelled and shows an indeterminate spinner, so only
     * showProgress(false) dismisses it.
     */
    private fun setupProgress() {
        loadingDialog = ProgressDialog(this)
        loadingDialog.setCancelable(false)
        loadingDialog.setMessage("กรุณารอสักครู่... ")
        loadingDialog.isIndeterminate = true
    }

    private fun toggleProcessing(name: String) {}
}
