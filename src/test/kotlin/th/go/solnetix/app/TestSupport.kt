package th.go.solnetix.app

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import server.StandInServer
import th.go.solnetix.app.library.adapter.AttachImageAdapter
import th.go.solnetix.app.library.utils.User
import th.go.solnetix.app.main.LoginActivity
import java.io.File

/** Runs the stand-in server (stubs/server) with fresh seed data for each test and points the app at it. */
class StandInServerRule : ExternalResource() {
    lateinit var server: StandInServer

    override fun before() {
        // FileProvider keeps the folders that it resolved in an earlier test of the run: each test finds its own.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        server = StandInServer.start(0)
        System.setProperty("server.url", server.baseUrl())
    }

    override fun after() {
        // lets the app's background calls end here, so that none of them reaches into the next test
        awaitBackgroundCalls()
        server.stop()
        System.clearProperty("server.url")
    }
}

/** Points the app at an address of the stand-in server that answers nothing (HTTP 404), as when a call fails. */
fun StandInServerRule.noAnswer() = System.setProperty("server.url", server.baseUrl() + "none/")

/** Points the app at the server's web pages, so that every call gets an HTML page and not JSON. */
fun StandInServerRule.answerWithPages() = System.setProperty("server.url", server.baseUrl() + "web/")

/** Points the app back at the stand-in server's service. */
fun StandInServerRule.answer() = System.setProperty("server.url", server.baseUrl())

/** Runs the main looper, and so the app's server replies, until [done] holds; fails after 10 s. */
fun waitFor(what: String = "the screen", done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
        Thread.sleep(20)
    }
}

/** Waits (up to 5 s) until none of the app's doAsync calls is running. */
fun awaitBackgroundCalls() {
    val end = System.currentTimeMillis() + 5_000
    while (System.currentTimeMillis() < end &&
            Thread.getAllStackTraces().keys.any { it.name == "doAsync" && it.state == Thread.State.RUNNABLE }) {
        Thread.sleep(10)
    }
}

/** Lets the app's running server calls finish and post their replies to the main looper, without running those. */
fun awaitReplies() {
    val end = System.currentTimeMillis() + 10_000
    while (shadowOf(Looper.getMainLooper()).isIdle && System.currentTimeMillis() < end) Thread.sleep(10)
    awaitBackgroundCalls()
}

/** The texts of the shown TextViews (buttons too) under [view], in layout order. */
fun visibleTexts(view: View): List<String> = when {
    !view.isShown -> emptyList()
    view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
    view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
    else -> emptyList()
}

fun Activity.texts(): List<String> = visibleTexts(window.decorView)

/** Logs in as the app does, through LoginActivity, with a user of the stand-in server's seed. */
fun loginAs(username: String, password: String) {
    val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    login.findViewById<EditText>(R.id.username).setText(username)
    login.findViewById<EditText>(R.id.password).setText(password)
    login.findViewById<View>(R.id.login).performClick()
    waitFor("the login") { User(login).logInState }
}

/**
 * Takes a photo with the camera that [screen]'s camera button opens while the screen is made again
 * (as under memory pressure), and checks that the photo the camera wrote into [folder] is among its images.
 */
fun assertCameraPhotoOutlivesRecreation(screen: ActivityController<out Activity>, folder: String) {
    val app = RuntimeEnvironment.getApplication()
    val camera = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera"; name = "Camera" } }
    shadowOf(app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera)
    screen.get().findViewById<View>(R.id.choose_camera).performClick()
    val capture = shadowOf(screen.get()).nextStartedActivityForResult
    screen.recreate()
    val shot = File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), folder).listFiles()!!.single()
    shadowOf(screen.get()).receiveResult(capture.intent, Activity.RESULT_OK, null)
    shadowOf(Looper.getMainLooper()).idle()
    val images = screen.get().findViewById<RecyclerView>(R.id.recycler_image).adapter as AttachImageAdapter
    assertTrue(images.dataToString, images.dataToString!!.contains(shot.path))
}
