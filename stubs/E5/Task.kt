// Stand-in for Google Play services' task and its failure listener (a device service), under
// the short names that the app/smsotp files use. A task runs its listeners on the main thread.
package E5

import android.os.Handler
import android.os.Looper

/** The failure listener. */
interface g_2 {
    fun c(e: Exception)
}

class Task<T> internal constructor(private val failure: Exception?) {
    private val mainHandler = Handler(Looper.getMainLooper())

    /** Adds a success listener. */
    fun g(listener: (T?) -> Unit): Task<T> {
        if (failure == null) mainHandler.post { listener(null) }
        return this
    }

    /** Adds a failure listener. */
    fun e(listener: g_2): Task<T> {
        if (failure != null) mainHandler.post { listener.c(failure) }
        return this
    }
}
