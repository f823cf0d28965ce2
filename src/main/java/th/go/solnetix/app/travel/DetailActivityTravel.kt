/*
 * Shows one detail record fetched from a remote service, where both the record id and the service
 * function name come from the launching intent. setupDetail posts the id as JSON through
 * HttpService on a background thread, and updateDetail then fills the layout from the returned
 * object: dates, countdown, contact fields, HTML description, image pager, share, navigation,
 * comments, likes and bookmarks. Likes and bookmarks persist in Prefs, so Prefs must be built in
 * onCreate before the first fetch. Like and unlike are sent to the same service, and the server's
 * reply updates the like count.
 */
package th.go.solnetix.app.travel

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.LightingColorFilter
import android.net.Uri
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager

import com.google.gson.Gson
import com.pixplicity.easyprefs.library.Prefs

import kotlinx.android.synthetic.main.activity_travel_detail.*

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.json.JSONException
import org.json.JSONObject

import th.go.solnetix.app.R
import th.go.solnetix.app.library.Object.GsonObject
import th.go.solnetix.app.library.adapter.TopDetailImageAdapter2
import th.go.solnetix.app.library.service.HttpService
import th.go.solnetix.app.library.service.JSArrayObject
import th.go.solnetix.app.library.utils.ImageUtils
import th.go.solnetix.app.library.utils.LinkUtils

class DetailActivityTravel : AppCompatActivity() {

    /**
     * Record id sent to the service; it is also the value stored in the bookmark set.
     */
    private var id: Int = 0
    /**
     * Service function name; it also selects the bookmark set key and some UI branches.
     */
    private var fn_name = ""
    /**
     * Only these function names get the like and comment buttons in updateDetail.
     */
    private val appTravel = arrayOf("travelDetail", "eatDetail", "restDetail", "events2Detail", "exerciseDetail")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_travel_detail)
        // Both extras are required, and the !! throws if the intent carries no extras or no
        // fn_name.
        id = intent.extras!!.getInt("id")
        fn_name = intent.extras!!.getString("fn_name")!!

        // Prefs must be configured before setupDetail, because likes and bookmarks read it while
        // the response is applied.
        Prefs.Builder()
                .setContext(this)
                .setMode(Context.MODE_PRIVATE)
                .setPrefsName(packageName)
                .setUseDefaultSharedPreference(true)
                .build()

        this.setupDetail()

        back.setOnClickListener { finish() }

    }


    /**
     * Swaps between the spinner and the content; exactly one of the two is visible after each
     * call.
     */
    private fun showProgress(isShow: Boolean) {

        if (!isShow) {
            show_detail.visibility = View.VISIBLE
            show_progress.visibility = View.GONE
        } else {
            show_detail.visibility = View.GONE
            show_progress.visibility = View.VISIBLE
        }


    }

    override fun onResume() {
        // Refetches on every resume, including the first resume right after onCreate, so counts
        // and like state reflect any change made in CommentActivity.
        this.setupDetail()
        super.onResume()
    }

    /**
     * The request body is a GsonObject holding only the id, serialized with Gson and sent under
     * the fn_name function.
     */
    private fun setupDetail() {

        this.showProgress(true)
        var gson: Gson = Gson()
        val gsonObject: GsonObject = GsonObject()
        gsonObject.id = id
        var json = gson.toJson(gsonObject);

        var services: HttpService = HttpService(fn_name, json)
        doAsync {
            var result = services.execute()
            uiThread {
                // An empty body or "[]" only hides the spinner, so show_detail stays hidden and
                // the screen is blank.
                if (result.length > 0 && result != "[]") {
                    updateDetail(result)
                } else {
                    show_progress.visibility = View.GONE
                }
            }
        }

    }

    /**
     * Parses the response as one JSON object; every jo[key] lookup throws JSONException if that
     * key is absent.
     */
    internal fun updateDetail(result: String) {
        val colorFilter = LightingColorFilter(Color.BLACK, Color.BLACK)

        action_like_detail.setColorFilter(colorFilter)
        action_comment_detail.setColorFilter(colorFilter)
        action_share_detail.setColorFilter(colorFilter)
        action_navigation.setColorFilter(colorFilter)
        // Overrides the black tint just applied to the share icon with a gray one.
        action_share_detail.setColorFilter(LightingColorFilter(Color.GRAY, Color.BLACK))
        val jo: JSONObject = JSONObject(result)

        subj.text = jo["subject"].toString()

        // Only the newsDetail function shows a creation date; all other functions instead reveal
        // the share button container.
        if (fn_name == "newsDetail") {
            create_date.text = jo["create_date"].toString()
            create_date.visibility = View.VISIBLE
        } else {
            create_date.visibility = View.GONE
            action_share_detail_view.visibility = View.VISIBLE
        }

        // add count down
        if (jo["sdate"].toString().length != 0) {

            show_date_between.visibility = View.VISIBLE
            val sdate = jo["sdate"].toString()
            val smonth = jo["smonth"].toString()
            val syear = jo["syear"].toString()
            val edate = jo["edate"].toString()
            val emonth = jo["emonth"].toString()
            val eyear = jo["eyear"].toString()
            // Start month and year are omitted when they equal the end ones. For example, start 3
            // M Y and end 9 M Y gives "<label> 3 - 9 M Y", while differing months give "<label> 3
            // M1 - 9 M2 Y".
            date_between.text = "${resources.getString(R.string.date_between)} $sdate${if (smonth == emonth) "" else " $smonth"}${if (syear == eyear) "" else " $syear"} - $edate $emonth $eyear"
        } else {
            show_date_between.visibility = View.GONE
        }

        if (jo["countdown"].toString().length != 0) {
            show_date.visibility = View.VISIBLE
            val countdown = jo["countdown"].toString()
            // A countdown of "0" shows the today marker instead of a day number.
            if (countdown == "0") {
                today.visibility = View.VISIBLE
                show_calendar.visibility = View.GONE
            } else {
                today.visibility = View.GONE
                show_calendar.visibility = View.VISIBLE
                date.text = countdown
            }
        } else {
            show_date.visibility = View.GONE
        }

        // end count down

        val location = jo["location"].toString()
        // A JSON null is rendered by toString as the text "null", so it is filtered out like an
        // empty value; the same test repeats for hours, phone and website.
        if (location.isNotEmpty() && location != "null") {
            show_location.visibility = View.VISIBLE
            detail_location.text = jo["location"].toString()
        } else {
            show_location.visibility = View.GONE
        }

        val workingHours = jo["working_hours"].toString()
        if (workingHours.isNotEmpty() && workingHours != "null") {
            show_working_hours.visibility = View.VISIBLE
            working_hours.text = workingHours
        } else {
            show_working_hours.visibility = View.GONE
        }

        val phoneText = jo["phone"].toString()
        if (phoneText.isNotEmpty() && phoneText != "null") {
            show_phone.visibility = View.VISIBLE
            phone.text = phoneText
        } else {
            show_phone.visibility = View.GONE
        }

        val websiteText = jo["website"].toString()
        if (websiteText.isNotEmpty() && websiteText != "null") {
            show_website.visibility = View.VISIBLE
            website.text = websiteText
        } else {
            show_website.visibility = View.GONE
        }


        var description = jo["description"].toString()

        LinkUtils(this).setTextViewHTML(desc, description)

        val imgGetter = ImageUtils(this, desc)
        // Builds the description as spanned HTML whose embedded images are loaded through
        // ImageUtils bound to desc.
        val spanned = imgGetter.getSpannableHtmlWithImageGetter(description)

        imgGetter.setClickListenerOnHtmlImageGetter(spanned, object : ImageUtils.Callback {
            override fun onImageClick(imgUrl: String) {
                // Tapping an inline image opens it full screen.
                showImage(imgUrl)
            }
        })

        desc.text = spanned

        // The cast throws ClassCastException unless the service returns imgcount as a JSON
        // integer.
        val imgcount: Int = jo["imgcount"] as Int
        val imgArray: JSArrayObject = JSArrayObject(jo["img"].toString())
        val share_url: String = jo["link"].toString()
        val subject = jo["subject"].toString()
        // Shares the record's link as plain text, with the subject as the message subject.
        action_share_detail.setOnClickListener {
            val sendIntent: Intent = Intent().apply {
                action = Intent.ACTION_SEND
                type = "text/plain"
                putExtra(Intent.EXTRA_SUBJECT, subject);
                putExtra(Intent.EXTRA_TEXT, share_url);
            }
            val shareIntent = Intent.createChooser(sendIntent, "Share URL");
            startActivity(shareIntent);
        }

        // display love and comment
        if (fn_name in appTravel) {
            // Ratings stay hidden on both branches; only the like and comment buttons depend on
            // fn_name.
            detail_love.visibility = View.VISIBLE
            detail_comment.visibility = View.VISIBLE
            block_rate.visibility = View.GONE

            setInitLove(jo)

            // The liked state is a Prefs boolean keyed by the record's uploadKey, and it is
            // toggled in initLove.
            val get_prefs_key = Prefs.getBoolean(jo["uploadKey"].toString(), false)

            if (get_prefs_key) {
                this.setLove()
            }
        } else {
            detail_love.visibility = View.GONE
            detail_comment.visibility = View.GONE
            block_rate.visibility = View.GONE
        }

        // image slider
        val one_image: ArrayList<String> = ArrayList()
        if (imgcount > 0) {
            // With imgcount above zero the img array is used as is; otherwise the single
            // display_image fills the pager.
            val imgsIn = imgArray.getJSObject()!!
            init_img(imgsIn, jo)
        } else {
            one_image.add(jo["display_image"].toString());
            init_img(one_image, jo)
        }


        // init_bookmark
        init_bookmark(id)
        // Each tap toggles membership of id in the bookmark set for this fn_name.
        action_bookmark_detail.setOnClickListener {

            if (checkBookmark(id)) {
                removeBookmark(id);
            } else {
                addBookmark(id);
            }

        }

        // setup navigation
        if (jo["lat"].toString() != "" && jo["lng"].toString() != "") {
            // Both lat and lng must be non-empty for the navigation button to appear.
            init_navigation(jo)
            action_navigation.visibility = View.VISIBLE
        } else {
            action_navigation.visibility = View.GONE
        }

        // Like and comment counts are shown exactly as the server sent them.
        like_count_detail.text = jo["love"].toString()

        comment_count_detail.text = jo["comment"].toString()

        init_comment(jo)

        // Content becomes visible only after every field is set; an exception above leaves the
        // spinner showing.
        this.showProgress(false)
    }

    /**
     * Click Like Button
     * @var jo selected node
     */
    private fun setInitLove(jo: JSONObject) {
        // A JSONException while toggling is printed and otherwise ignored, so the tap has no
        // visible effect.
        detail_love.setOnClickListener {
            try {
                initLove(jo)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Marks the like icon active with a red tint; removeLove restores the black heart.
     */
    private fun setLove() {
        action_like_detail.setImageDrawable(resources.getDrawable(R.drawable.like_active))
        val color = Color.argb(255, 194, 0, 0)
        val colorFilter = LightingColorFilter(Color.RED, color)
        action_like_detail.setColorFilter(colorFilter)
    }

    /**
     * Repeats the non-empty check so the click handler is only attached with usable coordinates.
     */
    private fun init_navigation(jo: JSONObject) {
        val la = jo["lat"].toString()
        val lo = jo["lng"].toString()
        if (la.isNotEmpty() && lo.isNotEmpty()) {
            setClickIconNav(la, lo)
        }
    }

    private fun setClickIconNav(la: String, lo: String) {

        action_navigation.visibility = View.VISIBLE
        action_navigation.setOnClickListener {

            // Builds a navigation intent whose URI query is "lat,lng" taken verbatim from the
            // response.
            val navigationIntentUri = Uri.parse("google.navigation:q=$la,$lo")
            val mapIntent = Intent(Intent.ACTION_VIEW, navigationIntentUri)
            startActivity(mapIntent)
        }
    }

    /**
     * The uploadKey is passed to comments as the table; with an empty key no comment handler is
     * attached.
     */
    private fun init_comment(jo: JSONObject) {
        val table = jo["uploadKey"].toString()
        val tid = jo["id"].toString()
        if (table.isNotEmpty()) {
            setClickIconComment(table, tid)
        }
    }

    private fun setClickIconComment(uploadKey: String, tid: String) {
        detail_comment.setOnClickListener {

            var intent = Intent(this, CommentActivity::class.java)

            intent.putExtra("uploadKey", uploadKey)
            intent.putExtra("tid", tid)

            // The cmd extra differs only for events2Detail.
            if (fn_name == "events2Detail") {
                intent.putExtra("cmd", "activity_travel")
            } else {
                intent.putExtra("cmd", "travel_full")
            }

            startActivity(intent)

        }
    }

    private fun showImage(imgUrl: String) {
        var intent = Intent(this, FullscreenActivity::class.java)
        intent.putExtra("one_img", imgUrl);
        startActivity(intent)
    }

    /**
     * Flips the stored flag before the request is sent, so the local state follows the tap even if
     * the server call fails. Both branches return true.
     */
    fun initLove(jo: JSONObject): Boolean {
        if (Prefs.getBoolean(jo["uploadKey"].toString(), false)) {
            Prefs.putBoolean(jo["uploadKey"].toString(), false)
            return removeLove(jo)
        } else {
            Prefs.putBoolean(jo["uploadKey"].toString(), true)
            return addLove(jo)
        }
    }

    /**
     * The record id must parse as an Int, or toInt throws NumberFormatException. The icon turns
     * active immediately, without waiting for the server.
     */
    private fun addLove(jo: JSONObject): Boolean {

        var gson: Gson = Gson()
        val gsonObject: GsonObject = GsonObject()
        gsonObject.id = jo["id"].toString().toInt()
        gsonObject.table = jo["table_info"].toString()
        var json = gson.toJson(gsonObject);

        callGetLove("addLove", json)
        this.setLove()
        return true
    }

    /**
     * Sends addLove or removeLove, and a non-empty reply's love field replaces the like count
     * label.
     */
    private fun callGetLove(like_fn: String, json: String) {
        var services: HttpService = HttpService(like_fn, json)
        doAsync {
            var result = services.execute()
            uiThread {
                if (result.length > 0 && result != "[]") {
                    val jo: JSONObject = JSONObject(result)
                    setLoveTxt(jo)
                }
            }
        }
    }

    /**
     * Sends the same id/table body as addLove but under removeLove, and resets the icon to the
     * plain black heart at once.
     */
    private fun removeLove(jo: JSONObject): Boolean {

        val gsonObject = GsonObject()
        val gson = Gson()
        gsonObject.id = jo["id"].toString().toInt()
        gsonObject.table = jo["table_info"].toString()
        val json = gson.toJson(gsonObject)
        callGetLove("removeLove", json)
        this.action_like_detail.setImageDrawable(resources.getDrawable(R.drawable.ic_heart))
        val colorFilter = LightingColorFilter(Color.BLACK, Color.BLACK)
        action_like_detail.setColorFilter(colorFilter)
        return true
    }

    internal fun setLoveTxt(jo: JSONObject) {
        like_count_detail.text = jo["love"].toString()
    }

    /**
     * The adapter receives the URL list plus table_file and uploadKey from the record; the counter
     * starts at "1/N".
     */
    private fun init_img(alist: ArrayList<String>, jo: JSONObject) {
        val adp: TopDetailImageAdapter2 = TopDetailImageAdapter2(this)
        adp.addDataArray(alist)
        adp.setInit(jo["table_file"].toString(), jo["uploadKey"].toString())
        pager_img.adapter = adp


        // With a single image there is no counter and no page listener, so wrap-around is skipped.
        if (alist.size == 1) {
            img_count.text = ""
            img_count.visibility = View.GONE
        } else {
            img_count.visibility = View.VISIBLE
            img_count.text = ("1/" + alist.size)
            // Makes a swipe past either end jump to the opposite end.
            pager_img.setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                }

                override fun onPageSelected(position: Int) {
                    mCurrentPosition = position
                    img_count.text = (position + 1).toString() + "/" + alist.size
                }

                // Last selected page, updated in onPageSelected.
                private var mCurrentPosition: Int = 0

                // Set when a drag starts, and cleared after a wrap check runs.
                private var isScroll: Boolean = false

                override fun onPageScrollStateChanged(state: Int) {
                    // handleScrollState runs before mScrollState is updated, so
                    // isScrollStateSettling reports the previous state. As a result, an IDLE
                    // reached through SETTLING (a real page change) does not wrap, but a drag that
                    // goes straight to IDLE does.
                    this.handleScrollState(state)
                    mScrollState = state
                }

                private val isScrollStateSettling: Boolean
                    get() = mScrollState == ViewPager.SCROLL_STATE_SETTLING

                private var mScrollState: Int = 0

                private fun handleScrollState(state: Int) {
                    // Only user drags arm the wrap check; programmatic setCurrentItem calls do
                    // not.
                    if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                        isScroll = true
                    }

                    if (state == ViewPager.SCROLL_STATE_IDLE) {
                        if (isScroll)
                            setNextItemIfNeeded()
                    }

                }

                private fun setNextItemIfNeeded() {
                    if (!isScrollStateSettling) {
                        handleSetNextItem()
                    }
                }

                // wraps around from the first page to the last and back
                private fun handleSetNextItem() {
                    // With 4 images lastPoint is 3. A blocked drag on page 0 jumps to 3, one on
                    // page 3 jumps to 0, and middle pages are left unchanged.
                    val adapter = pager_img.adapter!!
                    val lastPoint = adapter.count - 1
                    if (mCurrentPosition == 0) {
                        pager_img.setCurrentItem(lastPoint, true)
                    } else if (mCurrentPosition == lastPoint) {
                        pager_img.setCurrentItem(0, true)
                    }
                    isScroll = false
                }
            })
        }

    }

    /**
     * The toolbar's up action closes this screen, the same as the back button.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    /**
     * Shows the active bookmark icon when id is already in the set for this fn_name.
     */
    private fun init_bookmark(i: Int) {
        if (checkBookmark(i)) {
            action_bookmark_detail.setImageDrawable(resources.getDrawable(R.drawable.ic_bookmark_active))
        } else {
            action_bookmark_detail.setImageDrawable(resources.getDrawable(R.drawable.ic_bookmark))
        }
    }

    /**
     * Bookmarks are stored per function as an ordered string set under "bookmark_" plus fn_name,
     * with ids saved as decimal strings.
     */
    private fun checkBookmark(i: Int): Boolean {
        val bookmarks = Prefs.getOrderedStringSet("bookmark_" + fn_name, dummySet());
        val check = i.toString();
        if (!bookmarks.isEmpty()) {
            if (bookmarks.contains(check)) {
                return true;
            }
        }
        return false;
    }

    /**
     * An id that is already present is neither added nor saved again, and the icon is left as it
     * is.
     */
    private fun addBookmark(i: Int) {
        val bookmarks: MutableSet<String> = Prefs.getOrderedStringSet("bookmark_" + fn_name, dummySet());
        val add = i.toString();
        if (!bookmarks.isEmpty()) {
            if (!bookmarks.contains(add)) {
                bookmarks.add(add);
                Prefs.putOrderedStringSet("bookmark_" + fn_name, bookmarks)
                action_bookmark_detail.setImageDrawable(resources.getDrawable(R.drawable.ic_bookmark_active))
            }
        } else {
            bookmarks.add(add);
            Prefs.putOrderedStringSet("bookmark_" + fn_name, bookmarks)
            action_bookmark_detail.setImageDrawable(resources.getDrawable(R.drawable.ic_bookmark_active))
        }
    }

    /**
     * Removes id by iterating over the set. When the set is non-empty it is saved back and the
     * icon reset, even if id was not in it; an empty set changes nothing.
     */
    private fun removeBookmark(i: Int) {
        val bookmarks = Prefs.getOrderedStringSet("bookmark_" + fn_name, dummySet());
        val remove = i.toString();
        if (!bookmarks.isEmpty()) {
            if (bookmarks.contains(remove)) {

                // all items
                var iterator: MutableIterator<String> = bookmarks.iterator();
                // iterating through all items one by one
                while (iterator.hasNext()) {
                    var value: String = iterator.next();

                    if (value == remove) {
                        iterator.remove();
                    }
                }
            }
            Prefs.putOrderedStringSet("bookmark_" + fn_name, bookmarks);
            action_bookmark_detail.setImageDrawable(resources.getDrawable(R.drawable.ic_bookmark));
        }
    }

    /**
     * Returns a new empty set each call, used as the default when no bookmarks are stored yet.
     */
    private fun dummySet(): MutableSet<String> {
        var sets: MutableSet<String> = HashSet()
        return sets
    }
}
