/*
 * A RecyclerView adapter for a strip of server images. addUrlImage appends the caller's
 * ImageListObject entries and signals each one. onBindViewHolder loads each image and sets a tap
 * listener on it. On a tap, the whole list slo is serialised with Gson and sent, together with the
 * tapped position, to FullscreenInternalActivity. The nested ImageListObject defines the id and
 * img fields that make up that JSON.
 */
package th.go.solnetix.app.library.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import th.go.solnetix.app.R;
import th.go.solnetix.app.main.FullscreenInternalActivity;

/**
 * Read-only horizontal strip of server images (list_image). Tapping one opens the full-screen
 * viewer with the whole strip and the tapped index.
 */
public class ShowImageAdapter extends RecyclerView.Adapter<ShowImageAdapter.ViewHolder> {

    /** One image of the strip; its Gson form {id, img} is what the full-screen viewer reads. */
    public static class ImageListObject {
        /**
         * Together with img, these are the only fields, so each entry serialises to exactly {id,
         * img}.
         */
        private int id;
        private String img;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getImg() {
            return img;
        }

        public void setImg(String img) {
            this.img = img;
        }
    }

    private Context parent_view;
    /**
     * Holds the same objects the caller passed in, not copies, so later changes to them show up in
     * the next tap's JSON.
     */
    private List<ImageListObject> slo;

    public ShowImageAdapter(Context parent_view) {
        this.parent_view = parent_view;
        this.slo = new ArrayList<>();
    }

    /**
     * The old size is saved first so the removal covers every row.
     */
    public void clearDataArray() {
        int size = slo.size();
        slo.clear();
        notifyItemRangeRemoved(0, size);
    }

    /**
     * Each image is signalled as it is added; an empty list changes nothing.
     */
    public void addUrlImage(ArrayList<ImageListObject> images) {
        for (ImageListObject image : images) {
            slo.add(image);
            notifyItemInserted(slo.size() - 1);
        }
    }

    @Override
    public int getItemCount() {
        return slo.size();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_image, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        ImageListObject sl = slo.get(position);
        // thumbnail(0.5f) shows a half-size version first, and centerCrop fills the square cell.
        Glide.with(parent_view).load(sl.getImg())
                .centerCrop()
                .thumbnail(0.5f)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(holder.img);

        holder.img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(parent_view, FullscreenInternalActivity.class);
                // The list is serialised at tap time, so it includes images added after this row
                // was bound. For example, with 3 images a tap on the second sends all 3 and
                // position 1.
                intent.putExtra("images", new Gson().toJson(slo));
                // getAdapterPosition gives the holder's current index rather than the index it was
                // bound at, and it returns NO_POSITION (-1) while an update is still pending.
                intent.putExtra("position", holder.getAdapterPosition());
                parent_view.startActivity(intent);
            }
        });
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView img;

        public ViewHolder(View v) {
            super(v);
            // list_image must contain R.id.img_view.
            img = (ImageView) v.findViewById(R.id.img_view);
        }
    }
}
