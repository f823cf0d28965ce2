/*
 * Pages through a list of image URLs in a ViewPager, each page being a topscreen_image layout
 * filled by Glide. Tapping a page opens FullscreenInternalActivity with the whole list as JSON and
 * the tapped index. addDataArray wraps each URL in an ImageListObject whose id is its index within
 * that call. instantiateItem adds the inflated RelativeLayout root to the pager and returns it as
 * the page key, which isViewFromObject and destroyItem rely on.
 */
package th.go.solnetix.app.library.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import th.go.solnetix.app.R;
import th.go.solnetix.app.library.Object.ImageListObject;
import th.go.solnetix.app.main.FullscreenInternalActivity;

public class TopDetailImageAdapter extends PagerAdapter {
    List<ImageListObject> slo;
    private Activity _activity;
    private LayoutInflater inflater;
    private String json;
    private String table, uploadkey;
    private Gson gson;

    public TopDetailImageAdapter(Activity activity, ArrayList<String> jsonNewsList) {
        this._activity = activity;
        slo = new ArrayList<>();
        addDataArray(jsonNewsList);
    }

    public void setInit(String table, String uploadkey){
        this.table = table;
        this.uploadkey = uploadkey;
    }

    public void addDataArray(ArrayList<String> jsonNewsList) {
        Log.e("size", " " + jsonNewsList.size());
        for(int i = 0; i<jsonNewsList.size() ;i++) {
            String news = jsonNewsList.get(i);
            ImageListObject dt = new ImageListObject();

            // Ids count from 0 within each call, so a second call starts again at 0.
            dt.setId(i);
            dt.setImg(news);

            this.slo.add(dt);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return slo.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The page key is the root view itself, so a page matches only its own inflated layout.
        return view == ((RelativeLayout) object);
    }


    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        ImageView imgDisplay;

        inflater = (LayoutInflater) _activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View viewLayout = inflater.inflate(R.layout.topscreen_image, container,
                false);

        imgDisplay = (ImageView) viewLayout.findViewById(R.id.top_img);

        Glide.with(_activity)
                .load(slo.get(position).getImg())
                .thumbnail(0.5f)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(imgDisplay);

        imgDisplay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // position is final and captured here, so each page opens the fullscreen view at
                // its own index.
                openImage(position);
            }
        });

        ((ViewPager) container).addView(viewLayout);
        return viewLayout;
    }
    private void openImage(int position) {
        Intent i = new Intent(_activity, FullscreenInternalActivity.class);
        // The full list goes along as JSON so the fullscreen view can page through every image,
        // starting at the tapped index.
        i.putExtra("images", getDataToString());
        i.putExtra("position", position);
        _activity.startActivity(i);
    }

    /**
     * Serialises the whole list with Gson and keeps the result in the json field as well as
     * returning it.
     */
    public String getDataToString() {
        gson = new Gson();
        json = gson.toJson(slo);
        return json;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((RelativeLayout) object);
    }
}
