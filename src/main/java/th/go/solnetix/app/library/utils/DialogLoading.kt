/*
 * A dialog holding only a ProgressBar built in code. Because of setCancelable(false), back or an
 * outside tap does not close it, so code has to dismiss it.
 */
package th.go.solnetix.app.library.utils

import android.app.Dialog
import android.widget.ProgressBar
import androidx.fragment.app.FragmentActivity

/** A spinner shown while the share sheet is being prepared. */
class DialogLoading(activity: FragmentActivity) : Dialog(activity) {
    init {
        setCancelable(false)
        setContentView(ProgressBar(activity))
    }
}
