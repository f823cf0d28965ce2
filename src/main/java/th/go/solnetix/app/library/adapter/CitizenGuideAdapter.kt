package th.go.solnetix.app.library.adapter

import androidx.fragment.app.FragmentActivity

import th.go.solnetix.app.R
import th.go.solnetix.app.library.adapter.DetailRowAdapter.Take.*
import th.go.solnetix.app.citizenGuide.CitizenGuideDetailActivity

/**
 * Citizen-guide entries of one category (no second line). A tap opens CitizenGuideDetailActivity
 * with the Int id, the title_detail ("คู่มือประชาชน" when absent) and fn_name (null when absent).
 */
class CitizenGuideAdapter(parent_view: FragmentActivity) : DetailRowAdapter(
    parent_view, R.layout.list_normal, CitizenGuideDetailActivity::class.java,
    fnTake = OPTIONAL, fnDefault = null,
    titleTake = OPTIONAL, titleDefault = "คู่มือประชาชน"
)
