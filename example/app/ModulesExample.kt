/*
 * Acts as the app side for the DarmasirNetwork, DarmasirOverlay and DarmasirSmsOtp modules through
 * a ModuleHost, printing calls, results, events and simulated device steps. JUnit builds a new
 * instance, and with it a new host, for each test. Each scenario changes Robolectric shadows
 * (connectivity, power, settings, window manager, broadcasts) between module calls and then idles
 * the main looper so posted work runs. Every test ends with host.destroy() so the modules
 * unregister what they registered.
 */
package app

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.os.PowerManager
import android.content.Intent
import android.view.MotionEvent
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import com.google.android.gms.common.api.Status
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.time.Duration

/**
 * Does the host's part for the app's Expo modules: creates them through the host stand-in,
 * calls their functions as the app's JavaScript does, plays the device, and prints each call,
 * its result and each event.
 */
@RunWith(RobolectricTestRunner::class)
class ModulesExample {
    /**
     * This handler replaces the one ModuleHost sets in its init, so events here are printed and
     * never collected in app.events.
     */
    private val app = ModuleHost().apply {
        host.onEvent = { module, name, body -> println("  event $module.$name $body") }
        println("registered modules: ${host.moduleNames}")
    }

    private fun call(module: String, function: String, vararg args: Any?) =
        println("$module.$function(${args.joinToString()}) -> ${app.call(module, function, *args)}")

    /**
     * callAsync keeps idling the main looper until the promise settles and rethrows a rejected
     * promise's error.
     */
    private fun callAsync(module: String, function: String, vararg args: Any?) =
        println("$module.$function(${args.joinToString()}) -> ${app.callAsync(module, function, *args)}")

    /**
     * Marks what the simulated device or user does, as distinct from module calls.
     */
    private fun device(what: String) = println("[device] $what")

    @Test
    fun darmasirNetwork() {
        val connectivity = app.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivity.activeNetwork!!
        val internet = ShadowNetworkCapabilities.newInstance()
        // Capabilities holding only the internet capability.
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)

        device("active network has the internet capability")
        shadowOf(connectivity).setNetworkCapabilities(network, internet)
        // Reads the active network's capabilities, so this prints {internet=true}.
        callAsync("DarmasirNetwork", "getNetworkAccess")

        device("network becomes available, then its capabilities change 100 ms later")
        // The module registered exactly one network callback when it was created; single() fails
        // if there is none or more than one.
        val callback = shadowOf(connectivity).networkCallbacks.single()
        callback.onAvailable(network)
        // The second callback arrives 100 ms after the first, and the following 250 ms idle lets
        // the single debounced onNetworkAccessChanged event fire 250 ms after that last callback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        callback.onCapabilitiesChanged(network, internet)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))

        device("network lost, no other active network")
        // Clearing the active network first makes the loss report offline: the onLost event is
        // sent without the 250 ms wait.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        callback.onLost(network)
        shadowOf(Looper.getMainLooper()).idle()
        callAsync("DarmasirNetwork", "getNetworkAccess")

        // Without an activity, status shows granted=false, and the request fails with
        // activity_unavailable.
        call("DarmasirNetwork", "getBackgroundRunStatus")
        call("DarmasirNetwork", "requestBackgroundRun")
        device("the app's activity is in front")
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        app.host.currentActivity = activity
        // With an activity in front, the request opens the battery optimization exemption screen
        // and reports opened=true while granted is still false.
        call("DarmasirNetwork", "requestBackgroundRun")
        val started = shadowOf(activity).nextStartedActivity
        // Expected: the ignore-battery-optimizations request action with data package:<this
        // package>.
        device("started screen: ${started.action} ${started.dataString}")
        device("the user exempts the app from battery optimizations")
        val power = app.context.getSystemService(Context.POWER_SERVICE) as PowerManager
        shadowOf(power).setIgnoringBatteryOptimizations(app.context.packageName, true)
        // Once exempt, status is granted=true and the request opens nothing.
        call("DarmasirNetwork", "getBackgroundRunStatus")
        call("DarmasirNetwork", "requestBackgroundRun")
        // Destroy unregisters the network callback.
        app.host.destroy()
    }

    @Test
    fun darmasirOverlay() {
        val windowManager = app.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // The overlay is the only window, and its root's first child is the offer card; this fails
        // if the window is not there.
        fun card() = (Shadow.extract<ShadowWindowManagerImpl>(windowManager).views.single() as ViewGroup).getChildAt(0) as ViewGroup
        // Children 0 to 2 of the card are the title, the body and the position hint.
        fun showTexts() = device("overlay shows: " + (0..2).joinToString(" | ") { (card().getChildAt(it) as TextView).text })
        fun swipe(dx: Float) {
            device("user swipes the card ${if (dx < 0) "left" else "right"}")
            // A 120 px drag over 100 ms is far enough to change offers, where SeltaTixModuleTest
            // shows a 40 px drag is not.
            card().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200f, 50f, 0))
            card().dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 200f + dx, 50f, 0))
            showTexts()
        }
        // The second offer has no title of its own and there is no top-level title, so the card
        // shows its default title for it.
        val offers = mapOf(
            "offers" to listOf(
                mapOf("tripId" to "trip-1", "listingId" to "listing-1", "title" to "Tehran to Karaj", "body" to "Tomorrow 08:00, 3 seats"),
                mapOf("tripId" to "trip-2", "listingId" to "listing-2", "body" to "Friday 17:30, 1 seat")
            )
        )

        // False until the overlay permission is granted, so the next show fails with
        // permission_denied.
        callAsync("DarmasirOverlay", "canDrawOverlays")
        callAsync("DarmasirOverlay", "showSeltaTixOverlay", offers)
        // Starts the overlay permission settings screen from the application context.
        callAsync("DarmasirOverlay", "openOverlaySettings")
        device("started screen: ${shadowOf(app.context).nextStartedActivity.action}")
        device("the user lets the app draw over other apps")
        ShadowSettings.setCanDrawOverlays(true)
        callAsync("DarmasirOverlay", "canDrawOverlays")
        // Refused with offers_required: there is no offers list, and the only trip id is blank.
        callAsync("DarmasirOverlay", "showSeltaTixOverlay", mapOf("tripId" to "", "listingId" to "listing-1"))
        // Shows offer 1 of 2 and reports index 0 and count 2.
        callAsync("DarmasirOverlay", "showSeltaTixOverlay", offers)
        showTexts()
        // Left moves to offer 2, left again wraps to offer 1, and right wraps back to offer 2;
        // each move sends onOfferChange.
        swipe(-120f)
        swipe(-120f)
        swipe(120f)
        // The accept button is the card's child 3. Clicking it sends onAccept with the shown
        // offer's ids and removes the window, so the visibility check after it prints false.
        device("user taps accept")
        (card().getChildAt(3) as Button).performClick()
        callAsync("DarmasirOverlay", "isSeltaTixOverlayVisible")
        // Showing again after accept adds a new window starting at offer 1.
        callAsync("DarmasirOverlay", "showSeltaTixOverlay", offers)
        device("user taps close")
        // Child 4 is close. Clicking it sends onDismiss with reason close and removes the window.
        card().getChildAt(4).performClick()
        callAsync("DarmasirOverlay", "showSeltaTixOverlay", offers)
        // Dismiss answers ok=true even though nothing is shown, and visibility stays false.
        callAsync("DarmasirOverlay", "dismissSeltaTixOverlay")
        callAsync("DarmasirOverlay", "isSeltaTixOverlayVisible")
        app.host.destroy()
    }

    @Test
    fun darmasirSmsOtp() {
        // The SMS retriever action that the module's receiver listens for.
        val smsRetrieved = "com.google.android.gms.auth.api.phone.SMS_RETRIEVED"
        // Status 0 carries a consent intent and leads to the consent screen; status 15 ends the
        // session as a timeout.
        fun broadcast(statusCode: Int) {
            device("Play services broadcasts SMS_RETRIEVED with status $statusCode")
            val intent = Intent(smsRetrieved).putExtra("com.google.android.gms.auth.api.phone.EXTRA_STATUS", Status(statusCode))
            if (statusCode == 0) intent.putExtra("com.google.android.gms.auth.api.phone.EXTRA_CONSENT_INTENT", Intent("consent.screen"))
            // The module's receiver asks senders for this permission, so it is granted before
            // sending or the broadcast would not be delivered.
            shadowOf(app.context).grantPermissions("com.google.android.gms.auth.api.phone.permission.SEND")
            app.context.sendBroadcast(intent)
            // Broadcasts are delivered on the main looper, so idling runs the receiver before the
            // next step.
            shadowOf(Looper.getMainLooper()).idle()
        }
        fun receivers() = device("SMS receivers registered: ${shadowOf(app.context).getReceiversForIntent(Intent(smsRetrieved)).size}")

        // Without a current activity, start answers activity_unavailable and registers no
        // receiver.
        callAsync("DarmasirSmsOtp", "startSmsUserConsent")
        device("the app's activity is in front")
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        app.host.currentActivity = activity
        callAsync("DarmasirSmsOtp", "startSmsUserConsent")
        // Prints 1: the start registered one receiver.
        receivers()
        broadcast(0)
        val consent = shadowOf(activity).nextStartedActivityForResult
        // Request code 9151 is what the module later matches in onActivityResult.
        device("consent screen started: ${consent.intent.action}, request ${consent.requestCode}")
        device("the user allows reading the message")
        val message = Intent().putExtra("com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE", "Darmasir code: 4821")
        // A matching request code with RESULT_OK sends onSmsReceived with the message and ends the
        // session, so the next count is 0.
        app.host.onActivityResult(activity, consent.requestCode, Activity.RESULT_OK, message)
        receivers()

        callAsync("DarmasirSmsOtp", "startSmsUserConsent")
        device("no SMS arrives within five minutes")
        // Status 15 sends onSmsTimeout with reason timeout and unregisters.
        broadcast(15)
        receivers()
        callAsync("DarmasirSmsOtp", "startSmsUserConsent")
        // Stop unregisters the receiver the previous start registered, so the count prints 0.
        call("DarmasirSmsOtp", "stopSmsUserConsent")
        receivers()
        app.host.destroy()
    }
}
