/*
 * Hosts the map and graph tabs in a ViewPager linked to a TabLayout and opens on the tab named by
 * start_position. Results of permission requests and of started activities arrive at this
 * activity, and it passes each one on to every fragment attached to its fragment manager. Each tab
 * therefore sees every result, whatever request code it carries, and must pick out its own.
 */
package th.go.solnetix.app.ceo

import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout

import th.go.solnetix.app.R
import th.go.solnetix.app.ceo.fragment.GraphFragment
import th.go.solnetix.app.ceo.fragment.MapFragment
import th.go.solnetix.app.library.module.CustomNavigationBottom

/**
 * Manager screen with two tabs: the report map (MapFragment) and the report graphs
 * (GraphFragment). The extra "start_position" picks the tab shown first: 0 = map, 1 = graph.
 */
class MapGraphActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_map_graph)

        val viewPager = findViewById<ViewPager>(R.id.viewPager)
        viewPager.adapter = MapGraphAdapter(supportFragmentManager)
        findViewById<TabLayout>(R.id.tabLayout).setupWithViewPager(viewPager)
        // ViewPager limits the value to the range of pages: 5 opens the graph tab, and a negative
        // value opens the map tab.
        viewPager.currentItem = intent.getIntExtra("start_position", 0)
    }

    /** The map tab asks for location and its settings through this activity; their answers go back to the tabs. */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The result goes to every attached fragment, not only the visible tab, because the pager
        // can keep both tabs attached.
        supportFragmentManager.fragments.forEach { it.onActivityResult(requestCode, resultCode, data) }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Permission results reach every attached fragment in the same way as activity results.
        supportFragmentManager.fragments.forEach { it.onRequestPermissionsResult(requestCode, permissions, grantResults) }
    }

    fun customClickBottom(v: View) {
        CustomNavigationBottom(this, v.id)
    }

    /**
     * With this behaviour only the visible tab is resumed; the other attached tab stays merely
     * started.
     */
    private class MapGraphAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        override fun getItem(position: Int): Fragment {
            return when (position) {
                // Every position other than 1 gives the map, which matches getPageTitle's choice
                // of title.
                1 -> GraphFragment()
                else -> MapFragment()
            }
        }

        override fun getCount(): Int {
            return 2
        }

        override fun getPageTitle(position: Int): CharSequence {
            return when (position) {
                1 -> "กราฟ"
                else -> "แผนที่"
            }
        }
    }
}
