// Stand-in for Google Play services' SMS retriever (a device service), which SmsOtpModule uses.
// Starting SMS user consent succeeds, as the service does on a device; only a test's own call
// to failNextStart makes it fail. The device's part (the SMS arriving and the consent screen)
// is played by the example and the tests.
package com.google.android.gms.auth.api.phone

import android.app.Activity
import com.google.android.gms.tasks.Task

/**
 * Unlike Play services, getClient ignores the activity, and the task settles at once, failing only
 * after failNextStart.
 */
object SmsRetriever {
    @Volatile
    private var nextStartFailure: Exception? = null

    /** For tests only: the next start of SMS user consent fails with this error. */
    fun failNextStart(error: Exception) {
        nextStartFailure = error
    }

    /** The SMS retriever client for this activity. */
    fun getClient(activity: Activity): SmsRetrieverClient = SmsRetrieverClient()

    internal fun takeStartFailure(): Exception? = nextStartFailure.also { nextStartFailure = null }
}

class SmsRetrieverClient internal constructor() {
    /** Starts SMS user consent, for any sender when the number is null. */
    fun startSmsUserConsent(senderPhoneNumber: String?): Task<Void> = Task(SmsRetriever.takeStartFailure())
}
