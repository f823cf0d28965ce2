/*
 * Robolectric tests of how the app gets around: the home screen loaded from the server rule, the
 * drawer, the bottom bar, the full menu's tiles under each login class, the privacy banner,
 * logout, notification topics and the web pages' JavaScript bridge. Most checks click a view and
 * then pop the application's next started intent with started, comparing its class and extras, so
 * every test must read started intents in the order they were started. logIn fills the user store
 * and empties that queue before the screen under test is built, and tests that change the user
 * clear the user data before logging in as someone else.
 */
package th.go.solnetix.app

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.navigation.NavigationView
import com.google.firebase.messaging.FirebaseMessaging
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import th.go.solnetix.app.aboutus.BoardActivity
import th.go.solnetix.app.aboutus.InfoActivity
import th.go.solnetix.app.calendar.CalendarActivity
import th.go.solnetix.app.ceo.CeoMapActivity
import th.go.solnetix.app.ceo.GraphDetailActivity
import th.go.solnetix.app.ceo.MapDetailActivity
import th.go.solnetix.app.ceo.MapGraphActivity
import th.go.solnetix.app.citizenService.CitizenService2Activity
import th.go.solnetix.app.citizenService.CitizenServiceActivity
import th.go.solnetix.app.citizenService.ServiceBottomView
import th.go.solnetix.app.complain.ComplainActivity
import th.go.solnetix.app.complain.FollowComplainActivity
import th.go.solnetix.app.contact.ContactActivity
import th.go.solnetix.app.contactus.ContactusOtpActivity
import th.go.solnetix.app.contactus.FollowContactusActivity
import th.go.solnetix.app.document.DocumentActivity
import th.go.solnetix.app.ebook.EbookActivity
import th.go.solnetix.app.events.EventsActivity
import th.go.solnetix.app.events.EventsSearchActivity
import th.go.solnetix.app.events2.Events2Activity
import th.go.solnetix.app.fav.FavoriteActivity
import th.go.solnetix.app.follow.FollowActivity
import th.go.solnetix.app.follow.FollowServiceFormActivity
import th.go.solnetix.app.food.FoodActivity
import th.go.solnetix.app.gallery.GalleryActivity
import th.go.solnetix.app.library.helper.WebAppInterface
import th.go.solnetix.app.library.utils.User
import th.go.solnetix.app.live.LiveActivity
import th.go.solnetix.app.main.DetailActivity
import th.go.solnetix.app.main.LoginActivity
import th.go.solnetix.app.map.MapsContactActivity
import th.go.solnetix.app.moneycheck.MoneyCheckActivity
import th.go.solnetix.app.news.NewsActivity
import th.go.solnetix.app.news.NewsFragmentActivity
import th.go.solnetix.app.otop.OtopActivity
import th.go.solnetix.app.personal_board.PersonalBoardActivity
import th.go.solnetix.app.pet.PetActivity
import th.go.solnetix.app.provinceContent.ProvinceContentActivity
import th.go.solnetix.app.safety.SafetyActivity
import th.go.solnetix.app.safety.SafetyListActivity
import th.go.solnetix.app.service.ServiceActivity
import th.go.solnetix.app.service.ServiceCenterActivity
import th.go.solnetix.app.setting.SettingActivity
import th.go.solnetix.app.tax.TaxAdminActivity
import th.go.solnetix.app.tax.TaxListActivity
import th.go.solnetix.app.tax.TaxLoginActivity
import th.go.solnetix.app.tax.TaxWebViewActivity
import th.go.solnetix.app.travel.TravelActivity
import th.go.solnetix.app.travel.program_travel.ProgramTravelActivity
import th.go.solnetix.app.travelhighlight.TravelHighlightActivity
import th.go.solnetix.app.water.WaterActivity

/** The home screen, the drawer, the bottom bar, the full menu and the web pages' bridge back into the app. */
@RunWith(RobolectricTestRunner::class)
class HomeNavigationTest {
    /**
     * Runs around every test; the screens in these tests load their content and logins from the
     * server behind it.
     */
    @get:Rule
    val server = StandInServerRule()

    /**
     * Reads from the application's shadow, so it sees intents started by any activity, in order,
     * and returns null once they are used up.
     */
    private fun started(): Intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    /** Logs in through LoginActivity and forgets the home screen it goes on to. */
    private fun logIn(username: String, password: String) {
        // loginAs starts the home screen after the login, and that intent is dropped here so it is
        // not mistaken for the next one a test checks.
        loginAs(username, password)
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities()
    }

    private fun <T : Activity> next(cls: Class<T>): T {
        val intent = started()
        // The class is checked first, so a wrong screen fails here with both names rather than as
        // a crash inside the build.
        assertEquals(cls.name, intent.component!!.className)
        // The started intent is passed to the build, so the new screen gets the extras its caller
        // gave it.
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    private fun home(): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Waits until the first icon and information rows are bound and the banner has a page,
        // since the tests below tap those views directly.
        waitFor("the home screen") {
            listOf(R.id.rv_icon, R.id.rv_inform).all { main.findViewById<RecyclerView>(it).findViewHolderForAdapterPosition(0) != null } &&
                main.findViewById<ViewPager>(R.id.banner).childCount > 0
        }
        return main
    }

    private fun tap(list: RecyclerView, position: Int, id: Int) =
        list.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(id).performClick()

    private fun menu() = Robolectric.buildActivity(MenuAllActivity::class.java).setup().get()

    private fun shown(a: Activity, id: Int) = a.findViewById<View>(id).visibility == View.VISIBLE

    /**
     * Fails if any intent is still waiting, which includes intents not yet read by started.
     */
    private fun nothingStarted() = assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)

    /** Presses a button of the shown alert; its handler runs on the main looper. */
    private fun press(button: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        // The button's handler is run on the main looper, so it has finished before the assertions
        // that follow.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun homeLoadsFromTheServerAndEachTapOpensItsScreen() {
        val main = home()
        // The three texts come from the icon, information and banner lists, all loaded from the
        // server.
        assertTrue(main.texts().containsAll(listOf("งานทะเบียนราษฎร", "ไฟถนนดับหน้าโรงเรียน", "เที่ยวริมโขงหนึ่งวัน")))

        tap(main.findViewById(R.id.rv_icon), 0, R.id.list)
        assertEquals(CitizenServiceActivity::class.java.name, started().component!!.className)

        tap(main.findViewById(R.id.rv_inform), 0, R.id.list)
        val inform = started()
        assertEquals(MapDetailActivity::class.java.name, inform.component!!.className)
        // The information row passes its id as a String, while the banner and the news pass it as
        // an Int.
        assertEquals("1", inform.getStringExtra("id"))

        main.findViewById<ViewPager>(R.id.banner).getChildAt(0).findViewById<View>(R.id.img).performClick()
        val highlight = started()
        assertEquals(TravelHighlightActivity::class.java.name, highlight.component!!.className)
        assertEquals(1, highlight.getIntExtra("id", 0))

        val news = newsList(main)
        // The title is the row's first visible text.
        assertEquals("เทศบาลจัดกิจกรรมวันเด็กแห่งชาติ", visibleTexts(news.findViewHolderForAdapterPosition(0)!!.itemView)[0])
        tap(news, 0, R.id.list)
        val detail = started()
        assertEquals(DetailActivity::class.java.name, detail.component!!.className)
        assertEquals(1, detail.getIntExtra("id", 0))
        assertEquals("newsDetail", detail.getStringExtra("fn_name"))
        assertEquals("ข่าวสาร", detail.getStringExtra("title"))
    }

    @Test
    fun drawerItemsOpenTheirScreens() {
        val main = home()
        // The one-day trip, near-me and travel-activity items all open TravelActivity.
        val items = listOf(
            R.id.nav_home to MainActivity::class.java, R.id.nav_news to NewsActivity::class.java,
            R.id.nav_calendar to EventsActivity::class.java, R.id.nav_ebook to EbookActivity::class.java,
            R.id.nav_complain to ComplainActivity::class.java, R.id.nav_contact to ContactActivity::class.java,
            R.id.nav_board to BoardActivity::class.java, R.id.nav_info to InfoActivity::class.java,
            R.id.nav_contactus to ContactusOtpActivity::class.java, R.id.nav_gallery to GalleryActivity::class.java,
            R.id.nav_service to ServiceActivity::class.java, R.id.nav_follow_complain to FollowComplainActivity::class.java,
            R.id.nav_map_contact to MapsContactActivity::class.java, R.id.nav_program_travel to ProgramTravelActivity::class.java,
            R.id.nav_one_day_trip to TravelActivity::class.java, R.id.nav_near_me to TravelActivity::class.java,
            R.id.nav_travel_activity to TravelActivity::class.java)
        val drawer = main.findViewById<NavigationView>(R.id.nav_view).menu
        for ((item, cls) in items) {
            // performIdentifierAction runs the item's action as if it had been selected in the
            // drawer.
            drawer.performIdentifierAction(item, 0)
            assertEquals(cls.name, started().component!!.className)
        }
        // Even the home item starts MainActivity anew without finishing this one.
        assertFalse(main.isFinishing)

        // The travel items open the tab of their name, numbered as the full menu numbers them.
        for ((item, tab) in listOf(R.id.nav_food to "อาหาร", R.id.nav_hotel to "ที่พัก", R.id.nav_otop to "สินค้า OTOP")) {
            drawer.performIdentifierAction(item, 0)
            val travel = next(TravelActivity::class.java)
            val pager = travel.findViewById<ViewPager>(R.id.viewPager)
            // The pager's current page shows that the item opened the right tab and not just
            // TravelActivity.
            assertEquals(tab, pager.adapter!!.getPageTitle(pager.currentItem))
        }
    }

    @Test
    fun bottomBarOpensMenuHomeNearQuestionsAndReport() {
        val main = home()
        main.findViewById<View>(R.id.btm_nav_menu).performClick()
        assertEquals(MenuAllActivity::class.java.name, started().component!!.className)
        assertFalse(main.isFinishing)

        // Near: the location permission is asked for first; only with it does the tap open the map.
        main.findViewById<View>(R.id.btm_nav_near).performClick()
        // The tap asks for the permission under request code 100 and opens nothing else.
        assertEquals(100, shadowOf(main).lastRequestedPermission.requestCode)
        // The permission request is recorded as a started intent with this action, so it is read
        // here before nothingStarted checks that the map did not open.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", started().action)
        nothingStarted()
        shadowOf(main).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        main.findViewById<View>(R.id.btm_nav_near).performClick()
        // With the permission granted, the same tap opens the service center screen.
        assertEquals(ServiceCenterActivity::class.java.name, started().component!!.className)

        main.findViewById<View>(R.id.btm_nav_qa).performClick()
        assertTrue(ShadowDialog.getLatestDialog() is ServiceBottomView)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)

        // Report: a logged-out user logs in first and then lands on the reports.
        main.findViewById<View>(R.id.btm_nav_safety).performClick()
        val login = next(LoginActivity::class.java)
        login.findViewById<TextView>(R.id.username).text = "0812345678"
        login.findViewById<TextView>(R.id.password).text = "user1234"
        login.findViewById<View>(R.id.login).performClick()
        // The login screen finishes itself once the server accepts the user.
        waitFor("the login") { login.isFinishing }
        // After the login the redirect opens the reports.
        assertEquals(SafetyListActivity::class.java.name, started().component!!.className)
        main.findViewById<View>(R.id.btm_nav_safety).performClick()
        // Now logged in, the same tap skips the login.
        assertEquals(SafetyListActivity::class.java.name, started().component!!.className)

        main.findViewById<View>(R.id.btm_nav_home).performClick()
        assertEquals(MainActivity::class.java.name, started().component!!.className)
        // Unlike the drawer's home item, the bottom bar's home finishes the current home screen.
        assertTrue(main.isFinishing)
    }

    @Test
    fun menuTilesOpenTheirScreensOrLoginFirst() {
        val menu = menu()
        // Clicks a tile and returns the intent it started; a tile that starts nothing returns null
        // and the caller's use of it then fails.
        val open = { id: Int -> menu.findViewById<View>(id).performClick(); started() }

        val news = open(R.id.news_important_menu)
        assertEquals(NewsFragmentActivity::class.java.name, news.component!!.className)
        assertEquals("newsImportantList", news.getStringExtra("fn_name"))
        assertEquals("ข่าวสำคัญ", news.getStringExtra("title"))
        assertEquals("news_datacenter", open(R.id.document_menu).getStringExtra("cmd"))
        // The MoneyCheckActivity check runs inside also, so the extra is read from the same
        // intent.
        assertEquals("2", open(R.id.mon2).also { assertEquals(MoneyCheckActivity::class.java.name, it.component!!.className) }.getStringExtra("menu"))
        assertEquals("contentPrivacyPolicy", open(R.id.policy_menu).getStringExtra("menu"))
        assertEquals(FavoriteActivity::class.java.name, open(R.id.favourite_menu).component!!.className)
        for ((tile, position) in listOf(R.id.food_menu to 0, R.id.travel_menu to 1, R.id.exercise_menu to 4)) {
            // These tiles open a screen at a given tab, and -1 is the fallback if the extra is
            // missing.
            assertEquals(position, open(tile).getIntExtra("start_position", -1))
        }

        // Tiles that need an account send a logged-out user to login, naming where to go after it.
        for ((tile, redirect) in listOf(R.id.safety_menu to "SafetyListActivity", R.id.safety_follow_menu to "FollowActivity",
                R.id.contactus_follow_menu to "FollowContactusActivity", R.id.tax_login to "TaxLoginActivity",
                R.id.water_login to "WaterLoginActivity", R.id.pet_list to "PetActivity")) {
            val login = open(tile)
            assertEquals(LoginActivity::class.java.name, login.component!!.className)
            // The redirect is a class's simple name in a string, not a class object.
            assertEquals(redirect, login.getStringExtra("redirect"))
        }
        assertFalse(menu.isFinishing)
        open(R.id.setting_menu)
        // Of the tiles tried, only the setting tile finishes the menu behind it.
        assertTrue(menu.isFinishing)
    }

    @Test
    fun menuTilesFollowTheLoginAndTheUserClass() {
        val guest = menu()
        assertTrue(shown(guest, R.id.menu_login))
        assertFalse(shown(guest, R.id.setting_menu) || shown(guest, R.id.showForAdmin) || shown(guest, R.id.logout_button))
        guest.findViewById<View>(R.id.menu_login).performClick()
        // The login from the menu returns to the home screen.
        assertEquals("MainActivity", started().getStringExtra("redirect"))

        logIn("0812345678", "user1234")
        val member = menu()
        // The member's full name shows in the menu header.
        assertEquals("สมชาย ใจดี", member.findViewById<TextView>(R.id.text_mail).text.toString())
        assertTrue(shown(member, R.id.setting_menu) && shown(member, R.id.logout_button))
        assertFalse(shown(member, R.id.menu_login) || shown(member, R.id.showForAdmin))
        member.findViewById<View>(R.id.tax_login).performClick()
        val tax = started()
        assertEquals(TaxLoginActivity::class.java.name, tax.component!!.className)
        // The same tile that sends a guest to login sends a member to the tax login with its menu
        // set to tax.
        assertEquals("tax", tax.getStringExtra("menu"))
        member.findViewById<View>(R.id.pet_list).performClick()
        assertEquals(PetActivity::class.java.name, started().component!!.className)
        member.findViewById<View>(R.id.setting_menu).performClick()
        assertEquals(SettingActivity::class.java.name, started().component!!.className)

        // Admins get the admin panel and its maps, and are refused the citizens' own services.
        User(member).clearUserData()
        logIn("admin", "admin1234")
        val admin = menu()
        assertTrue(shown(admin, R.id.showForAdmin) && shown(admin, R.id.ceo_map) && shown(admin, R.id.safety_admin))
        admin.findViewById<View>(R.id.safety_admin).performClick()
        val map = started()
        assertEquals(MapGraphActivity::class.java.name, map.component!!.className)
        // The admin safety tile opens the map and graph screen at tab 1.
        assertEquals(1, map.getIntExtra("start_position", -1))
        admin.findViewById<View>(R.id.admin_water_menu).performClick()
        assertEquals("water", started().getStringExtra("menu"))
        admin.findViewById<View>(R.id.tax_login).performClick()
        nothingStarted()
        // The admin is refused the tax tile with a toast, and no screen starts.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("User ดังกล่าวไม่สามารถใช้งานส่วนนี้ได้"))

        User(admin).clearUserData()
        logIn("superadmin", "super1234")
        // The superadmin also gets the admin panel.
        assertTrue(shown(menu(), R.id.showForAdmin))
    }

    @Test
    fun privacyPolicyBannerShowsUntilTheUserAccepts() {
        logIn("0812345678", "user1234")
        val accepted = menu()
        waitFor("the policy answer") { accepted.jo != null }
        // This user has already accepted the policy, so once the server has answered no banner
        // shows.
        assertFalse(shown(accepted, R.id.policyView))
        User(accepted).clearUserData()

        logIn("0899990000", "manee1234")
        val menu = menu()
        // This user has not accepted, so the banner appears once the answer comes back.
        waitFor("the policy banner") { shown(menu, R.id.policyView) }
        menu.findViewById<View>(R.id.poilcyText).performClick()
        // The banner's text opens the policy content, the same page as the menu's policy tile.
        assertEquals("contentPrivacyPolicy", started().getStringExtra("menu"))
        menu.findViewById<View>(R.id.poilcyBtn).performClick()
        // Accepting closes the banner.
        waitFor("the banner to close") { !shown(menu, R.id.policyView) }

        val again = menu()
        waitFor("the policy answer") { again.jo != null }
        // A menu opened again after the accept shows no banner, so the accept reached the server.
        assertFalse(shown(again, R.id.policyView))

        // With no answer from the server the menu still opens.
        System.setProperty("server.url", "http://localhost:1/")
        val offline = menu()
        val end = System.currentTimeMillis() + 1500
        // Waits 1.5 seconds of wall time, giving the failed call time to come back before the menu
        // is checked.
        waitFor("the unanswered call") { System.currentTimeMillis() > end }
        // The logged-in menu is still shown without the policy answer.
        assertTrue(shown(offline, R.id.logout_button))
    }

    @Test
    fun menuLogoutAsksFirstThenForgetsTheUser() {
        logIn("admin", "admin1234")
        val menu = menu()
        menu.findViewById<View>(R.id.logout_button).performClick()
        // Cancelling the question keeps the user logged in.
        press(AlertDialog.BUTTON_NEGATIVE)
        assertTrue(User(menu).logInState)

        menu.findViewById<View>(R.id.logout_button).performClick()
        press(AlertDialog.BUTTON_POSITIVE)
        assertFalse(User(menu).logInState)
        assertEquals("ออกจากระบบแล้ว", ShadowToast.getTextOfLatestToast())
        assertEquals(MainActivity::class.java.name, started().component!!.className)
        assertTrue(shown(menu, R.id.menu_login))
        // After the logout the menu shows the guest's tiles at once, without being rebuilt.
        assertFalse(shown(menu, R.id.logout_button) || shown(menu, R.id.setting_menu) || shown(menu, R.id.showForAdmin))
    }

    @Test
    fun homeSubscribesTheNotificationTopicsUnlessTheSettingIsOff() {
        val topics = listOf("newsList", "notificationList")
        // Unsubscribing first means the assertion depends only on this launch of the home screen.
        topics.forEach { FirebaseMessaging.getInstance().unsubscribeFromTopic(it) }
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertTrue(FirebaseMessaging.getSubscribedTopics().containsAll(topics))

        topics.forEach { FirebaseMessaging.getInstance().unsubscribeFromTopic(it) }
        val app = RuntimeEnvironment.getApplication()
        app.getSharedPreferences(app.getString(R.string.setting_shared_preferences_key), Context.MODE_PRIVATE).edit()
            .putBoolean(app.getString(R.string.notify_on_off_key), false).commit()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertFalse(FirebaseMessaging.getSubscribedTopics().any { it in topics })
    }

    @Test
    fun webPagesGoBackIntoTheApp() {
        logIn("admin", "admin1234")
        val menu = menu()
        menu.findViewById<View>(R.id.admin_tax_menu).performClick()
        val tax = next(TaxAdminActivity::class.java)
        // The tax page's WebView registers the bridge under the name android, which the page's
        // script calls.
        val bridge = shadowOf(tax.findViewById<WebView>(R.id.webView)).getJavascriptInterface("android") as WebAppInterface

        bridge.gotoMain()
        assertEquals(MainActivity::class.java.name, started().component!!.className)
        bridge.gotoList()
        val pets = started()
        assertEquals(PetActivity::class.java.name, pets.component!!.className)
        // Going to the list sends an empty sort_by extra.
        assertEquals("", pets.getStringExtra("sort_by"))
        bridge.gotoMainAndUpdateUser()
        val update = started()
        assertEquals(MainActivity::class.java.name, update.component!!.className)
        // The updateUser extra of 1 is what tells the home screen to refresh the user.
        assertEquals("1", update.getStringExtra("updateUser"))
    }

    @Test
    fun logoutOnEachDrawerScreenShowsTheLoggedOutHeader() {
        val app = RuntimeEnvironment.getApplication()
        val screens = listOf(PersonalBoardActivity::class.java, ProvinceContentActivity::class.java, SettingActivity::class.java,
            GraphDetailActivity::class.java, CitizenServiceActivity::class.java, CitizenService2Activity::class.java,
            TaxAdminActivity::class.java, TaxListActivity::class.java, WaterActivity::class.java, TaxWebViewActivity::class.java,
            CeoMapActivity::class.java, Events2Activity::class.java, DocumentActivity::class.java, FollowActivity::class.java,
            FollowServiceFormActivity::class.java, TaxLoginActivity::class.java, SafetyActivity::class.java,
            FollowComplainActivity::class.java, NewsActivity::class.java, FollowContactusActivity::class.java, LiveActivity::class.java)
        // Each screen logs in afresh, because the logout on the screen before clears the user.
        for (cls in screens) {
            logIn("0812345678", "user1234")
            val intent = Intent(app, cls)
            // The tax pages need their "menu", the report form its "cid", as their callers give them.
            if (cls.simpleName.startsWith("Tax")) intent.putExtra("menu", "tax")
            if (cls == SafetyActivity::class.java) intent.putExtra("cid", "1")
            // The extras are set before the build, so the screen's onCreate reads them.
            val screen = Robolectric.buildActivity(cls, intent).setup().get()
            // Each screen declares a public logout method, called here by reflection because the
            // classes share no type that declares it.
            cls.getMethod("logout").invoke(screen)
            val header = screen.findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)
            // The class name is the message, so a failure names the screen whose header is wrong.
            assertEquals(cls.simpleName, View.VISIBLE, header.findViewById<View>(R.id.not_login).visibility)
            assertEquals(cls.simpleName, View.GONE, header.findViewById<View>(R.id.loged_in).visibility)
        }
    }

    @Test
    fun drawerScreensShowTheLoginTheyReturnFrom() {
        for (cls in listOf(ContactActivity::class.java, OtopActivity::class.java, FoodActivity::class.java, EventsSearchActivity::class.java,
                BoardActivity::class.java, MapsContactActivity::class.java, CalendarActivity::class.java, EbookActivity::class.java)) {
            // The controller is kept, not just the activity, so the test can stop and resume the
            // screen.
            val screen = Robolectric.buildActivity(cls).setup()
            val header = screen.get().findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)
            assertEquals(cls.simpleName, View.VISIBLE, header.findViewById<View>(R.id.not_login).visibility)
            // The drawer's login opens over the screen, which shows the member when it is back.
            screen.pause().stop()
            logIn("0812345678", "user1234")
            screen.start().resume()
            // The header only changes on resume, so this shows the screen rereads the user when it
            // comes back.
            assertEquals(cls.simpleName, View.VISIBLE, header.findViewById<View>(R.id.loged_in).visibility)
            assertEquals("สมชาย ใจดี", header.findViewById<TextView>(R.id.fullname).text.toString())
            // Clearing the user leaves the next screen logged out for its first check.
            User(screen.get()).clearUserData()
        }
    }

    /** The first news tab's list, once its rows are laid out. */
    private fun newsList(main: FragmentActivity): RecyclerView {
        // FragmentPagerAdapter tags its fragments as android:switcher, then the pager id, then the
        // position, so position 0 finds the first tab.
        val tag = "android:switcher:" + R.id.news_pager + ":0"
        waitFor("the news") {
            main.supportFragmentManager.findFragmentByTag(tag)?.view?.findViewById<RecyclerView>(R.id.recyclerview)
                ?.findViewHolderForAdapterPosition(0) != null
        }
        // The fragment's view exists here, because the wait above only ends once its first row is
        // bound.
        return main.supportFragmentManager.findFragmentByTag(tag)!!.requireView().findViewById(R.id.recyclerview)
    }
}
