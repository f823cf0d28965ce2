package th.go.solnetix.app.ceo.fragment

import android.content.DialogInterface

/**
 * Stateless, so one shared object serves every dialog that uses it.
 */
internal object SetupAlertClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // Nothing to do; the button only closes the dialog.
    }
}
