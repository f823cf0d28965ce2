/*
 * Starts the app the way the launcher does: it reads the package's launch intent, loads the
 * activity class that intent names, and runs that activity through Robolectric's setup. Once the
 * home screen's icon list has items, it prints every text the screen shows and asserts that one
 * category name is among them. It saves a PNG of the screen only when the graphics mode property
 * is NATIVE.
 */
package th.go.solnetix.app

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/**
 * The start: the manifest's launcher activity, launched as Android launches it, against the
 * stand-in server. tools/start.sh runs this test alone: it prints the texts the first screen
 * shows, and saves target/screenshots/start.png where Robolectric's native graphics runs.
 */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule
    val server = StandInServerRule()

    @Test
    fun startShowsTheHomeScreen() {
        val app = RuntimeEnvironment.getApplication()
        // The !! fails the test at once if the manifest declares no launcher activity for this
        // package.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // The class name is read from the manifest at run time, so the compiler cannot check the
        // cast to an Activity subclass.
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<out Activity>
        val activity = Robolectric.buildActivity(launcher, launch).setup().get()
        // The condition counts items instead of checking the list once, because the list fills
        // only after the services are loaded.
        waitFor("the home screen's services") { activity.findViewById<RecyclerView>(R.id.rv_icon).adapter!!.itemCount > 0 }

        val texts = activity.texts()
        println("== " + launcher.simpleName + " shows:")
        texts.forEach { println("   " + it) }
        assertTrue(texts.toString(), texts.contains("งานทะเบียนราษฎร"))
        // Drawing the view produces real pixels only in native graphics mode, so the screenshot is
        // skipped in every other mode.
        if (System.getProperty("robolectric.graphicsMode") == "NATIVE") screenshot(activity)
    }

    private fun screenshot(activity: Activity) {
        val view = activity.window.decorView
        // The bitmap takes the decor view's laid-out size, which must be non-zero, because
        // createBitmap throws on a zero width or height.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/screenshots/start.png")
        file.parentFile.mkdirs()
        // PNG is lossless, so the quality of 100 has no effect, and use closes the stream even if
        // compress throws.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== screenshot: " + file.absolutePath)
    }
}
