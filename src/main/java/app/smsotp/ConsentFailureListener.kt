/*
 * Handles a failed consent start by unregistering the module's SMS receiver, then resolving the
 * pending start promise with ok false, supported true and error start_failed.
 */
package app.smsotp

import expo.modules.kotlin.Promise
import com.google.android.gms.tasks.OnFailureListener

internal class ConsentFailureListener(private val module: SmsOtpModule, private val promise: Promise) : OnFailureListener {
    override fun onFailure(e: Exception) {
        module.tryUnregisterReceiver()
        promise.resolve(mapOf(
            "ok" to false,
            "supported" to true,
            "error" to "start_failed"
        ))
    }
}
