// Stand-in for Google Play services' task and its failure listener (a device service), which
// the app/smsotp files use. A task runs its listeners on the main thread.
package com.google.android.gms.tasks

import android.os.Handler
import android.os.Looper

interface OnFailureListener {
    fun onFailure(e: Exception)
}

/**
 * Settled at construction; Play services' Task settles only when its work finishes.
 */
class Task<T>(private val failure: Exception?) {
    private val mainHandler = Handler(Looper.getMainLooper())

    fun addOnSuccessListener(listener: (T?) -> Unit): Task<T> {
        if (failure == null) mainHandler.post { listener(null) }
        return this
    }

    fun addOnFailureListener(listener: OnFailureListener): Task<T> {
        if (failure != null) mainHandler.post { listener.onFailure(failure) }
        return this
    }
}
