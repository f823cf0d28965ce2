/*
 * Shows favourite items, parsed from JSON strings into ShowListObject entries, as RecyclerView
 * rows with image, subject, location, like and comment counts, and share and bookmark controls.
 * Likes and bookmarks are stored locally through Prefs. A boolean keyed by the item's uploadKey
 * marks a like, and a string set under "bookmark_" plus the item's fn_name holds the bookmarked
 * ids. A like tap flips the stored flag and changes the icon at once, then sends addLove or
 * removeLove through HttpService on an AsyncTask, and the reply updates the item's love count. A
 * row tap opens DetailActivity or DetailActivityTravel, depending on fn_name.
 */
package th.go.solnetix.app.library.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pixplicity.easyprefs.library.Prefs;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import th.go.solnetix.app.R;
import th.go.solnetix.app.library.Object.GsonObject;
import th.go.solnetix.app.library.Object.ShowListObject;
import th.go.solnetix.app.library.service.HttpService;
import th.go.solnetix.app.library.utils.DialogLoading;
import th.go.solnetix.app.main.DetailActivity;
import th.go.solnetix.app.travel.CommentActivity;
import th.go.solnetix.app.travel.DetailActivityTravel;

public class ShowlistFavorite extends RecyclerView.Adapter<ShowlistFavorite.ViewHolder> {
    /**
     * Backing list for the rows. The adapter position of a row is its index here, and getItemCount
     * returns its size.
     */
    List<ShowListObject> slo;
    private String fn_name;
    /**
     * Request body for the like calls. addLove and removeLove set this and like_fn just before
     * starting callSyncGet or callSyncGetSport, which take both fields when they are called.
     */
    private String json;
    /**
     * Tag for the log lines written by the like request callbacks.
     */
    protected static String LOG = "PhuketGames ::";
    /**
     * Host activity, used as the context for intents, Glide, Prefs, resources and the loading
     * dialog.
     */
    private FragmentActivity parent_view;
    /**
     * Server function name, either "addLove" or "removeLove", chosen by the like handlers.
     */
    private String like_fn;
    private View itemView;
    /**
     * Starts with an empty list; rows appear once addDataArray or updateDataArray is called.
     */
    public ShowlistFavorite(FragmentActivity parent_view) {
        this.parent_view = parent_view;
        this.slo = new ArrayList<>();
    }
    /**
     * Parses the given JSON strings at once, with the same key rules as addDataArray.
     */
    public ShowlistFavorite(ArrayList<String> news, FragmentActivity parent_view) {
        this.parent_view = parent_view;
        this.slo = new ArrayList<>();
        addDataArray(news);
    }
    /**
     * Empties the list but sends no change notice to the RecyclerView.
     */
    public void clearDataArray(){
        this.slo.clear();
    }
    /**
     * Each string must be a JSON object holding every key read below. Gson's get returns null for
     * a missing key, so getAsString then throws. fn_name is read when present, else left empty.
     */
    public void addDataArray(ArrayList<String> news) {
        for(int i = 0; i<news.size() ;i++) {
            // The cast needs each string to parse to a JSON object; an array or a plain value
            // fails with ClassCastException.
            JsonObject json = (JsonObject) new JsonParser().parse(news.get(i));
            ShowListObject dt = new ShowListObject();

            dt.setId(json.get("id").getAsInt());
            dt.setSubject(json.get("subject").getAsString());
            dt.setLocation(json.get("location").getAsString());
            dt.setDisplayImage(json.get("display_image").getAsString());
            dt.setLink(json.get("link").getAsString());
            dt.setTable(json.get("table").getAsString());
            dt.setLove(json.get("love").getAsString());
            // Rating may be a JSON number or a numeric string; any other text makes getAsFloat
            // throw NumberFormatException.
            dt.setRating(json.get("rating").getAsFloat());
            dt.setComment(json.get("comment").getAsString());
            dt.setUploadKey(json.get("uploadKey").getAsString());
            dt.setFn_name(json.has("fn_name") ? json.get("fn_name").getAsString() : "");
            this.slo.add(dt);
            notifyItemInserted(i);
        }
    }
    /**
     * Appends to the list just as addDataArray does. Here fn_name is required as well, because a
     * missing key gives null and getAsString then throws. Each added item triggers a full data set
     * change notice instead of a single insertion.
     */
    public void updateDataArray(ArrayList<String> news){
        for(int i = 0; i<news.size() ;i++) {
            JsonObject json = (JsonObject) new JsonParser().parse(news.get(i));
            ShowListObject dt = new ShowListObject();
            dt.setId(json.get("id").getAsInt());
            dt.setSubject(json.get("subject").getAsString());
            dt.setLocation(json.get("location").getAsString());
            dt.setDisplayImage(json.get("display_image").getAsString());
            dt.setLink(json.get("link").getAsString());
            dt.setTable(json.get("table").getAsString());
            dt.setLove(json.get("love").getAsString());
            dt.setRating(json.get("rating").getAsFloat());
            dt.setComment(json.get("comment").getAsString());
            dt.setUploadKey(json.get("uploadKey").getAsString());
            dt.setFn_name(json.get("fn_name").getAsString());
            this.slo.add(dt);
            notifyDataSetChanged();
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_fragment_gallery, viewGroup, false);
        // generate prefs ----
        new Prefs.Builder()
                .setContext(parent_view)
                .setMode(Context.MODE_PRIVATE)
                .setPrefsName(parent_view.getPackageName())
                .setUseDefaultSharedPreference(true)
                .build();
        // Prefs is built here, before the holder is returned. Because onBindViewHolder always runs
        // after a holder exists, the Prefs reads during binding use these settings. A new builder
        // runs for every new holder.
        ViewHolder vh = new ViewHolder(itemView);
        return vh;

    }

    @Override
    public void onBindViewHolder(final ViewHolder vh, final int position) {
        // Final, so the click listeners set below act on this item. Each bind replaces them, so a
        // recycled holder always acts on its current item.
        final ShowListObject sl = slo.get(position);
        Glide.with(parent_view).load(sl.getDisplayImage()).centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL).into(vh.img);
        vh.txt_subj.setText(sl.getSubject());
        vh.txt_location.setText(sl.getLocation());

        vh.list.setOnClickListener(v -> {
            // Only "galleryDetail" and "newsDetail" go to DetailActivity. Any other value goes to
            // DetailActivityTravel, including the empty string that addDataArray stores when
            // fn_name is absent.
            if (sl.getFn_name().equals("galleryDetail") || sl.getFn_name().equals("newsDetail")) {
                Intent i = new Intent(parent_view, DetailActivity.class);
                i.putExtra("id", sl.getId());
                i.putExtra("fn_name", sl.getFn_name());
                parent_view.startActivity(i);
            } else {
                Intent i = new Intent(parent_view, DetailActivityTravel.class);
                i.putExtra("id", sl.getId());
                i.putExtra("fn_name", sl.getFn_name());
                parent_view.startActivity(i);
            }

        });
        // Counts are shown as the strings stored in the item. For love, that is the latest value
        // written back by a like reply.
        vh.txt_count_like.setText(sl.getLove());
        vh.txt_count_comment.setText(sl.getComment());

        // The rating block shows only when the comment count string is not exactly "0". The rating
        // bar and text are filled only in that case.
        if(!sl.getComment().equals("0")){
            vh.rating.setRating(sl.getRating());
            vh.txt_rate.setText(sl.getRating().toString());
            vh.block_rate.setVisibility(View.VISIBLE);
        }else{
            vh.block_rate.setVisibility(View.INVISIBLE);
        }


        // Each tap flips the like state through initLove, which reads the stored flag at tap time.
        vh.block_like.setOnClickListener(view -> {
            initLove(vh, sl);
        });

        // Opens the comment screen with the item's uploadKey and its id, passed as a string under
        // "tid".
        vh.block_comment.setOnClickListener(view -> {
            Intent intent = new Intent(parent_view, CommentActivity.class);
            intent.putExtra("uploadKey", sl.getUploadKey());
            intent.putExtra("tid", sl.getId().toString());
            parent_view.startActivity(intent);
        });

        // LightingColorFilter multiplies each channel by the first colour and then adds the
        // second. With BLACK as the multiplier every channel becomes 0, and adding GRAY (0x88)
        // makes every visible pixel flat grey while alpha is kept.
        ColorFilter filter = new LightingColorFilter(Color.BLACK, Color.GRAY);
        // The loading dialog is shown and dismissed within the same click. startActivity returns
        // without waiting for the chooser, so the dialog closes right away.
        vh.act_share.setOnClickListener(view -> {
            DialogLoading dialogLoading = new DialogLoading(parent_view);
            dialogLoading.show();
            Intent share = new Intent(android.content.Intent.ACTION_SEND);
            share.setType("text/plain");

            // Add data to the intent, the receiving app will decide
            // what to do with it.
            share.putExtra(Intent.EXTRA_SUBJECT, sl.getSubject());
            // The shared text is the item's link, and the subject field carries its title.
            share.putExtra(Intent.EXTRA_TEXT, sl.getLink());

            parent_view.startActivity(Intent.createChooser(share, "Share URL"));
            dialogLoading.dismiss();
        });

        // The like icon follows the stored flag, also in a recycled holder.
        if (Prefs.getBoolean(sl.getUploadKey(), false)) {
            setLove(vh);
        } else {
            vh.act_like.setImageDrawable(parent_view.getResources().getDrawable(R.drawable.ic_heart));
            vh.act_like.setColorFilter(filter);
        }
        // bookmark ------
        int sl_id = sl.getId();
        // Sets the bookmark icon from the stored set on every bind, so a recycled holder does not
        // keep the previous item's icon.
        init_bookmark(vh, sl_id, sl.getFn_name());
        vh.bookmark.setOnClickListener(v -> {
            // Looks at the stored set at tap time, not at the state seen during binding, so it
            // toggles against what is actually saved.
            if (checkBookmark(sl_id, sl.getFn_name())) {
                removeBookmark(vh, sl_id, sl.getFn_name());
            } else {
                addBookmark(vh, sl_id, sl.getFn_name());
            }
        });

        Log.e("sl.getFn_name()",sl.getFn_name());

        // Rows with fn_name "newsDetail" hide the like and comment blocks. INVISIBLE keeps their
        // space in the layout. Other rows must set VISIBLE again, because a recycled holder may
        // come from a news row.
        if (sl.getFn_name().equals("newsDetail")){
            Log.e("sl.getFn_name()","aaa");
            vh.block_like.setVisibility(View.INVISIBLE);
            vh.block_comment.setVisibility(View.INVISIBLE);
        }else {
            Log.e("sl.getFn_name()","bbb");
            vh.block_like.setVisibility(View.VISIBLE);
            vh.block_comment.setVisibility(View.VISIBLE);
        }

        // hide
        vh.actionViewTop.setVisibility(View.INVISIBLE);
        // Runs last in the bind, so it overrides the block_rate visibility chosen above and leaves
        // the rate block GONE on every row. It also hides actionViewTop.
        vh.block_rate.setVisibility(View.GONE);
    }

    /**
     * Chooses fav_sel or fav_nor from the stored bookmark set for this id and fn_name.
     */
    private void init_bookmark(ViewHolder vh, int sl_id, String fn_name) {
        if (checkBookmark(sl_id, fn_name)) {
            vh.bookmark.setImageDrawable(parent_view.getResources().getDrawable(R.drawable.fav_sel));
        } else {
            vh.bookmark.setImageDrawable(parent_view.getResources().getDrawable(R.drawable.fav_nor));
        }
    }

    /**
     * Bookmarks are kept per fn_name as decimal id strings. For example, id 42 with fn_name
     * "galleryDetail" is looked up as "42" in the set stored under "bookmark_galleryDetail". When
     * no set is stored, the default is an empty set, so the result is false.
     */
    private Boolean checkBookmark(int sl_id, String fn_name) {

        Set<String> setItems = Prefs.getOrderedStringSet("bookmark_" + fn_name, dummySet());
        String sl_str = String.valueOf(sl_id);

        if (setItems.isEmpty()) {
            return false;
        } else {
            if (setItems.contains(sl_str)) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Adds the id and writes the whole set back, then shows fav_sel. If the id is already present,
     * nothing is written and the icon is left as it is.
     */
    private void addBookmark(ViewHolder vh, int sl_id, String fn_name) {
        Set<String> setItems = Prefs.getOrderedStringSet("bookmark_" + fn_name, dummySet());
        String sl_str = String.valueOf(sl_id);

        if (setItems.isEmpty()) {
            setItems.add(sl_str);
            Prefs.putOrderedStringSet("bookmark_" + fn_name, setItems);
            vh.bookmark.setImageDrawable(parent_view.getResources().getDrawable(R.drawable.fav_sel));
        } else {
            if (!setItems.contains(sl_str)) {
                setItems.add(sl_str);
                Prefs.putOrderedStringSet("bookmark_" + fn_name, setItems);
                vh.bookmark.setImageDrawable(parent_view.getResources().getDrawable(R.drawable.fav_sel));
            }
        }
    }

    /**
     * Removes the id through the iterator, then writes the set back and shows fav_nor even when
     * the id was not present. When the stored set is empty, nothing is written and the icon is not
     * changed.
     */
    private void removeBookmark(ViewHolder vh, int sl_id, String fn_name) {
        Set<String> setItems = Prefs.getOrderedStringSet("bookmark_" + fn_name, dummySet());
        String sl_str = String.valueOf(sl_id);

        if (!setItems.isEmpty()) {
            if (setItems.contains(sl_str)) {
                for (Iterator<String> it = setItems.iterator(); it.hasNext(); ) {
                    String ib_str = it.next();
                    if (ib_str.equals(sl_str)) {
                        it.remove();
                    }
                }
            }
            Prefs.putOrderedStringSet("bookmark_" + fn_name, setItems);
            vh.bookmark.setImageDrawable(parent_view.getResources().getDrawable(R.drawable.fav_nor));
        }
    }

    /**
     * Returns a new empty set on each call, so callers that add to the default never share one
     * instance.
     */
    private Set<String> dummySet() {
        Set<String> deftStr = new HashSet<>();
        return deftStr;
    }


    /**
     * Flips the stored flag first, then sends the matching request. Both branches return true, and
     * the click handler does not use the result.
     */
    private boolean initLove(ViewHolder vh, ShowListObject sl) {
        boolean isLove = Prefs.getBoolean(sl.getUploadKey(), false);
        if (isLove) {
            Prefs.putBoolean(sl.getUploadKey(), false);
            return removeLove(vh, sl);
        } else {
            Prefs.putBoolean(sl.getUploadKey(), true);
            return addLove(vh, sl);
        }
    }

    /**
     * Shows the active heart with a red tint. For a white pixel, multiplying by GRAY gives 0x88 in
     * each channel. Adding (0xC2, 0, 0) makes red 0x88+0xC2, which is clamped to 0xFF, and leaves
     * green and blue at 0x88.
     */
    private void setLove(ViewHolder vh) {
        vh.act_like.setImageDrawable(parent_view.getResources().getDrawable(R.drawable.like_active));
        ColorFilter filterH = new LightingColorFilter(Color.GRAY, Color.argb(0xFF, 0xC2, 0x00, 0x00));
        vh.act_like.setColorFilter(filterH);
    }

    @SuppressLint("ResourceAsColor")
    private boolean addLove(ViewHolder vh, ShowListObject sl) {
        // like_fn and json must be set before the request method runs, because that method copies
        // both fields as soon as it is called.
        like_fn = "addLove";
        GsonObject go = new GsonObject();
        Gson gson = new Gson();
        go.setId(sl.getId());
        go.setTable(sl.getTable());
        // Request body is the Gson form of a GsonObject holding the item's id and table.
        json = gson.toJson(go);
        // Items with fn_name "stadiumDetail" or "hotelPlayerDetail" go through callSyncGetSport;
        // all others go through callSyncGet.
        if ((sl.getFn_name().equals("stadiumDetail")) || sl.getFn_name().equals("hotelPlayerDetail")) {
            callSyncGetSport(vh, sl);
        } else {
            callSyncGet(vh, sl);
        }

        // Plays the pulse on the overlay heart. The listener shows the overlay when the animation
        // starts and hides it when it ends, so it is visible only while the animation runs.
        Animation animFadein = AnimationUtils.loadAnimation(parent_view, R.anim.pulse_fade_in);
        animFadein.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                vh.heartAnim.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                vh.heartAnim.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        vh.heartAnim.startAnimation(animFadein);
        // The icon turns active before the server replies; the reply only changes the count text.
        setLove(vh);

        return true;
    }

    /**
     * Builds the same request as addLove, with function "removeLove", and resets the icon to the
     * grey heart without an animation.
     */
    private boolean removeLove(ViewHolder vh, ShowListObject sl) {
        like_fn = "removeLove";
        GsonObject go = new GsonObject();
        Gson gson = new Gson();
        go.setId(sl.getId());
        go.setTable(sl.getTable());
        json = gson.toJson(go);
        if (sl.getFn_name().equals("stadiumDetail") || sl.getFn_name().equals("hotelPlayerDetail")) {
            callSyncGetSport(vh, sl);
        } else {
            callSyncGet(vh, sl);
        }
        vh.act_like.setImageDrawable(parent_view.getResources().getDrawable(R.drawable.ic_heart));
        ColorFilter filter = new LightingColorFilter(Color.BLACK, Color.GRAY);
        vh.act_like.setColorFilter(filter);

        return true;
    }

    /**
     * Reads "love" from the reply. A reply without that key throws JSONException, which the
     * request callbacks catch and log.
     */
    private void setLoveTxt(ViewHolder vh, JSONObject jsonObj) throws JSONException {
        vh.txt_count_like.setText(jsonObj.get("love").toString());
    }

    @Override
    public int getItemCount() {
        return slo.size();
    }

    /**
     * Looks up every child view once per inflated row, so binding only sets values and listeners.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        public View view;
        public ImageView img;
        public ImageView act_like;
        public ImageView act_comment;
        public TextView txt_subj;
        public ImageView act_share;
        public ImageView act_more;
        public LinearLayout list;
        public TextView txt_location;
        public ImageView bookmark;
        public ImageView heartAnim;
        public TextView txt_count_like;
        public TextView txt_count_comment;

        public LinearLayout block_like;
        public LinearLayout block_comment;
        public LinearLayout block_rate;

        public RatingBar rating;
        public TextView txt_rate;
        public LinearLayout actionViewTop;

        public ViewHolder(View v) {
            super(v);
            view = v;
            list = (LinearLayout) v.findViewById(R.id.frag_gallery_list);
            img = (ImageView) v.findViewById(R.id.frag_gallery_img);
            txt_subj = (TextView) v.findViewById(R.id.frag_gallery_subj);
            txt_rate = (TextView) v.findViewById(R.id.frag_gallery_rate);
            txt_location = (TextView) v.findViewById(R.id.frag_gallery_location);
            txt_count_like = (TextView) v.findViewById(R.id.frag_gallery_txt_count_like);
            txt_count_comment = (TextView) v.findViewById(R.id.frag_gallery_txt_count_comment);
            act_like = (ImageView) v.findViewById(R.id.actoin_like);
            act_comment = (ImageView) v.findViewById(R.id.actoin_comment);
            act_share = (ImageView) v.findViewById(R.id.action_share);
            bookmark = (ImageView) v.findViewById(R.id.action_bookmark);
            heartAnim = (ImageView) v.findViewById(R.id.heart_anim);

            block_like = (LinearLayout) v.findViewById(R.id.block_like);
            block_comment = (LinearLayout) v.findViewById(R.id.block_comment);
            block_rate = (LinearLayout) v.findViewById(R.id.block_action_rate);

            actionViewTop = (LinearLayout) v.findViewById(R.id.actionViewTop);

            rating = (RatingBar) v.findViewById(R.id.rating);
        }
    }

    /**
     * Copies like_fn and json into locals at call time, so a later tap that changes those fields
     * cannot alter a request already started. The HTTP call runs in doInBackground off the main
     * thread, and onPostExecute handles the reply on the main thread.
     */
    private void callSyncGet(ViewHolder vh, ShowListObject sl) {
        final String fn = like_fn, body = json;
        new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected String doInBackground(Void... params) {
                HttpService httpService = new HttpService(fn, body);
                return httpService.execute();
            }

            @Override
            protected void onPostExecute(String res) {
                super.onPostExecute(res);
                // An empty reply is only logged, and the stored count stays unchanged.
                if (!res.isEmpty()) {
                    try {
                        JSONObject jsonObj = new JSONObject(res);
                        // The count is kept in the item, and shown while the holder still shows it.
                        sl.setLove(jsonObj.get("love").toString());
                        // If the holder has been rebound while the request ran, its adapter
                        // position no longer equals the item's index. For example, a reply for row
                        // 2 arriving after the holder shows row 7 compares 7 with 2, so the text
                        // is left alone.
                        if (vh.getAdapterPosition() == slo.indexOf(sl)) setLoveTxt(vh, jsonObj);
                    } catch (JSONException e) {
                        Log.e(LOG, e.toString());
                    }
                } else {
                    Log.d(LOG, res);
                }
            }
        }.execute();
    }

    /**
     * Uses the same request and reply handling as callSyncGet. It is chosen for items whose
     * fn_name is "stadiumDetail" or "hotelPlayerDetail".
     */
    private void callSyncGetSport(ViewHolder vh, ShowListObject sl) {
        final String fn = like_fn, body = json;
        new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected String doInBackground(Void... params) {
                HttpService httpService = new HttpService(fn, body);
                return httpService.execute();
            }

            @Override
            protected void onPostExecute(String res) {
                super.onPostExecute(res);
                if (!res.isEmpty()) {
                    try {
                        JSONObject jsonObj = new JSONObject(res);
                        // The count is kept in the item, and shown while the holder still shows it.
                        sl.setLove(jsonObj.get("love").toString());
                        if (vh.getAdapterPosition() == slo.indexOf(sl)) setLoveTxt(vh, jsonObj);
                    } catch (JSONException e) {
                        Log.e(LOG, e.toString());
                    }
                } else {
                    Log.d(LOG, res);
                }
            }
        }.execute();
    }
}
