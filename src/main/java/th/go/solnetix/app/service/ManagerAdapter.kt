/*
 * Supplies the two pager pages, the map first and the graph second, with their Thai tab titles;
 * any other position falls back to the map.
 */
package th.go.solnetix.app.service

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

/**
 * The !! throws at construction if a null manager is passed.
 */
class ManagerAdapter(fm: FragmentManager?) : FragmentPagerAdapter(fm!!) {
    override fun getItem(position: Int): Fragment {
        when (position) {
            0 -> return ManagerMaps()
            1 -> return ManagerGraph()
            else -> return ManagerMaps()
        }
    }
    override fun getCount(): Int {
        // Fixed at two, so the else branches below are never reached through the pager.
        return 2
    }
    override fun getPageTitle(position: Int): CharSequence {
        when (position) {
            0 -> return "แผนที่"
            1 -> return "กราฟ"
            else -> return "แผนที่"
        }
    }
}
