package th.go.solnetix.app

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.FileProvider
import org.junit.Assert.fail
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import server.StandInServer
import th.go.solnetix.app.library.utils.User
import th.go.solnetix.app.main.LoginActivity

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
