/*
 * Shows the terms in a dialog without a title. Its accept button only dismisses it.
 */
package th.go.solnetix.app.library.utils

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.Window
import android.widget.Button
import th.go.solnetix.app.R

/** The terms of service, shown before a complaint is written. */
class DialogCondition(activity: Activity) : Dialog(activity) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This has to come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_condition)
        findViewById<Button>(R.id.btn_accept).setOnClickListener { dismiss() }
    }
}
