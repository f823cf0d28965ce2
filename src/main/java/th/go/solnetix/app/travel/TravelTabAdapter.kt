/*
 * Feeds a pager five tabs: position i shows titles[i] and gets a new TravelFragment built from
 * functions[i].
 */
package th.go.solnetix.app.travel

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

/**
 * The tabs of TravelActivity, in start_position order. Each tab is a TravelFragment listing one
 * server function.
 */
class TravelTabAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    private val titles = arrayOf("อาหาร", "ท่องเที่ยว", "ที่พัก", "สินค้า OTOP", "ออกกำลังกาย")
    private val functions = arrayOf("foodList", "travelList", "restList", "otopList", "exerciseList")

    /**
     * getCount comes from titles, so functions must hold at least as many entries or this index
     * throws.
     */
    override fun getItem(position: Int): Fragment = TravelFragment.newInstance(functions[position])

    override fun getCount(): Int = titles.size

    override fun getPageTitle(position: Int): CharSequence = titles[position]
}
