// Stand-in for the Anko library (org.jetbrains.anko), async part: doAsync { ... uiThread { } } and
// AnkoAsyncContext, with only the members the app calls.
package org.jetbrains.anko

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.lang.ref.WeakReference
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

/** Handed to a doAsync block; keeps the receiver weakly so a finished screen can be collected. */
class AnkoAsyncContext<T>(val weakRef: WeakReference<T>)

private object AsyncRunner {
    val executor: ExecutorService = Executors.newCachedThreadPool { task ->
        Thread(task, "doAsync").apply { isDaemon = true }
    }
}

/** True while the receiver can still take a UI update: an activity not finishing, a fragment still added. */
private fun isAlive(receiver: Any?): Boolean = when (receiver) {
    null -> false
    is Activity -> !receiver.isFinishing
    is androidx.fragment.app.Fragment -> receiver.isAdded
    is android.app.Fragment -> receiver.isAdded
    else -> true
}

/**
 * Runs [task] on a background thread with this object as the receiver of its context.
 * An exception thrown by the task goes to [exceptionHandler] (logged when none is given).
 */
fun <T> T.doAsync(
    exceptionHandler: ((Throwable) -> Unit)? = null,
    task: AnkoAsyncContext<T>.() -> Unit
): Future<Unit> {
    val context = AnkoAsyncContext(WeakReference(this))
    return AsyncRunner.executor.submit<Unit> {
        try {
            context.task()
        } catch (t: Throwable) {
            if (exceptionHandler != null) exceptionHandler(t) else Log.e("doAsync", "task failed", t)
        }
    }
}

/**
 * Posts [f] to the main looper with the receiver of doAsync (run at once when already on the main
 * thread). Skipped when the receiver is gone, is a finishing activity or a detached fragment.
 * Returns false when it was skipped at the time of the call.
 */
fun <T> AnkoAsyncContext<T>.uiThread(f: (T) -> Unit): Boolean {
    val receiver = weakRef.get() ?: return false
    if (!isAlive(receiver)) return false
    if (Looper.myLooper() == Looper.getMainLooper()) {
        f(receiver)
    } else {
        Handler(Looper.getMainLooper()).post {
            val current = weakRef.get()
            if (current != null && isAlive(current)) f(current)
        }
    }
    return true
}
