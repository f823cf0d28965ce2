// Stand-in for the Anko library (org.jetbrains.anko), view lookup part: find<T>(id) on an Activity
// and on a View, as the app calls it.
package org.jetbrains.anko

import android.app.Activity
import android.view.View

/** Looks up the view with [id] in this activity's content, typed as [T]. */
inline fun <reified T : View> Activity.find(id: Int): T = findViewById<View>(id) as T

/** Looks up the view with [id] under this view, typed as [T]. */
inline fun <reified T : View> View.find(id: Int): T = findViewById<View>(id) as T
