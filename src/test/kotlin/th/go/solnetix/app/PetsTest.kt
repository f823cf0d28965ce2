/*
 * Walks the pet screens: a guest reaching pets from the menu through login, the pet list and
 * detail, vaccinations, the status dialog, and the refusal shown to the admin account. next reads
 * each started intent, checks its class and builds that screen, so a flow is a chain of next
 * calls. row lays the list out at a fixed size so that row views exist without a window. Login
 * goes either through LoginActivity or through loginAs, and the admin test clears the stored user
 * before switching accounts.
 */
package th.go.solnetix.app

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.RadioButton
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import th.go.solnetix.app.library.service.BaseURL
import th.go.solnetix.app.library.service.HttpService
import th.go.solnetix.app.main.LoginActivity
import th.go.solnetix.app.pet.PetActivity
import th.go.solnetix.app.pet.PetDetailActivity
import th.go.solnetix.app.pet.PetVaccineActivity
import th.go.solnetix.app.tax.TaxLoginActivity
import th.go.solnetix.app.tax.TaxWebViewActivity
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PetsTest {
    @get:Rule
    val server = StandInServerRule()

    /**
     * The exact toast text both admin paths compare against.
     */
    private val refusal = "User ดังกล่าวไม่สามารถใช้งานส่วนนี้ได้ หากต้องใช้งานกรุณาออกจากระบบ Admin ก่อน"

    /** A guest taps [tile] on the menu and logs in as the member; the pet screen that follows. */
    private fun petsAfterLoginFrom(tile: Int): PetActivity {
        val menu = Robolectric.buildActivity(MenuAllActivity::class.java).setup().get()
        menu.findViewById<View>(tile).performClick()
        // A guest's tap on a pet tile starts login first.
        val login = next(menu, LoginActivity::class.java)
        login.findViewById<EditText>(R.id.username).setText("0812345678")
        login.findViewById<EditText>(R.id.password).setText("user1234")
        login.findViewById<View>(R.id.login).performClick()
        // Login finishes itself once it succeeds, and only then has it started the pet screen.
        waitFor("the login") { login.isFinishing }
        return next(login, PetActivity::class.java)
    }

    @Test
    fun petListAfterLoginOpensDetailAndEdit() {
        val pets = petsAfterLoginFrom(R.id.pet_list)
        val list = pets.findViewById<RecyclerView>(R.id.recyclerview)
        waitFor("the pets") { list.adapter!!.itemCount == 2 }
        // Laying the list out binds both rows before their texts are read.
        val first = row(list, 0)
        assertTrue(visibleTexts(list).containsAll(listOf("ด่างน้อย", "NP-0001", "มิวมิว", "NP-0002")))

        first.findViewById<View>(R.id.petDetail).performClick()
        val detail = next(pets, PetDetailActivity::class.java)
        waitFor("the pet's detail") { detail.texts().contains("ด่างน้อย") }
        assertTrue(detail.texts().containsAll(listOf("3 ปี 2 เดือน", "สุนัขพันธุ์ไทย", "ทำหมันแล้ว", "ขาวดำ")))
        // A pet the server does not know only closes the loading dialog.
        Robolectric.buildActivity(PetDetailActivity::class.java, Intent(detail.intent).putExtra("id", "99")).setup()
        awaitBackgroundCalls()
        waitFor("the loading dialog to close") { !ShadowDialog.getLatestDialog().isShowing }
        // Extras without the sort key give the plain list.
        val plain = Robolectric.buildActivity(PetActivity::class.java, Intent().putExtra("title", "สัตว์เลี้ยง")).setup().get()
        waitFor("the plain list") { plain.findViewById<RecyclerView>(R.id.recyclerview).adapter?.itemCount == 2 }

        detail.findViewById<View>(R.id.editPet).performClick()
        // The edit button goes through TaxLoginActivity, which then starts the web view.
        val edit = next(next(detail, TaxLoginActivity::class.java), TaxWebViewActivity::class.java)
        val url = shadowOf(edit.findViewById<WebView>(R.id.webView)).lastLoadedUrl
        // The loaded URL must end with a redirect to pet 1's edit page under the app's base URL.
        assertTrue(url, url.endsWith("&redirect=" + BaseURL().baseurl + "pet/editApp/1"))
    }

    @Test
    fun vaccinationsAndStatusDialog() {
        val pets = petsAfterLoginFrom(R.id.pet_vaccine)
        val list = pets.findViewById<RecyclerView>(R.id.recyclerview)
        waitFor("the vaccinated pets") { list.adapter!!.itemCount > 0 }
        // Any rows are awaited first, then exactly one is required: the vaccine list shows one
        // pet.
        assertEquals(1, list.adapter!!.itemCount)

        row(list, 0).findViewById<View>(R.id.petVaccine).performClick()
        val shots = next(pets, PetVaccineActivity::class.java)
        val shotList = shots.findViewById<RecyclerView>(R.id.recyclerview)
        waitFor("the vaccinations") { shotList.adapter!!.itemCount == 2 }
        // Lays out the shot list so its rows' texts can be read.
        row(shotList, 0)
        assertTrue(shots.texts().containsAll(listOf("ด่างน้อย", "NP-0001", "12 ก.พ. 2569", "ดำเนินการเรียบร้อย")))

        // The status button in the same row opens the status dialog.
        row(list, 0).findViewById<View>(R.id.petStatus).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<RadioButton>(R.id.status3)!!.performClick()
        dialog.findViewById<View>(R.id.dg_send)!!.performClick()
        // Polls pet 1's detail on the server until it reports the new status, so the send is known
        // to have landed.
        waitFor("the new status") { HttpService("petDetail", """{"id":1}""").execute().contains("สูญหาย") }
        // Advances the main looper clock by one second so delayed work from the answer runs before
        // the dialog is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertFalse(dialog.isShowing)
    }

    @Test
    fun adminsAreRefusedAndEmptyVaccinationsShowNotFound() {
        loginAs("0812345678", "user1234")
        // An empty sort_by still gives the full list of two pets.
        val pets = Robolectric.buildActivity(PetActivity::class.java, Intent().putExtra("sort_by", "")).setup().get()
        pets.findViewById<View>(R.id.btnRegisPet).performClick()
        // For a member, registering starts TaxLoginActivity tagged with the pet menu.
        assertEquals("pet", next(pets, TaxLoginActivity::class.java).intent.getStringExtra("menu"))
        val list = pets.findViewById<RecyclerView>(R.id.recyclerview)
        waitFor("the pets") { list.adapter!!.itemCount == 2 }
        // The second pet has no vaccinations, so its vaccine screen shows not_found.
        row(list, 1).findViewById<View>(R.id.petVaccine).performClick()
        val none = next(pets, PetVaccineActivity::class.java)
        waitFor("not found") { none.findViewById<View>(R.id.not_found).isShown }

        th.go.solnetix.app.library.utils.User(pets).clearUserData()
        loginAs("admin", "admin1234")
        val menu = Robolectric.buildActivity(MenuAllActivity::class.java).setup().get()
        // Drops the intents the menu started while being built, so the null below reflects only
        // the tap.
        shadowOf(menu).clearNextStartedActivities()
        menu.findViewById<View>(R.id.pet_list).performClick()
        assertEquals(refusal, ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(menu).nextStartedActivity)

        // With sort_by vaccine, the admin gets the same refusal from the register button.
        val adminPets = Robolectric.buildActivity(PetActivity::class.java, Intent().putExtra("sort_by", "vaccine")).setup().get()
        adminPets.findViewById<View>(R.id.btnRegisPet).performClick()
        assertEquals(refusal, ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(adminPets).nextStartedActivity)
    }

    /**
     * Measures and lays out the list at 1080 by 5000 pixels so it creates holders without being
     * attached to a window. A position beyond that height stays unbound and the !! throws.
     */
    private fun row(list: RecyclerView, position: Int): View {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 5000)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * Pops the next started intent, asserts it targets type, and builds that screen. With no
     * intent left, reading component throws.
     */
    private fun <T : Activity> next(from: Activity, type: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(type.name, intent.component!!.className)
        return Robolectric.buildActivity(type, intent).setup().get()
    }
}
