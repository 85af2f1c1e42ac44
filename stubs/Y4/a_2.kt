// Stand-in for Google Play services' SMS retriever (a device service), under the short names
// that SmsOtpModule uses. Starting SMS user consent succeeds, as the service does on a device;
// only a test's own call to failNextStart makes it fail. The device's part (the SMS arriving
// and the consent screen) is played by the example and the tests.
package Y4

import android.app.Activity

object a_2 {
    @Volatile
    private var nextStartFailure: Exception? = null

    /** For tests only: the next start of SMS user consent fails with this error. */
    fun failNextStart(error: Exception) {
        nextStartFailure = error
    }

    /** The SMS retriever client for this activity. */
    fun a(activity: Activity): Client = Client()

    class Client internal constructor() {
        /** Starts SMS user consent, for any sender when the number is null. */
        fun B(senderPhoneNumber: String?): E5.Task<Void> {
            val failure = nextStartFailure
            nextStartFailure = null
            return E5.Task(failure)
        }
    }
}
