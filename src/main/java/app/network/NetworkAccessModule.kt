/*
 * Bridges Android connectivity and battery-optimization state to JavaScript as an Expo module.
 * OnCreate registers a callback on the system default network, and OnDestroy unregisters it.
 * Available and capability changes go through postRefresh, which debounces them on the main
 * handler into sendNetworkState. That method emits onNetworkAccessChanged with an internet flag. A
 * lost network is handled at once, and the shared refreshRunnable lets each path cancel a pending
 * refresh.
 */
package app.network

import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.util.Log

class NetworkAccessModule : Module() {
    /**
     * The context is resolved again on each read and throws ReactContextLost once React's context
     * is gone, so every connectivityManager access can throw.
     */
    private val context
        get() = appContext.reactContext
            ?: throw Exceptions.ReactContextLost()
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * This is set only after registration succeeds, so OnDestroy never unregisters a callback that
     * was not registered.
     */
    private var registered = false
    /**
     * One shared instance lets removeCallbacks cancel a pending refresh by identity.
     */
    private val refreshRunnable = Runnable { sendNetworkState() }
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) = postRefresh()
        override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) = postRefresh()
        override fun onLost(lostNetwork: Network) {
            // This drops a delayed refresh queued by earlier callbacks, so it cannot emit a second
            // event after this one.
            mainHandler.removeCallbacks(refreshRunnable)
            mainHandler.post {
                try {
                    // Another network may already have taken over as the default one.
                    val activeNetwork = connectivityManager.activeNetwork
                    // If Wi-Fi is lost while cellular is already the default, activeNetwork
                    // differs from lostNetwork, so the real state is read instead of reporting
                    // false.
                    if (activeNetwork == null || activeNetwork == lostNetwork) {
                        sendEvent("onNetworkAccessChanged", mapOf("internet" to false))
                    } else {
                        sendNetworkState()
                    }
                } catch (error: Exception) {
                    // This also catches ReactContextLost raised through connectivityManager.
                    Log.w("DarmasirNetwork", "network callback failed", error)
                }
            }
        }
    }

    override fun definition() = ModuleDefinition {
        Name("DarmasirNetwork")
        Events("onNetworkAccessChanged")
        OnCreate {
            try {
                // If this fails, registered stays false and no events are ever sent.
                connectivityManager.registerDefaultNetworkCallback(networkCallback)
                registered = true
            } catch (error: Exception) {
                Log.w("DarmasirNetwork", "could not observe network", error)
            }
        }

        OnDestroy {
            // This cancels a queued refresh so no event fires after teardown.
            mainHandler.removeCallbacks(refreshRunnable)
            if (registered) {
                try {
                    connectivityManager.unregisterNetworkCallback(networkCallback)
                } catch (error: Exception) {
                    Log.w("DarmasirNetwork", "could not unregister network callback", error)
                } finally {
                    // The flag is cleared even when unregistering throws, so a later OnDestroy
                    // does not retry.
                    registered = false
                }
            }
        }

        // Unlike the event path, this has no catch, so a lost context reaches the caller as an
        // error.
        AsyncFunction("getNetworkAccess") {
            currentNetworkAccess()
        }

        Function("getBackgroundRunStatus") {
            // This only reads the state, so opened is false.
            buildStatus(granted = isIgnoringBatteryOptimizations(), opened = false, error = null)
        }

        // Order of checks: with no activity it returns activity_unavailable, if already exempt it
        // returns granted, and otherwise it opens the system prompt; granted stays false because
        // the user's choice is not known yet.
        Function("requestBackgroundRun") {
            val activity = appContext.currentActivity
                ?: return@Function buildStatus(granted = false, opened = false, error = "activity_unavailable")
            if (isIgnoringBatteryOptimizations()) {
                return@Function buildStatus(granted = true, opened = false, error = null)
            }

            return@Function try {
                val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                    // The package URI tells the system prompt which app to exempt.
                    data = Uri.parse("package:${activity.packageName}")
                }
                activity.startActivity(intent)
                buildStatus(granted = false, opened = true, error = null)
            } catch (error: Exception) {
                Log.w("DarmasirNetwork", "background run prompt failed", error)
                buildStatus(granted = false, opened = false, error = "request_failed")
            }
        }
    }

    private fun sendNetworkState() {
        try {
            sendEvent("onNetworkAccessChanged", currentNetworkAccess())
        } catch (error: Exception) {
            Log.w("DarmasirNetwork", "could not read network access", error)
        }
    }

    // Coalesces bursts of network callbacks into a single update.
    private fun postRefresh() {
        // With three callbacks 100 ms apart, each one cancels the previous post, so one event
        // fires 250 ms after the last callback.
        mainHandler.removeCallbacks(refreshRunnable)
        mainHandler.postDelayed(refreshRunnable, 250)
    }

    private val connectivityManager: ConnectivityManager
        get() = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    private fun currentNetworkAccess(): Map<String, Any?> {
        val activeNetwork = connectivityManager.activeNetwork
        val capabilities = activeNetwork?.let { connectivityManager.getNetworkCapabilities(it) }
        // This is true only when there is an active network, its capabilities are non-null and
        // they declare INTERNET; any null gives false. Validation is not checked.
        return mapOf("internet" to (capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true))
    }

    private fun isIgnoringBatteryOptimizations(): Boolean {
        // Falls back to the current activity when no application context is available.
        val context = appContext.reactContext?.applicationContext ?: appContext.currentActivity ?: return false
        // A missing or unexpected service is reported as not exempt instead of crashing.
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return false
        return powerManager.isIgnoringBatteryOptimizations(context.packageName)
    }

    private fun buildStatus(
        granted: Boolean,
        opened: Boolean,
        error: String?,
    ): MutableMap<String, Any?> {
        // ok is derived from error, and supported is always true. For example, buildStatus(false,
        // false, "request_failed") gives ok=false, granted=false, supported=true, opened=false,
        // error="request_failed".
        return mutableMapOf<String, Any?>(
            "ok" to (error == null),
            "granted" to granted,
            "supported" to true,
            "opened" to opened
        ).apply {
            if (error != null) {
                put("error", error)
            }
        }
    }
}
