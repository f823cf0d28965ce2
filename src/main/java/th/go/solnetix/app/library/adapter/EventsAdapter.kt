package th.go.solnetix.app.library.adapter

import androidx.fragment.app.FragmentActivity

import th.go.solnetix.app.R
import th.go.solnetix.app.library.adapter.DetailRowAdapter.Take.*
import th.go.solnetix.app.travel.DetailActivityTravel

/**
 * Events list: image, subject and event date (required). A tap opens DetailActivityTravel with the
 * Int id, title_detail ("รายละเอียด" when absent) and fn_name ("events2Detail" when absent).
 */
class EventsAdapter(parent_view: FragmentActivity) : DetailRowAdapter(
    parent_view, R.layout.list_events, DetailActivityTravel::class.java,
    lineKey = "event_date", lineTake = REQUIRED,
    fnTake = OPTIONAL, fnDefault = "events2Detail",
    titleTake = OPTIONAL, titleDefault = "รายละเอียด"
)
