/*
 * onCreate sets up the shared Prefs store first. It then hangs TravelTabAdapter's tabs on the
 * ViewPager and links the TabLayout to it. The start_position extra is applied last, once the
 * adapter knows how many tabs there are.
 */
package th.go.solnetix.app.travel

import android.content.Context
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import com.pixplicity.easyprefs.library.Prefs

import kotlinx.android.synthetic.main.activity_travel.*

import th.go.solnetix.app.R
import th.go.solnetix.app.library.module.CustomNavigationBottom

/**
 * Places in tabs: food, travel, hotel, local products (OTOP) and exercise, each a paged list of
 * TravelFragment. "start_position" picks the tab that opens first, in the order of the menu tiles:
 * food 0, travel 1, hotel 2, otop 3, exercise 4.
 */
class TravelActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_travel)

        // TravelFragmentAdapter keeps likes and bookmarks in Prefs.
        Prefs.Builder()
            .setContext(this)
            .setMode(Context.MODE_PRIVATE)
            .setPrefsName(packageName)
            .setUseDefaultSharedPreference(true)
            .build()

        val adapter = TravelTabAdapter(supportFragmentManager)
        viewPager.adapter = adapter
        // Every tab stays loaded, so switching back does not reload its list.
        viewPager.offscreenPageLimit = adapter.count
        tabLayout.setupWithViewPager(viewPager)

        val startPosition = intent.getIntExtra("start_position", 0)
        // Out-of-range values, such as 7 or -1, are ignored, and the first tab opens.
        if (startPosition in 0 until adapter.count) {
            viewPager.currentItem = startPosition
        }
    }

    fun customClickBottom(v: View) {
        CustomNavigationBottom(this, v.id)
    }
}
