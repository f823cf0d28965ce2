/*
 * Lists contacts grouped by section header in a RecyclerView and supplies the fast-scroll library
 * through IVolxAdapter.getList. addDataArray parses each JSON string into a ShowListObject for the
 * row and a UserModel named after the row's header for the scroller, so both lists stay in the
 * same order. A header label is shown on a row only when its header differs from the row before.
 * Input therefore needs to be sorted by header, or the same header appears more than once. Tapping
 * a row opens ContactDetailPhoneActivity with the contact id and fn_name "callDetail".
 */
package th.go.solnetix.app.library.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pixplicity.easyprefs.library.Prefs;
import com.volcaniccoder.volxfastscroll.IVolxAdapter;

import java.util.ArrayList;
import java.util.List;

import th.go.solnetix.app.R;
import th.go.solnetix.app.library.Object.ShowListObject;
import th.go.solnetix.app.library.Object.UserModel;
import th.go.solnetix.app.telephone.ContactDetailPhoneActivity;

public class StickyContactVolx extends RecyclerView.Adapter<StickyContactVolx.ViewHolder> implements IVolxAdapter {
    List<ShowListObject> slo;
    /**
     * Holds the index in headerPos of each distinct header, in the order first seen.
     */
    private ArrayList<Integer> mSectionPositions;
    private String fn_name = "callDetail";
    private Context parent_view;
    private View itemView;
    /**
     * Each distinct session_header, kept once, in first-seen order.
     */
    private ArrayList<String> headerPos;
    /**
     * One UserModel per row, named after the row's header, in the same order as slo.
     */
    private List<UserModel> mDataset;

    public StickyContactVolx(Context parent_view) {
        this.parent_view = parent_view;
        this.slo = new ArrayList<>();
        this.headerPos = new ArrayList<>();
        mSectionPositions = new ArrayList<>();
        mDataset = new ArrayList<>();
    }


    @Override
    public List<Object> getList() {

        // Returns a new list holding the same UserModel entries, typed as Object for the library.
        return new ArrayList<>(mDataset);
    }

    public void addDataArray(ArrayList<String> news) {
        for(int i = 0; i<news.size() ;i++) {
            JsonObject json = (JsonObject) new JsonParser().parse(news.get(i));
            ShowListObject dt = new ShowListObject();

            dt.setId(json.get("id").getAsInt());
            dt.setSubject(json.get("subject").getAsString());
            // The position field controls whether the second line is shown, but that line displays
            // the tel value.
            dt.setPosition(json.get("position").getAsString());
            dt.setDisplayImage(json.get("display_image").getAsString());
            dt.setHeader(json.get("session_header").getAsString());
            dt.setTel(json.get("tel").getAsString());

            final String headerName = json.get("session_header").getAsString();
            // Records a header only the first time it appears. For example, headers "A", "A", "B"
            // give headerPos [A, B] and mSectionPositions [0, 1].
            if (getHeaderPos(headerName) == -1) {
                headerPos.add(headerName);
                mSectionPositions.add(headerPos.size() - 1);
            }
            final UserModel item = new UserModel();
            item.setName(headerName);
            item.setCounter(0);
            mDataset.add(item);
            this.slo.add(dt);
            // Reports the insertion at the new last index, so earlier rows keep their places.
            notifyItemInserted(slo.size() - 1);
        }
    }

    private int getHeaderPos(String headerName) {
        return headerPos.indexOf(headerName);
    }

    public void clearDataArray(){
        // The size is read before clearing, so the removal notice covers every row that was shown.
        final int size = slo.size();
        this.slo.clear();
        this.mDataset.clear();
        this.headerPos.clear();
        this.mSectionPositions.clear();
        notifyItemRangeRemoved(0,size);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_contact_with_header, viewGroup, false);
        // generate prefs ----
        new Prefs.Builder()
                .setContext(parent_view)
                .setMode(Context.MODE_PRIVATE)
                .setPrefsName(parent_view.getPackageName())
                .setUseDefaultSharedPreference(true)
                .build();
        ViewHolder vh = new ViewHolder(itemView);
        return vh;

    }

    @Override
    public void onBindViewHolder(final ViewHolder vh, final int position) {
        final ShowListObject sl = slo.get(position);

        vh.subject.setText(sl.getSubject());
        vh.position.setText(sl.getTel());
        vh.head.setText(sl.getHeader());

        // The first row always shows its header. Later rows show it only when it differs from the
        // previous row's header, and must set it either way, because holders are recycled.
        if(position == 0){
            vh.head.setVisibility(View.VISIBLE);
        }else{
            if(slo.get(position-1).getHeader().equals(sl.getHeader())){
                vh.head.setVisibility(View.GONE);
            }else{
                vh.head.setVisibility(View.VISIBLE);
            }
        }

        // An empty position or "-" hides the line that shows the phone number.
        if(sl.getPosition().equals("") || sl.getPosition().equals("-")){
            vh.position.setVisibility(View.GONE);
        }else{
            vh.position.setVisibility(View.VISIBLE);
        }


        Glide.with(parent_view)
                .load(sl.getDisplayImage())
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(vh.img);




        vh.list.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(parent_view, ContactDetailPhoneActivity.class);
                // parent_view is a plain Context, so starting an activity from it outside an
                // Activity requires FLAG_ACTIVITY_NEW_TASK.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.putExtra("id", sl.getId());
                i.putExtra("fn_name", fn_name);
                parent_view.startActivity(i);
            }
        });

    }


    static class HeaderHolder extends RecyclerView.ViewHolder {

        public TextView head;

        public HeaderHolder(View itemView) {
            super(itemView);
            head = (TextView) itemView.findViewById(R.id.head);
        }
    }

    @Override
    public int getItemCount() {
        return slo.size();
    }

    /**
     * The position field is bound to the view with id subj_en.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        public View view;
        public ImageView img;
        public TextView subject;
        public TextView head;
        public TextView position;
        public LinearLayout list;

        public ViewHolder(View v) {
            super(v);
            view = v;
            subject = (TextView) v.findViewById(R.id.frag_gallery_subj);
            position = (TextView) v.findViewById(R.id.subj_en);
            list = (LinearLayout) v.findViewById(R.id.frag_gallery_list);
            img = (ImageView) v.findViewById(R.id.frag_gallery_img);
            head = (TextView) v.findViewById(R.id.head);
        }
    }


}
