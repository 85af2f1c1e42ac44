package app.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import app.ModuleHost
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class NetworkAccessModuleTest {
    private val app = ModuleHost()
    private val connectivity = app.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    private fun setActiveCapabilities(vararg capabilities: Int) {
        val caps = ShadowNetworkCapabilities.newInstance()
        capabilities.forEach { shadowOf(caps).addCapability(it) }
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, caps)
    }

    @Test
    fun getNetworkAccessFollowsTheActiveNetworksInternetCapability() {
        setActiveCapabilities(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        assertEquals(mapOf("internet" to true), app.callAsync("DarmasirNetwork", "getNetworkAccess"))

        setActiveCapabilities()
        assertEquals(mapOf("internet" to false), app.callAsync("DarmasirNetwork", "getNetworkAccess"))

        shadowOf(connectivity).setActiveNetworkInfo(null)
        assertEquals(mapOf("internet" to false), app.callAsync("DarmasirNetwork", "getNetworkAccess"))
    }
}
