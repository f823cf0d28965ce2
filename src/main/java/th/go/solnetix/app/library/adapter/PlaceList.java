/*
 * Parses a list of JSON object strings into PlaceObject rows and shows each row with its subject
 * text and a Glide-loaded image. Tapping a row opens DetailActivityTravel, passing the row's id
 * converted to an int, a fixed title and the row's fn_name. Data enters only through the
 * constructor or addDataArray, which append to the list and refresh the whole view.
 */
package th.go.solnetix.app.library.adapter;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import th.go.solnetix.app.R;
import th.go.solnetix.app.library.Object.PlaceObject;
import th.go.solnetix.app.travel.DetailActivityTravel;

public class PlaceList extends RecyclerView.Adapter<PlaceList.ViewHolder> {
    protected static String LOG = "MatchList_2 ::";
    private View v;
    private String json, fn_name;
    private FragmentActivity parent_view;
    List<PlaceObject> slo;

    public PlaceList(FragmentActivity parent_view){
        this.parent_view = parent_view;
        this.slo = new ArrayList<>();
    }

    public PlaceList(FragmentActivity parent_view, ArrayList<String> jsonList){
        this.parent_view = parent_view;
        this.slo = new ArrayList<>();
        this.addDataArray(jsonList);
    }

    /**
     * Every string must parse to a JSON object holding all seven keys. A non-object throws
     * ClassCastException at the cast. A missing key makes get return null, so the following
     * getAsString throws NullPointerException, and rows not yet processed are not added. All
     * values, the id included, are kept as strings.
     */
    public void addDataArray(ArrayList<String> jsonList){
        for(int i=0; i < jsonList.size(); i++){
            String jsonString = jsonList.get(i);

            JsonParser parser = new JsonParser();
            JsonObject jsonObj = (JsonObject) parser.parse(jsonString);

            PlaceObject dto = new PlaceObject();
            dto.setId(jsonObj.get("id").getAsString());
            dto.setTid(jsonObj.get("tid").getAsString());
            dto.setSubject(jsonObj.get("subject").getAsString());
            dto.setDisplay_image(jsonObj.get("display_image").getAsString());
            dto.setTable(jsonObj.get("table").getAsString());
            dto.setTable_info(jsonObj.get("table_info").getAsString());
            dto.setFn_name(jsonObj.get("fn_name").getAsString());

            // The row is in the list before the full data change is signalled, once per appended
            // row.
            slo.add(dto);
            notifyDataSetChanged();
        }
    }

    @NonNull
    @Override
    public PlaceList.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        v = inflater.inflate(R.layout.list_place, parent, false);
        PlaceList.ViewHolder viewHolder = new PlaceList.ViewHolder(v);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull PlaceList.ViewHolder holder, int position) {
        final PlaceObject sl = slo.get(position);
        holder.subject.setText(sl.getSubject());
        // The image fills the view, cropped from the center. DiskCacheStrategy.ALL caches both the
        // downloaded source and the cropped result.
        Glide.with(parent_view).load(sl.getDisplay_image()).centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.img);

        // sl is final, so the listener stays tied to the row bound now. A later rebind of this
        // holder replaces the listener with one for the new row.
        holder.list.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("aaa",sl.getId());
                Log.e("ccc",sl.getFn_name());
                Intent intent = new Intent(parent_view, DetailActivityTravel.class);
                // The stored string id is parsed only here, so "42" goes out as the int 42. A
                // non-numeric id throws NumberFormatException when the row is tapped, not when it
                // was loaded.
                intent.putExtra("id", Integer.parseInt(sl.getId()));
                intent.putExtra("title","รายละเอียด");
                intent.putExtra("fn_name",sl.getFn_name());
                parent_view.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return slo.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        public View view;
        public TextView subject;
        public ImageView img;
        public LinearLayout list;

        public ViewHolder(View v){
            super(v);
            this.view = v;
            subject = (TextView) v.findViewById(R.id.title);
            img = (ImageView) v.findViewById(R.id.sm_img);
            // Each child is looked up once per holder so binding reuses the references; an id
            // missing from list_place leaves its field null.
            list = (LinearLayout) v.findViewById(R.id.list);
        }
    }
}
