package app.smsotp

import D7.u_2

/**
 * Success path resolves the promise with ok and supported both true.
 */
internal class ConsentSuccessCallback(private val promise: u_2) : (Void?) -> Unit {
    override fun invoke(aVoid: Void?) {
        promise.j(mapOf(
            "ok" to true,
            "supported" to true
        ))
    }
}
