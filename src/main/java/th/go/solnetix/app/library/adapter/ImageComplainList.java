/*
 * Narrows AttachImageAdapter's two-argument click callback to a one-argument listener.
 * setOnItemClickedListener wraps the caller's listener in an anonymous AttachImageAdapter listener
 * and registers that wrapper with the parent. Everything else, including the images and how they
 * are removed, is inherited unchanged.
 */
package th.go.solnetix.app.library.adapter;

import android.app.Activity;

/**
 * The attached-image strip of a complaint: AttachImageAdapter's strip of local files, whose listener
 * gets only "removeItem" after a removal.
 */
public class ImageComplainList extends AttachImageAdapter {

    public interface OnItemClickedListener {
        void onItemClicked(String s);
    }

    public ImageComplainList(Activity parent_view) {
        super(parent_view);
    }

    public void setOnItemClickedListener(final OnItemClickedListener listener) {
        super.setOnItemClickedListener(new AttachImageAdapter.OnItemClickedListener() {
            @Override
            public void onItemClicked(String cid, String index) {
                // Passes only the first argument on; the index argument is dropped.
                listener.onItemClicked(cid);
            }
        });
    }
}
