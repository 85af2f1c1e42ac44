/*
 * Resolves the start promise with ok and supported true once the consent task succeeds, ignoring
 * its Void result.
 */
package app.smsotp

import expo.modules.kotlin.Promise

internal class ConsentSuccessCallback(private val promise: Promise) : (Void?) -> Unit {
    override fun invoke(aVoid: Void?) {
        promise.resolve(mapOf(
            "ok" to true,
            "supported" to true
        ))
    }
}
