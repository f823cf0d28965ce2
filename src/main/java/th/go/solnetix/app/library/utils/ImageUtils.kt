/*
 * Turns HTML into a Spanned whose images start out empty and are filled in as Glide loads them,
 * and can then make those images tappable. The caller sets that Spanned on textView and passes it,
 * together with a Callback, to setClickListenerOnHtmlImageGetter.
 */
package th.go.solnetix.app.library.utils

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.LevelListDrawable
import android.text.Html
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ImageSpan
import android.view.View
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

/** HTML for a TextView whose <img> tags are loaded with Glide and can be tapped. */
class ImageUtils(private val activity: Context, private val textView: TextView) {

    interface Callback {
        fun onImageClick(imgUrl: String)
    }

    fun getSpannableHtmlWithImageGetter(html: String): Spanned {
        return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY, Html.ImageGetter { source ->
            val holder = LevelListDrawable()
            Glide.with(activity).load(source).into(object : CustomTarget<Drawable>() {
                override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                    // The loaded image becomes level 1 and the bounds take its own size, so the
                    // span grows from nothing to, say, 300 × 200 px.
                    holder.addLevel(1, 1, resource)
                    holder.setBounds(0, 0, resource.intrinsicWidth, resource.intrinsicHeight)
                    holder.level = 1
                    // Setting the text to itself makes the TextView lay out again with the new
                    // image size.
                    textView.text = textView.text
                }

                override fun onLoadCleared(placeholder: Drawable?) {}
            })
            holder
        }, null)
    }

    fun setClickListenerOnHtmlImageGetter(spanned: Spanned, callback: Callback) {
        val spannable = spanned as? Spannable ?: SpannableStringBuilder(spanned)
        for (span in spannable.getSpans(0, spannable.length, ImageSpan::class.java)) {
            val clickable = object : ClickableSpan() {
                override fun onClick(widget: View) {
                    callback.onImageClick(span.source ?: "")
                }
            }
            // Each ClickableSpan covers exactly the range of its ImageSpan. The URL passed to the
            // callback is the image's source, or "" if it has none.
            spannable.setSpan(clickable, spannable.getSpanStart(span), spannable.getSpanEnd(span), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        // LinkMovementMethod is what delivers taps to ClickableSpan.onClick; without it the images
        // would not respond.
        textView.movementMethod = LinkMovementMethod.getInstance()
    }
}
