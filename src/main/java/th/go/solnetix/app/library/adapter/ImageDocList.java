/*
 * Wraps a list of image strings as ImageListObject rows and shows each one as a center-cropped
 * thumbnail loaded by Glide. Rows come from the constructor or addDataArray. Tapping a thumbnail
 * serializes the whole list to JSON through getDataToString and starts FullscreenInternalActivity
 * with that JSON and the tapped position. The table and uploadkey set by setInit are only stored
 * and returned by the getters; nothing else here reads them.
 */
package th.go.solnetix.app.library.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import th.go.solnetix.app.R;
import th.go.solnetix.app.library.Object.ImageListObject;
import th.go.solnetix.app.main.FullscreenInternalActivity;

public class ImageDocList extends RecyclerView.Adapter<ImageDocList.ViewHolder> {
    protected static String LOG = "ImageList";
    private View v;
    private FragmentActivity parent_view;
    List<ImageListObject> slo;
    private Gson gson;
    private String json;
    private String table, uploadkey;

    public ImageDocList(FragmentActivity parent_view){
        this.parent_view = parent_view;
        this.slo = new ArrayList<>();
    }

    public ImageDocList(FragmentActivity parent_view, ArrayList<String> jsonList){
        this.parent_view = parent_view;
        this.slo = new ArrayList<>();
        this.addDataArray(jsonList);
    }

    public void setInit(String table, String uploadkey){
        this.table = table;
        this.uploadkey = uploadkey;
    }

    public String getTable() {
        return table;
    }

    public String getUploadkey() {
        return uploadkey;
    }

    /**
     * Each string becomes one ImageListObject with only its img field set, appended after the
     * existing rows. Nothing is replaced or de-duplicated, so passing the same list twice shows
     * every image twice. A full data-set change is signalled after every append.
     */
    public void addDataArray(ArrayList<String> jsonList){
        for(int i=0; i < jsonList.size(); i++){
            String jsonString = jsonList.get(i);

            ImageListObject dto = new ImageListObject();
            dto.setImg(jsonString);

            slo.add(dto);
            notifyDataSetChanged();
        }
    }

    @NonNull
    @Override
    public ImageDocList.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        v = inflater.inflate(R.layout.list_image, parent, false);
        ImageDocList.ViewHolder viewHolder = new ImageDocList.ViewHolder(v);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull ImageDocList.ViewHolder holder, final int position) {
        ImageListObject sl = slo.get(position);
        // thumbnail(0.5f) first shows the same request at half size while the full image loads.
        // DiskCacheStrategy.ALL keeps both the downloaded source and the cropped result on disk.
        Glide.with(parent_view).load(sl.getImg())
                .centerCrop()
                .thumbnail(0.5f)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(holder.img);

        holder.img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageDocList.this.openImage(position);
            }
        });
    }

    private void openImage(int position){
        Intent intent = new Intent(parent_view, FullscreenInternalActivity.class);
        // The full list goes as one JSON string, so the receiving activity gets every image and
        // not just the tapped one. For example, position 2 selects the third entry of that array.
        intent.putExtra("images", getDataToString());
        intent.putExtra("position", position);
        parent_view.startActivity(intent);
    }

    public String getDataToString(){
        // Builds a new Gson and overwrites the json field on every call. The returned string is a
        // JSON array with one object per row, in list order.
        gson = new Gson();
        json = gson.toJson(slo);
        return json;
    }

    @Override
    public int getItemCount() {
        return slo.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        public View view;
        public ImageView img;

        public ViewHolder(View v){
            super(v);
            this.view = v;
            img = (ImageView) v.findViewById(R.id.img_view);
        }
    }
}
