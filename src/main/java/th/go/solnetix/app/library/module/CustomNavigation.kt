/*
 * Turns a navigation-drawer menu id into an activity launch, all inside init, so constructing the
 * object is the whole call and the instance holds nothing afterwards. Each matched id builds an
 * Intent from the given context, adds the start_position extra for TravelActivity entries, and
 * starts it. The current activity is never finished here. An id with no branch does nothing, since
 * the when has no else.
 */
package th.go.solnetix.app.library.module

import android.content.Context
import android.content.Intent

import th.go.solnetix.app.MainActivity
import th.go.solnetix.app.R
import th.go.solnetix.app.aboutus.BoardActivity
import th.go.solnetix.app.aboutus.InfoActivity
import th.go.solnetix.app.complain.ComplainActivity
import th.go.solnetix.app.complain.FollowComplainActivity
import th.go.solnetix.app.contact.ContactActivity
import th.go.solnetix.app.contactus.ContactusOtpActivity
import th.go.solnetix.app.ebook.EbookActivity
import th.go.solnetix.app.events.EventsActivity
import th.go.solnetix.app.gallery.GalleryActivity
import th.go.solnetix.app.map.MapsContactActivity
import th.go.solnetix.app.news.NewsActivity
import th.go.solnetix.app.service.ServiceActivity
import th.go.solnetix.app.travel.TravelActivity
import th.go.solnetix.app.travel.program_travel.ProgramTravelActivity

class CustomNavigation(context: Context,id:Int) {
    init {
        // Six items open TravelActivity and differ only in "start_position", numbered as the full
        // menu's tiles and TravelActivity's tabs: food 0, travel 1, hotel 2, otop 3, exercise 4.
        when (id) {
            // Plain branches like this one pass no extras, so the target opens in its default
            // state.
            R.id.nav_board -> {
                val intent = Intent(context, BoardActivity::class.java)
                context.startActivity(intent)
            }
            R.id.nav_calendar -> {
                val intent = Intent(context, EventsActivity::class.java)
                context.startActivity(intent)
            }
            R.id.nav_complain -> {
                val intent = Intent(context, ComplainActivity::class.java)
                context.startActivity(intent)
            }
            R.id.nav_contact -> {
                val intent = Intent(context, ContactActivity::class.java)
                context.startActivity(intent)
            }
            R.id.nav_contactus -> {
                // The contact-us entry opens ContactusOtpActivity, not ContactActivity, which
                // nav_contact opens.
                val intent = Intent(context, ContactusOtpActivity::class.java)
                context.startActivity(intent)
            }
            R.id.nav_ebook -> {
                val intent = Intent(context, EbookActivity::class.java)
                context.startActivity(intent)
            }
            R.id.nav_follow_complain -> {
                val intent = Intent(context, FollowComplainActivity::class.java)
                context.startActivity(intent)
            }
            // Position 0 is shared with nav_one_day_trip, so both ids land on the same
            // TravelActivity tab.
            R.id.nav_food -> {
                val intent = Intent(context, TravelActivity::class.java)
                intent.putExtra("start_position", 0)
                context.startActivity(intent)
            }
            R.id.nav_gallery -> {
                val intent = Intent(context, GalleryActivity::class.java)
                context.startActivity(intent)
            }
            R.id.nav_home -> {
                val intent = Intent(context, MainActivity::class.java)
                context.startActivity(intent)
            }
            R.id.nav_hotel -> {
                val intent = Intent(context, TravelActivity::class.java)
                intent.putExtra("start_position", 2)
                context.startActivity(intent)
            }
            R.id.nav_info -> {
                val intent = Intent(context, InfoActivity::class.java)
                context.startActivity(intent)
            }
            R.id.nav_map_contact -> {
                val intent = Intent(context, MapsContactActivity::class.java)
                context.startActivity(intent)
            }
            // nav_near_me maps to position 1 of TravelActivity rather than to a separate activity.
            R.id.nav_near_me -> {
                val intent = Intent(context, TravelActivity::class.java)
                intent.putExtra("start_position", 1)
                context.startActivity(intent)
            }
            R.id.nav_news -> {
                val intent = Intent(context, NewsActivity::class.java)
                context.startActivity(intent)
            }
            // Same extra as nav_food; changing one value without the other splits them onto
            // different tabs.
            R.id.nav_one_day_trip -> {
                val intent = Intent(context, TravelActivity::class.java)
                intent.putExtra("start_position", 0)
                context.startActivity(intent)
            }
            R.id.nav_otop -> {
                val intent = Intent(context, TravelActivity::class.java)
                intent.putExtra("start_position", 3)
                context.startActivity(intent)
            }
            // Travel programs have their own activity and take no start_position.
            R.id.nav_program_travel -> {
                val intent = Intent(context, ProgramTravelActivity::class.java)
                context.startActivity(intent)
            }
            // nav_service opens ServiceActivity; the bottom bar's near-me item opens
            // ServiceCenterActivity, a different class.
            R.id.nav_service -> {
                val intent = Intent(context, ServiceActivity::class.java)
                context.startActivity(intent)
            }
            // Position 4 is the highest index any branch passes.
            R.id.nav_travel_activity -> {
                val intent = Intent(context, TravelActivity::class.java)
                intent.putExtra("start_position", 4)
                context.startActivity(intent)
            }
        }
    }
}
