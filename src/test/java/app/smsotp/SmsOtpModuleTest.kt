/*
 * Tests the DarmasirSmsOtp module through a ModuleHost. The test sends SMS_RETRIEVED broadcasts as
 * Play services would and returns consent screen results through the host's onActivityResult. A
 * session starts with startSmsUserConsent, which registers one receiver. It ends by a received
 * message, a denied or unavailable consent, a timeout, stop or destroy, and each of these must
 * leave no receiver. Broadcasts with another action, no status or an unhandled status are ignored
 * and keep the session open.
 */
package app.smsotp

import android.app.Activity
import android.content.Intent
import android.os.Looper
import app.ModuleHost
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.Status
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SmsOtpModuleTest {
    private val app = ModuleHost()
    /**
     * The activity becomes current only when a test assigns it to the host.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * What a successful start answers.
     */
    private val started = mapOf("ok" to true, "supported" to true)

    private fun start() = app.callAsync("DarmasirSmsOtp", "startSmsUserConsent")

    /**
     * Receivers matching the SMS action; 1 means a session is open, 0 means none.
     */
    private fun receivers() = shadowOf(app.context).getReceiversForIntent(Intent(SMS_RETRIEVED)).size

    /**
     * An omitted status or consent extra stays absent. The unrelated extra checks that other
     * extras do not matter.
     */
    private fun smsRetrieved(status: Status?, consent: Intent? = Intent("consent.screen"), action: String = SMS_RETRIEVED) {
        val intent = Intent(action).putExtra("unrelated", 1)
        status?.let { intent.putExtra("com.google.android.gms.auth.api.phone.EXTRA_STATUS", it) }
        consent?.let { intent.putExtra("com.google.android.gms.auth.api.phone.EXTRA_CONSENT_INTENT", it) }
        // Play services, the sender, holds the permission that the receiver asks of senders.
        shadowOf(app.context).grantPermissions("com.google.android.gms.auth.api.phone.permission.SEND")
        app.context.sendBroadcast(intent)
        // Receivers run on the main looper, so idling delivers the broadcast before the test goes
        // on.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Returns the consent screen's result through the host, with the message under the SMS message
     * extra.
     */
    private fun consentResult(requestCode: Int, resultCode: Int, message: String?) = app.host.onActivityResult(
        activity, requestCode, resultCode, Intent().putExtra("com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE", message)
    )

    private fun timeout(reason: String) = "onSmsTimeout" to mapOf("reason" to reason)

    @Test
    fun startRegistersOnceAndNeedsAnActivity() {
        // Without a current activity, start fails and registers nothing.
        assertEquals(mapOf("ok" to false, "supported" to true, "error" to "activity_unavailable"), start())
        assertEquals(0, receivers())

        app.host.currentActivity = activity
        assertEquals(started, start())
        // A second start while a session is open answers the same and does not register again.
        assertEquals(started, start())
        assertEquals(1, receivers())
    }

    @Test
    fun aFailedStartUnregistersTheReceiver() {
        app.host.currentActivity = activity
        SmsRetriever.failNextStart(IllegalStateException("service unavailable"))
        // When the retriever fails to start, the answer is start_failed, and the receiver
        // registered for the session is removed.
        assertEquals(mapOf("ok" to false, "supported" to true, "error" to "start_failed"), start())
        assertEquals(0, receivers())
    }

    @Test
    fun aConsentedMessageIsSentAndEndsTheSession() {
        app.host.currentActivity = activity
        start()
        smsRetrieved(Status(0))
        val consent = shadowOf(activity).nextStartedActivityForResult
        assertEquals("consent.screen", consent.intent.action)
        // The consent screen is started for result with request code 9151.
        assertEquals(9151, consent.requestCode)

        // A result for any other request code is ignored.
        consentResult(9150, Activity.RESULT_OK, "Other request")
        assertEquals(emptyList<Any>(), app.events)
        consentResult(9151, Activity.RESULT_OK, "Your code is 4821")
        assertEquals(listOf("onSmsReceived" to mapOf("message" to "Your code is 4821")), app.events)
        // The message ends the session, so no receiver remains.
        assertEquals(0, receivers())
    }

    @Test
    fun aDeniedConsentEndsAsConsentDenied() {
        app.host.currentActivity = activity
        start()
        smsRetrieved(Status(0))
        // A cancelled consent ends the session as consent_denied, so a new start is needed.
        consentResult(9151, Activity.RESULT_CANCELED, "Your code is 4821")
        start()
        smsRetrieved(Status(0))
        // RESULT_OK with a blank message also counts as consent_denied.
        consentResult(9151, Activity.RESULT_OK, " ")
        assertEquals(listOf(timeout("consent_denied"), timeout("consent_denied")), app.events)
        assertEquals(0, receivers())
    }

    @Test
    fun timeoutsAndUnavailableConsentEndTheSessionWhileOtherBroadcastsAreIgnored() {
        app.host.currentActivity = activity
        start()
        // Another action, a missing status and status 7 are all ignored; the session stays open.
        smsRetrieved(Status(0), action = "another.action")
        smsRetrieved(null)
        smsRetrieved(Status(7))
        assertEquals(emptyList<Any>(), app.events)
        assertEquals(1, receivers())

        // Status 15 ends the session as timeout.
        smsRetrieved(Status(15))
        start()
        // Success without a consent intent ends the session as consent_unavailable.
        smsRetrieved(Status(0), consent = null)
        start()
        app.host.currentActivity = null
        // Success with no current activity also ends as consent_unavailable, and no consent screen
        // is started.
        smsRetrieved(Status(0))
        assertEquals(listOf(timeout("timeout"), timeout("consent_unavailable"), timeout("consent_unavailable")), app.events)
        assertEquals(0, receivers())
        assertNull(shadowOf(activity).nextStartedActivityForResult)
    }

    @Test
    fun stopAndModuleDestroyUnregister() {
        app.host.currentActivity = activity
        start()
        app.call("DarmasirSmsOtp", "stopSmsUserConsent")
        assertEquals(0, receivers())
        // A stop with no open session must not fail.
        app.call("DarmasirSmsOtp", "stopSmsUserConsent")

        start()
        app.host.destroy()
        assertEquals(0, receivers())
    }

    private companion object {
        const val SMS_RETRIEVED = "com.google.android.gms.auth.api.phone.SMS_RETRIEVED"
    }
}
