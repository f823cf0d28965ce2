package th.go.solnetix.app.library.adapter

import androidx.fragment.app.FragmentActivity

import th.go.solnetix.app.R
import th.go.solnetix.app.library.adapter.DetailRowAdapter.Take.*
import th.go.solnetix.app.travel.DetailActivityTravel

/**
 * Events of one month: image, subject and event date. A tap opens DetailActivityTravel exactly as
 * the featured event of Events2Activity does: Int id, title_detail, fn_name "events2Detail".
 * event_date and title_detail are required.
 */
class Events2ListAdapter(parent_view: FragmentActivity) : DetailRowAdapter(
    parent_view, R.layout.list_events, DetailActivityTravel::class.java,
    lineKey = "event_date", lineTake = REQUIRED,
    fnTake = FIXED, fnDefault = "events2Detail",
    titleTake = REQUIRED
)
