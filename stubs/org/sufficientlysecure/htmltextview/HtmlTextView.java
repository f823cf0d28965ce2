// Stand-in for the html-textview library (org.sufficientlysecure.htmltextview.HtmlTextView): a TextView
// that shows HTML through Html.fromHtml with an image getter; only the members the app calls.
package org.sufficientlysecure.htmltextview;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class HtmlTextView extends AppCompatTextView {

    public HtmlTextView(Context context) {
        super(context);
    }

    public HtmlTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HtmlTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Shows html; its <img> sources are fetched through imageGetter (may be null: no images). */
    public void setHtml(String html, Html.ImageGetter imageGetter) {
        Spanned spanned;
        if (Build.VERSION.SDK_INT >= 24) {
            // No tag handler is passed here, so tags that Html.fromHtml does not know are dropped;
            // the library formats the HTML with its own tag handler instead.
            spanned = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY, imageGetter, null);
        } else {
            spanned = Html.fromHtml(html, imageGetter, null);
        }
        setText(spanned);
        setMovementMethod(LinkMovementMethod.getInstance());
    }

    /** Shows html without images. */
    public void setHtml(String html) {
        setHtml(html, null);
    }
}
