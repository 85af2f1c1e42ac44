/*
 * Tests the DarmasirNetwork module through a new ModuleHost for each test, with Robolectric's
 * ConnectivityManager and PowerManager shadows as the device. getNetworkAccess must follow the
 * active network's internet capability. Network callbacks are debounced into one event, a loss is
 * reported at once, and destroy removes the callback. Background-run status and request must
 * follow the battery optimization exemption and whether an activity can start the settings screen.
 */
package app.network

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import app.ModuleHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class NetworkAccessModuleTest {
    private val app = ModuleHost()
    private val connectivity = app.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val power = app.context.getSystemService(Context.POWER_SERVICE) as PowerManager

    /**
     * Builds capabilities holding exactly the given ones; with none, the network has no internet.
     */
    private fun capabilities(vararg capabilities: Int) = ShadowNetworkCapabilities.newInstance().also { caps ->
        capabilities.forEach { shadowOf(caps).addCapability(it) }
    }

    /**
     * Advances the main looper's clock, running the delayed posts that come due.
     */
    private fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * Expected status map: ok is true only without an error, supported is always true, and the
     * error key appears only when given.
     */
    private fun status(granted: Boolean, opened: Boolean, error: String? = null): Map<String, Any?> =
        mapOf("ok" to (error == null), "granted" to granted, "supported" to true, "opened" to opened) +
            (if (error != null) mapOf("error" to error) else emptyMap())

    @Test
    fun getNetworkAccessFollowsTheActiveNetworksInternetCapability() {
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities(NetworkCapabilities.NET_CAPABILITY_INTERNET))
        assertEquals(mapOf("internet" to true), app.callAsync("DarmasirNetwork", "getNetworkAccess"))

        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities())
        assertEquals(mapOf("internet" to false), app.callAsync("DarmasirNetwork", "getNetworkAccess"))

        // No active network at all also reads as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        assertEquals(mapOf("internet" to false), app.callAsync("DarmasirNetwork", "getNetworkAccess"))
    }

    @Test
    fun aBurstOfCallbacksGivesOneEvent250MillisecondsAfterTheLast() {
        val network = connectivity.activeNetwork!!
        shadowOf(connectivity).setNetworkCapabilities(network, capabilities(NetworkCapabilities.NET_CAPABILITY_INTERNET))
        // The module registers exactly one callback when it is created.
        val callback = shadowOf(connectivity).networkCallbacks.single()

        callback.onAvailable(network)
        idleFor(100)
        callback.onCapabilitiesChanged(network, connectivity.getNetworkCapabilities(network)!!)
        // The last callback was at t=100, so at t=349 no event has fired yet.
        idleFor(249)
        assertEquals(emptyList<Any>(), app.events)
        // At t=350, 250 ms after the last callback, exactly one event fires, so the onAvailable at
        // t=0 did not fire one of its own.
        idleFor(1)
        assertEquals(listOf("onNetworkAccessChanged" to mapOf("internet" to true)), app.events)
    }

    @Test
    fun losingTheNetworkSendsOfflineAtOnceAndCancelsThePendingRefresh() {
        val network = connectivity.activeNetwork!!
        val callback = shadowOf(connectivity).networkCallbacks.single()
        callback.onAvailable(network)
        // Clearing the active network before onLost makes the loss report offline.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        callback.onLost(network)
        // The offline event needs no delay; idle() only runs what is already due.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("onNetworkAccessChanged" to mapOf("internet" to false)), app.events)

        // A 500 ms wait adds nothing, which shows the refresh posted by onAvailable was cancelled.
        idleFor(500)
        assertEquals(1, app.events.size)
    }

    @Test
    fun destroyUnregistersTheCallbackAndNoEventFollows() {
        val callback = shadowOf(connectivity).networkCallbacks.single()
        callback.onAvailable(connectivity.activeNetwork!!)
        // Destroy right after a callback: no event may follow, even after the 250 ms debounce has
        // passed.
        app.host.destroy()
        idleFor(500)
        assertTrue(shadowOf(connectivity).networkCallbacks.isEmpty())
        assertEquals(emptyList<Any>(), app.events)
    }

    @Test
    fun backgroundRunStatusAndRequestFollowTheBatteryOptimizationExemption() {
        val packageName = app.context.packageName
        assertEquals(status(granted = false, opened = false), app.call("DarmasirNetwork", "getBackgroundRunStatus"))
        // Without an activity, the request fails with activity_unavailable before opening
        // anything.
        assertEquals(status(granted = false, opened = false, error = "activity_unavailable"), app.call("DarmasirNetwork", "requestBackgroundRun"))

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        app.host.currentActivity = activity
        assertEquals(status(granted = false, opened = true), app.call("DarmasirNetwork", "requestBackgroundRun"))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, started.action)
        // The screen is aimed at this app through a package: URI.
        assertEquals("package:$packageName", started.dataString)

        // From here, starting an activity that nothing resolves fails, so the request reports
        // request_failed instead of opened.
        shadowOf(app.context).checkActivities(true)
        assertEquals(status(granted = false, opened = false, error = "request_failed"), app.call("DarmasirNetwork", "requestBackgroundRun"))

        // Once exempt, status shows granted=true, and the request returns without starting any
        // screen.
        shadowOf(power).setIgnoringBatteryOptimizations(packageName, true)
        assertEquals(status(granted = true, opened = false), app.call("DarmasirNetwork", "getBackgroundRunStatus"))
        assertEquals(status(granted = true, opened = false), app.call("DarmasirNetwork", "requestBackgroundRun"))
        assertEquals(null, shadowOf(activity).nextStartedActivity)
    }
}
