// Stand-in for anko-commons' async helpers (org.jetbrains.anko): the library is not served.
// doAsync runs a task on a background executor; uiThread posts back to the main looper while the
// receiver is still referenced.
package org.jetbrains.anko

import android.os.Handler
import android.os.Looper
import android.util.Log
import java.lang.ref.WeakReference
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

class AnkoAsyncContext<T>(val weakRef: WeakReference<T>)

/**
 * An unbounded cached pool of daemon threads, whereas anko's BackgroundExecutor is a scheduled
 * pool of twice the processor count.
 */
private object BackgroundExecutor {
    // Daemon threads, so that a finished run is not kept alive by idle workers.
    val executor: ExecutorService = Executors.newCachedThreadPool { runnable ->
        Thread(runnable, "anko-async").apply { isDaemon = true }
    }
    val mainHandler by lazy { Handler(Looper.getMainLooper()) }
}

/** Runs f with the receiver on the main thread; false when the receiver is gone. */
fun <T> AnkoAsyncContext<T>.uiThread(f: (T) -> Unit): Boolean {
    val ref = weakRef.get() ?: return false
    if (Looper.myLooper() == Looper.getMainLooper()) {
        f(ref)
    } else {
        BackgroundExecutor.mainHandler.post { f(ref) }
    }
    return true
}

/** A throwing task goes to exceptionHandler, or to the log when there is none. */
fun <T> T.doAsync(
    exceptionHandler: ((Throwable) -> Unit)? = null,
    task: AnkoAsyncContext<T>.() -> Unit
): Future<Unit> {
    val context = AnkoAsyncContext(WeakReference(this))
    return BackgroundExecutor.executor.submit<Unit> {
        try {
            context.task()
        } catch (t: Throwable) {
            if (exceptionHandler != null) exceptionHandler(t) else Log.e("doAsync", "task failed", t)
        }
    }
}
