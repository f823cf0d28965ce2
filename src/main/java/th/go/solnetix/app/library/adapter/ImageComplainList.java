package th.go.solnetix.app.library.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.darsh.multipleimageselect.models.Image;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import th.go.solnetix.app.R;
import th.go.solnetix.app.library.Object.ImageListObject;
import th.go.solnetix.app.main.FullscreenInternalActivity;

/**
 * Horizontal strip of images to attach to a complaint: picked from the gallery or taken with the
 * camera. Each thumbnail has a remove button; after a removal the listener gets "removeItem".
 * getDataToString gives the current list as JSON [{"id","img"}] with the local file paths. The
 * constructor keeps the activity only, so it can run in a property initialiser before onCreate.
 */
public class ImageComplainList extends RecyclerView.Adapter<ImageComplainList.ViewHolder> {

    public interface OnItemClickedListener {
        void onItemClicked(String s);
    }

    private Activity parent_view;
    private List<ImageListObject> slo;
    private OnItemClickedListener listener;

    public ImageComplainList(Activity parent_view) {
        this.parent_view = parent_view;
        this.slo = new ArrayList<>();
    }

    public void setOnItemClickedListener(OnItemClickedListener listener) {
        this.listener = listener;
    }

    /**
     * Images returned by the gallery picker; each one's file path is kept.
     */
    public void addDataArray(ArrayList<Image> images) {
        for (Image image : images) {
            ImageListObject dto = new ImageListObject();
            dto.setId(0);
            dto.setImg(image.path);
            slo.add(dto);
            notifyItemInserted(slo.size() - 1);
        }
    }

    /**
     * Local file paths, e.g. a photo just taken with the camera.
     */
    public void addDataArrayPath(ArrayList<String> paths) {
        for (String path : paths) {
            ImageListObject dto = new ImageListObject();
            dto.setId(0);
            dto.setImg(path);
            slo.add(dto);
            notifyItemInserted(slo.size() - 1);
        }
    }

    public String getDataToString() {
        return new Gson().toJson(slo);
    }

    @Override
    public int getItemCount() {
        return slo.size();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_image_attach, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        ImageListObject sl = slo.get(position);
        Glide.with(parent_view).load(sl.getImg())
                .centerCrop()
                .thumbnail(0.5f)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(holder.img);

        holder.img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(parent_view, FullscreenInternalActivity.class);
                intent.putExtra("images", getDataToString());
                intent.putExtra("position", holder.getAdapterPosition());
                parent_view.startActivity(intent);
            }
        });

        holder.remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = holder.getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) return;
                slo.remove(pos);
                notifyItemRemoved(pos);
                if (listener != null) {
                    listener.onItemClicked("removeItem");
                }
            }
        });
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView img;
        public TextView remove;

        public ViewHolder(View v) {
            super(v);
            img = (ImageView) v.findViewById(R.id.img_view);
            remove = (TextView) v.findViewById(R.id.remove);
        }
    }
}
