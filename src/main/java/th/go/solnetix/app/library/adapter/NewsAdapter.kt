package th.go.solnetix.app.library.adapter

import androidx.fragment.app.FragmentActivity

import th.go.solnetix.app.R
import th.go.solnetix.app.library.adapter.DetailRowAdapter.Take.*
import th.go.solnetix.app.main.DetailActivity

/**
 * News cards for a two-column grid: image, subject and date (create_date, "" when absent). A tap
 * opens DetailActivity with the Int id, the title "ข่าวสาร" and fn_name ("newsDetail" when absent).
 */
class NewsAdapter(parent_view: FragmentActivity) : DetailRowAdapter(
    parent_view, R.layout.list_news, DetailActivity::class.java,
    lineKey = "create_date", lineTake = OPTIONAL,
    fnTake = OPTIONAL, fnDefault = "newsDetail",
    titleTake = FIXED, titleDefault = "ข่าวสาร"
)
