/*
 * A fragment, despite its name, that shows two tabbed pages: a map page and a graph page. After
 * the view exists, a NoSwipeViewPager gets a ManagerAdapter, and the TabLayout is bound to that
 * pager so the tab labels come from the adapter's page titles.
 */
package th.go.solnetix.app.service

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import com.google.android.material.tabs.TabLayout

import th.go.solnetix.app.R
import th.go.solnetix.app.library.utils.NoSwipeViewPager

class ManagerActivity : Fragment() {
    private lateinit var mFA: FragmentActivity
   override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,savedInstanceState: Bundle?): View? {
        var views: View = inflater.inflate(R.layout.activity_manager,container ,false)
        // The cast throws if the fragment's context is null or is not a FragmentActivity.
        mFA = context as FragmentActivity
        return views
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val vpPager = requireView().findViewById(R.id.viewPager) as NoSwipeViewPager
        // The pages are held by this fragment's own child fragment manager.
        val adapterViewPager = ManagerAdapter(childFragmentManager)
        vpPager.setAdapter(adapterViewPager)
        val tabLayout = requireView().findViewById(R.id.tabLayout) as TabLayout
        // The pager is looked up again here; it is the same view that received the adapter, so the
        // tabs match the adapter's two pages.
        tabLayout.setupWithViewPager(requireView().findViewById<NoSwipeViewPager>(R.id.viewPager));

    }
}
