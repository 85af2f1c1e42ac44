package app.smsotp

import D7.u_2
import com.google.android.gms.tasks.OnFailureListener

/**
 * Unregisters the SMS receiver first, so a failed start leaves nothing registered.
 */
internal class ConsentFailureListener(private val module: SmsOtpModule, private val promise: u_2) : OnFailureListener {
    override fun onFailure(e: Exception) {
        module.tryUnregisterReceiver()
        promise.j(mapOf(
            "ok" to false,
            "supported" to true,
            "error" to "start_failed"
        ))
    }
}
