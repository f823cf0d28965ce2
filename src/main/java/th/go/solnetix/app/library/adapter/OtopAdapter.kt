package th.go.solnetix.app.library.adapter

import androidx.fragment.app.FragmentActivity

import th.go.solnetix.app.R
import th.go.solnetix.app.library.adapter.DetailRowAdapter.Take.*
import th.go.solnetix.app.travel.DetailActivityTravel

/**
 * Local products (OTOP) for a two-column grid: image, subject and location ("" when absent). A tap
 * opens DetailActivityTravel with the Int id, title_detail ("รายละเอียด" when absent) and the
 * item's fn_name (required).
 */
class OtopAdapter(parent_view: FragmentActivity) : DetailRowAdapter(
    parent_view, R.layout.list_news, DetailActivityTravel::class.java,
    lineKey = "location", lineTake = OPTIONAL,
    fnTake = REQUIRED,
    titleTake = OPTIONAL, titleDefault = "รายละเอียด"
)
