/*
 * Turns JSON object strings into ShowListObject rows and binds each one to a card with image,
 * subject, location, discount badge, rating, like and comment counts, and share and bookmark
 * buttons. Taps on the subject or image open DetailActivityTravel, and the comment block opens
 * CommentActivity. A double tap on the image, or a tap on the like block, toggles a like stored as
 * a Prefs boolean under the row's uploadKey. Each toggle sends the row's id and table to
 * HttpService in the background and writes the returned love count back into the row. Bookmarks
 * are row ids kept in an ordered string set under "bookmark_" plus fn_name.
 */
package th.go.solnetix.app.library.adapter;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.os.AsyncTask;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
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
import th.go.solnetix.app.travel.CommentActivity;
import th.go.solnetix.app.travel.DetailActivityTravel;

public class Showlist extends RecyclerView.Adapter<Showlist.ViewHolder> {
    protected static String LOG = "PhuketGames ::";
    private View v;
    private FragmentActivity parent_view;
    List<ShowListObject> slo;
    /**
     * fn_name starts as the constructor value but is overwritten with each item's fn_name whenever
     * a row is bound, and again by a bookmark tap, so the bookmark helpers use the row's own key.
     * like_fn and json hold the function name and body for the next callSyncGet, which takes its
     * copy of them at once.
     */
    private String fn_name = "", json, like_fn;

    public Showlist(FragmentActivity parent_view){
        this.parent_view = parent_view;
        this.slo = new ArrayList<>();
    }

    public Showlist(FragmentActivity parent_view, String fn_name){
        this.parent_view = parent_view;
        this.fn_name = fn_name;
        this.slo = new ArrayList<>();
    }

    public Showlist(ArrayList<String> jsonList, FragmentActivity parent_view, String fn_name){
        this.parent_view = parent_view;
        this.fn_name = fn_name;
        this.slo = new ArrayList<>();
        this.addDataArray(jsonList);
    }

    /**
     * Empties the backing list; no change notification is sent here.
     */
    public void clearDataArray(){
        slo.clear();
    }

    /**
     * Each string must be a JSON object holding all thirteen keys. A missing key gives null from
     * get and a NullPointerException on the next call, leaving the earlier rows added. id is read
     * as an int and rating as a float, while love, comment and discount stay strings, since
     * binding compares them as text. Only the new last index is reported inserted: adding three
     * rows to a list of two reports indices 2, 3 and 4.
     */
    public void addDataArray(ArrayList<String> jsonList){
        for(int i = 0; i < jsonList.size(); i++){
            String jsonString = jsonList.get(i);

            JsonParser parser = new JsonParser();
            JsonObject jsonObj = (JsonObject) parser.parse(jsonString);

            ShowListObject dto = new ShowListObject();
            dto.setId( jsonObj.get("id").getAsInt() );
            dto.setSubject( jsonObj.get("subject").getAsString() );
            dto.setLocation( jsonObj.get("location").getAsString() );
            dto.setDescription( jsonObj.get("description").getAsString() );
            dto.setDisplayImage( jsonObj.get("display_image").getAsString() );
            dto.setLink( jsonObj.get("link").getAsString() );
            dto.setTable( jsonObj.get("table").getAsString() );
            dto.setLove( jsonObj.get("love").getAsString() );
            dto.setRating( jsonObj.get("rating").getAsFloat() );
            dto.setComment( jsonObj.get("comment").getAsString() );
            dto.setUploadKey( jsonObj.get("uploadKey").getAsString() );
            dto.setDiscount( jsonObj.get("discount").getAsString() );
            dto.setFn_name( jsonObj.get("fn_name").getAsString() );

            slo.add(dto);
            notifyItemInserted(slo.size() - 1);
        }
    }

    /**
     * Parses exactly as addDataArray and also appends rather than replacing. The only difference
     * is that each append signals a full data-set change instead of a single insertion.
     */
    public void updateDataArray(ArrayList<String> jsonList){
        for(int i = 0; i < jsonList.size(); i++){
            String jsonString = jsonList.get(i);

            JsonParser parser = new JsonParser();
            JsonObject jsonObj = (JsonObject) parser.parse(jsonString);

            ShowListObject dto = new ShowListObject();
            dto.setId( jsonObj.get("id").getAsInt() );
            dto.setSubject( jsonObj.get("subject").getAsString() );
            dto.setLocation( jsonObj.get("location").getAsString() );
            dto.setDescription( jsonObj.get("description").getAsString() );
            dto.setDisplayImage( jsonObj.get("display_image").getAsString() );
            dto.setLink( jsonObj.get("link").getAsString() );
            dto.setTable( jsonObj.get("table").getAsString() );
            dto.setLove( jsonObj.get("love").getAsString() );
            dto.setRating( jsonObj.get("rating").getAsFloat() );
            dto.setComment( jsonObj.get("comment").getAsString() );
            dto.setUploadKey( jsonObj.get("uploadKey").getAsString() );
            dto.setDiscount( jsonObj.get("discount").getAsString() );
            dto.setFn_name( jsonObj.get("fn_name").getAsString() );

            slo.add(dto);
            notifyDataSetChanged();
        }
    }

    @NonNull
    @Override
    public Showlist.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        v = inflater.inflate(R.layout.list_stadium, parent, false);

        // Configures the Prefs library with the activity's context and the default shared
        // preferences. It runs for every new holder, and a holder is bound only after it is
        // created here, so Prefs is set up before the first Prefs read in onBindViewHolder.
        Prefs.Builder prefsBuilder = new Prefs.Builder();
        prefsBuilder.setContext(parent_view)
                .setMode( ContextWrapper.MODE_PRIVATE )
                .setPrefsName(parent_view.getPackageName())
                .setUseDefaultSharedPreference(true)
                .build();

        ViewHolder viewHolder = new ViewHolder(v);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull final Showlist.ViewHolder holder, int position) {
        final ShowListObject sl = slo.get(position);

        // The bookmark helpers read this field; the click handlers pass the row's own fn_name.
        fn_name = sl.getFn_name();

        Glide.with(parent_view).load(sl.getDisplayImage())
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(holder.img);

        holder.txt_subj.setText(sl.getSubject());
        holder.txt_location.setText(sl.getLocation());

        holder.txt_subj.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The id goes out as the int read in addDataArray, together with the row's own
                // fn_name; the image tap below sends the same extras.
                Intent intent = new Intent(parent_view, DetailActivityTravel.class);
                intent.putExtra("id", sl.getId());
                intent.putExtra("fn_name",sl.getFn_name());
                parent_view.startActivity(intent);
            }
        });

        holder.img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(parent_view, DetailActivityTravel.class);
                intent.putExtra("id", sl.getId());
                intent.putExtra("fn_name",sl.getFn_name());
                parent_view.startActivity(intent);
            }
        });

        holder.discount.setText(sl.getDiscount());
        // The badge appears only for a non-empty discount string. GONE removes its space so the
        // row closes up.
        if( !sl.getDiscount().equals("") ){
            holder.discount.setVisibility(View.VISIBLE);
        }else{
            holder.discount.setVisibility(View.GONE);
        }

        holder.txt_count_like.setText(sl.getLove());
        holder.txt_count_comment.setText(sl.getComment());

        // The rating block depends on the comment count as text: "0" hides it, and any other
        // value, even "00", shows it. INVISIBLE keeps its space, so rows with and without ratings
        // keep the same layout. A rating of 4.5f shows as "4.5".
        if(!sl.getComment().equals("0")){
            holder.rating.setRating(sl.getRating());
            holder.txt_rate.setText(sl.getRating().toString());
            holder.block_rate.setVisibility(View.VISIBLE);
        }else{
            holder.block_rate.setVisibility(View.INVISIBLE);
        }

        // A new detector is made on every bind, tied to this row's sl and holder. onDown returns
        // true so the detector keeps receiving the rest of the gesture. onSingleTapConfirmed fires
        // only after the double-tap timeout passes with no second tap, so a double tap toggles the
        // like without also opening the detail screen.
        GestureDetector gd = new GestureDetector(parent_view, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {

                Intent intent = new Intent(parent_view, DetailActivityTravel.class);
                intent.putExtra("id", sl.getId());
                intent.putExtra("fn_name",sl.getFn_name());
                parent_view.startActivity(intent);

                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {

                // initLove returns true in both branches, so the double tap is always reported as
                // handled.
                return initLove(holder, sl);
            }

            @Override
            public void onLongPress(MotionEvent e) {
                super.onLongPress(e);
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }
        });

        holder.img.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every touch on the image goes to the detector above, which decides between
                // opening the detail screen and toggling the like.
                return gd.onTouchEvent(event);
            }
        });

        holder.block_like.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same toggle as the double tap; its return value is unused here.
                initLove(holder, sl);
            }
        });

        holder.block_comment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(parent_view, CommentActivity.class);
                intent.putExtra("uploadKey", sl.getUploadKey());
                parent_view.startActivity(intent);
            }
        });

        // LightingColorFilter multiplies each channel by the first color and adds the second.
        // BLACK multiplies by zero, so every pixel becomes GRAY (0x88 in each channel), which
        // greys all three action icons.
        LightingColorFilter colorFilter = new LightingColorFilter( Color.BLACK, Color.GRAY );
        // The like icon and its filter are reset on every bind because holders are reused. The
        // Prefs check below then reapplies the active look, so this reset must stay before that
        // check.
        holder.act_like.setImageDrawable(parent_view.getResources().getDrawable(R.drawable.ic_heart));
        holder.act_like.setColorFilter(colorFilter);
        holder.act_comment.setColorFilter(colorFilter);
        holder.act_share.setColorFilter(colorFilter);

        holder.act_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The loading dialog is shown and dismissed within the same click, around the
                // chooser start. The shared text is the row's link, with its subject as the
                // message subject.
                DialogLoading dialogLoading = new DialogLoading(parent_view);
                dialogLoading.show();

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, sl.getSubject());
                intent.putExtra(Intent.EXTRA_TEXT, sl.getLink());
                parent_view.startActivity(Intent.createChooser(intent, "Share URL"));

                dialogLoading.dismiss();
            }
        });

        // A row counts as liked when the boolean stored under its uploadKey is true; an absent key
        // reads as false.
        if( Prefs.getBoolean( sl.getUploadKey(), false ) ){
            setLove(holder);
        }

        final int id = sl.getId();

        // Uses the fn_name just set from this row, so the icon reflects this row's own bookmark
        // set.
        init_bookmark(holder, id);

        holder.bookmark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set again here because binding another row may have changed fn_name since this
                // row was bound. The check and the add or remove below must use this row's key.
                fn_name = sl.getFn_name();
                if( checkBookmark(id) ){
                    removeBookmark(holder, id);
                }else{
                    addBookmark(holder, id);
                }
            }
        });
    }

    private void init_bookmark(ViewHolder holder, final int id){
        if(checkBookmark(id)){
            holder.bookmark.setImageDrawable(parent_view.getResources().getDrawable(R.drawable.favorite_over));
        }else{
            holder.bookmark.setImageDrawable(parent_view.getResources().getDrawable(R.drawable.favorite));
        }
    }

    /**
     * Returns true only when the set stored under the current fn_name holds the id as a decimal
     * string; for example, id 12 matches "12". With no stored set, the empty default gives false.
     */
    private Boolean checkBookmark(int id){
        Set<String> list = Prefs.getOrderedStringSet("bookmark_"+fn_name,this.dummySet());
        String addID = String.valueOf(id);

        if(list.isEmpty()){
            return false;
        }else{
            if(list.contains(addID)){
                return true;
            }else{
                return false;
            }
        }
    }

    private void addBookmark(ViewHolder holder, final int id){
        // Adds the id and writes the set back only if the id is not already present. A repeat call
        // stores nothing and leaves the icon as it is.
        Set<String> list = Prefs.getOrderedStringSet("bookmark_"+fn_name,this.dummySet());
        String addID = String.valueOf(id);

        Log.e(LOG,"check set : "+list.isEmpty());

        if(list.isEmpty()){
            list.add(addID);
            Prefs.putOrderedStringSet("bookmark_"+fn_name, list);
            holder.bookmark.setImageDrawable(parent_view.getResources().getDrawable(R.drawable.favorite_over));
        }else{
            if(!list.contains(addID)){
                list.add(addID);
                Prefs.putOrderedStringSet("bookmark_"+fn_name, list);
                holder.bookmark.setImageDrawable(parent_view.getResources().getDrawable(R.drawable.favorite_over));
            }
        }
    }

    /**
     * Removes every entry equal to the id by iterating. When the stored set is non-empty it is
     * written back and the icon reset, even if the id was absent. With an empty set nothing is
     * written and the icon stays unchanged.
     */
    private void removeBookmark(ViewHolder holder, final int id){
        Set<String> list = Prefs.getOrderedStringSet("bookmark_"+fn_name,this.dummySet());
        String addID = String.valueOf(id);

        if(!list.isEmpty()){
            if(list.contains(addID)){
                Iterator<String> i = list.iterator();
                while (i.hasNext()) {
                    String s = i.next(); // must be called before you can call i.remove()
                    if(s.equals(addID)){
                        i.remove();
                    }
                }
            }

            Prefs.putOrderedStringSet("bookmark_"+fn_name, list);
            holder.bookmark.setImageDrawable(parent_view.getResources().getDrawable(R.drawable.favorite));
        }
    }

    /**
     * Returns a new empty set on each call, used as the default for a missing key, so addBookmark
     * can add to it and store it.
     */
    private Set<String> dummySet(){
        return new HashSet<>();
    }

    /**
     * Flips the stored like flag first, then updates the server and the icon. A row already liked
     * is unliked through removeLove; otherwise it is liked through addLove.
     */
    private boolean initLove(ViewHolder holder, ShowListObject sl){
        if( Prefs.getBoolean( sl.getUploadKey(), false ) ){
            Prefs.putBoolean( sl.getUploadKey(), false);
            return removeLove(holder, sl);
        }else{
            Prefs.putBoolean( sl.getUploadKey(), true);
            return addLove(holder, sl);
        }
    }

    private void setLove(ViewHolder holder){
        holder.act_like.setImageDrawable(parent_view.getResources().getDrawable(R.drawable.like_active));
        // Multiplying by GRAY scales each channel to about 53 percent (0x88 of 0xFF), then 194 is
        // added to red only. A white pixel becomes (255, 136, 136) after red clamps at 255, which
        // tints the heart red.
        LightingColorFilter colorFilter = new LightingColorFilter( Color.GRAY, Color.argb(255, 194, 0, 0) );
        holder.act_like.setColorFilter(colorFilter);
    }

    private boolean addLove(ViewHolder holder, ShowListObject sl){
        // like_fn and json must be set before callSyncGet, which takes both when it is called.
        like_fn = "addLove";
        // The body is a GsonObject holding only the row's id and table, serialized to JSON. The
        // name "addLove" is passed to HttpService along with it.
        GsonObject obj = new GsonObject();
        Gson gson = new Gson();

        obj.setId( sl.getId() );
        obj.setTable( sl.getTable() );

        json = gson.toJson(obj);
        // The request runs in the background, and the animation and active icon below are applied
        // at once, without waiting for the reply.
        this.callSyncGet(holder, sl);

        Animation anim = AnimationUtils.loadAnimation(parent_view, R.anim.pulse_fade_in);
        // heartAnim is visible only while the pulse animation runs and is hidden again when it
        // ends.
        anim.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationStart(Animation animation) {
                holder.heartAnim.setVisibility(View.VISIBLE);
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                holder.heartAnim.setVisibility(View.GONE);
            }
        });
        holder.heartAnim.startAnimation(anim);

        this.setLove(holder);
        return true;
    }

    private boolean removeLove(ViewHolder holder, ShowListObject sl){
        // Mirrors addLove with "removeLove". The icon returns to the grey heart at once, before
        // any reply arrives.
        like_fn = "removeLove";
        GsonObject obj = new GsonObject();
        Gson gson = new Gson();

        obj.setId( sl.getId() );
        obj.setTable( sl.getTable() );

        json = gson.toJson(obj);
        this.callSyncGet(holder, sl);

        holder.act_like.setImageDrawable(parent_view.getResources().getDrawable(R.drawable.ic_heart));
        LightingColorFilter colorFilter = new LightingColorFilter( Color.BLACK, Color.GRAY );
        holder.act_like.setColorFilter(colorFilter);
        return true;
    }

    /**
     * JSONObject.get throws JSONException when "love" is absent; callSyncGet catches it.
     */
    private void setLoveTxt(ViewHolder holder, JSONObject jsonObject) throws JSONException {
        holder.txt_count_like.setText(jsonObject.get("love").toString());
    }

    @Override
    public int getItemCount() {
        return slo.size();
    }

    /**
     * Takes like_fn and json from the fields when called. On success, the returned like count is
     * stored in the item and replaces the text in the given holder while it still shows that item.
     */
    private void callSyncGet(final ViewHolder view, final ShowListObject sl){
        final String fn = like_fn, body = json;
        new AsyncTask<Void, Void, String>(){
            protected void onPreExecute(){
                super.onPreExecute();
            }

            protected String doInBackground(final Void... unused){
                HttpService service = new HttpService(fn, body);
                // Runs off the main thread; the returned string reaches onPostExecute on the main
                // thread.
                String xmlString = service.execute();
                return xmlString;
            }

            protected void onPostExecute(String xmlString){
                super.onPostExecute(xmlString);

                // An empty reply is only logged. A reply that is not a JSON object, or lacks
                // "love", ends in the catch and leaves both the row and the text as they were.
                if(!xmlString.isEmpty()){
                    try{
                        JSONObject jsonObject = new JSONObject(xmlString);
                        sl.setLove(jsonObject.get("love").toString());
                        // The row's count is updated even if the holder has since been reused. The
                        // text is set only when the holder's position equals the row's index. For
                        // example, a holder rebound to position 7 while this row sits at 3 is left
                        // alone, and the next bind of row 3 shows the new count from sl.
                        if (view.getAdapterPosition() == slo.indexOf(sl)) setLoveTxt(view, jsonObject);
                    }catch (JSONException e){
                        Log.e(LOG,e.toString());
                    }
                }else{
                    Log.d(LOG,xmlString);
                }
            }
        }.execute();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        public View view;
        public ImageView img;
        public TextView txt_subj, discount, txt_rate, txt_location, txt_count_like, txt_count_comment;
        public RatingBar rating;
        public ImageView act_like, act_comment, act_share, act_more, bookmark, heartAnim;
        public LinearLayout block_rate, block_like, block_comment;

        /**
         * Each child is looked up once per holder so binding reuses the references; an id missing
         * from list_stadium leaves its field null.
         */
        public ViewHolder(View v){
            super(v);
            this.view = v;
            img = (ImageView) v.findViewById(R.id.img_stadium);
            txt_subj = (TextView) v.findViewById(R.id.title);
            txt_rate = (TextView) v.findViewById(R.id.txt_rating);
            txt_location = (TextView) v.findViewById(R.id.location);
            txt_count_like = (TextView) v.findViewById(R.id.txt_count_like);
            txt_count_comment = (TextView) v.findViewById(R.id.txt_count_comment);
            discount = (TextView) v.findViewById(R.id.discount);
            act_like = (ImageView) v.findViewById(R.id.actoin_like);
            act_comment = (ImageView) v.findViewById(R.id.actoin_comment);
            act_share = (ImageView) v.findViewById(R.id.actoin_share);
            bookmark = (ImageView) v.findViewById(R.id.bookmark);
            heartAnim = (ImageView) v.findViewById(R.id.heart_anim);
            block_like = (LinearLayout) v.findViewById(R.id.block_like);
            block_comment = (LinearLayout) v.findViewById(R.id.block_comment);
            block_rate = (LinearLayout) v.findViewById(R.id.block_rate);
            rating = (RatingBar) v.findViewById(R.id.rating);
        }
    }
}
