// Stand-in for the html-textview library (org.sufficientlysecure.htmltextview.HtmlHttpImageGetter): an
// Html.ImageGetter that downloads each <img src="http..."> in the background and redraws the TextView
// when it arrives; only the members the app calls.
package org.sufficientlysecure.htmltextview;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.widget.TextView;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Returns an empty placeholder drawable at once for each image source and, only for http or https
 * sources, downloads the bitmap on one of two background threads, then on the main thread fills
 * the placeholder, scales it down to the TextView's content width, and resets the text to
 * relayout; a failed download or a collected TextView leaves the placeholder empty.
 */
public class HtmlHttpImageGetter implements Html.ImageGetter {

    private static final ExecutorService LOADER = Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(r, "HtmlHttpImageGetter");
        t.setDaemon(true);
        return t;
    });

    private final WeakReference<TextView> container;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public HtmlHttpImageGetter(TextView textView) {
        this.container = new WeakReference<>(textView);
    }

    @Override
    public Drawable getDrawable(final String source) {
        final UrlDrawable holder = new UrlDrawable();
        if (source == null || !(source.startsWith("http://") || source.startsWith("https://"))) {
            return holder;
        }
        LOADER.execute(() -> {
            final Bitmap bitmap = download(source);
            if (bitmap == null) {
                return;
            }
            mainHandler.post(() -> {
                TextView view = container.get();
                if (view == null) {
                    return;
                }
                BitmapDrawable drawable = new BitmapDrawable(view.getResources(), bitmap);
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                int available = view.getWidth() - view.getPaddingLeft() - view.getPaddingRight();
                if (available > 0 && width > available) {
                    height = height * available / width;
                    width = available;
                }
                drawable.setBounds(0, 0, width, height);
                holder.inner = drawable;
                holder.setBounds(0, 0, width, height);
                // Setting the same text again makes the layout take the new image size.
                view.setText(view.getText());
            });
        });
        return holder;
    }

    private static Bitmap download(String source) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(source).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try (InputStream in = connection.getInputStream()) {
                return BitmapFactory.decodeStream(in);
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** Empty until its image has been downloaded, then draws it. */
    private static final class UrlDrawable extends Drawable {
        Drawable inner;

        @Override
        public void draw(Canvas canvas) {
            if (inner != null) {
                inner.draw(canvas);
            }
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
