/*
 * Renders HTML into a TextView and sends each link tap to an ACTION_VIEW intent through a
 * ClickableSpan of its own.
 */
package th.go.solnetix.app.library.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.Html
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.view.View
import android.widget.TextView

/** HTML for a TextView whose links open in the browser. */
class LinkUtils(private val activity: Context) {

    fun setTextViewHTML(textView: TextView, html: String) {
        val sequence = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
        // The text is copied into a SpannableStringBuilder because spans can only be added to and
        // removed from a Spannable.
        val strBuilder = SpannableStringBuilder(sequence)
        for (span in strBuilder.getSpans(0, sequence.length, URLSpan::class.java)) {
            val clickable = object : ClickableSpan() {
                override fun onClick(view: View) {
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(span.url)))
                }
            }
            // The new span keeps the URLSpan's range and flags. The URLSpan is then removed so
            // that only this click runs.
            strBuilder.setSpan(clickable, strBuilder.getSpanStart(span), strBuilder.getSpanEnd(span), strBuilder.getSpanFlags(span))
            strBuilder.removeSpan(span)
        }
        textView.text = strBuilder
        // Without LinkMovementMethod the ClickableSpans would never receive taps.
        textView.movementMethod = LinkMovementMethod.getInstance()
    }
}
