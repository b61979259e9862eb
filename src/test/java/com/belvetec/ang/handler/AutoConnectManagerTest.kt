/*
 * Tests of the mobile-data auto-connect watcher (AutoConnectManager) against the real core
 * service: networks come from Robolectric's ConnectivityManager shadow and its registered
 * default-network callback, service messages travel as broadcasts on the main looper.
 */
package com.belvetec.ang.handler

import android.app.Application
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.belvetec.ang.core.CoreServiceManager
import com.belvetec.ang.core.LauncherManager
import com.belvetec.ang.service.CoreService
import com.tencent.mmkv.MMKV
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetworkInfo
import java.time.Duration

// NetworkInfo and the TYPE_ constants are deprecated, but they are how the shadow picks the default network.
@Suppress("DEPRECATION")
@RunWith(AndroidJUnit4::class)
class AutoConnectManagerTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val cm = app.getSystemService(ConnectivityManager::class.java)!!
    private val services = mutableListOf<ServiceController<CoreService>>()

    @After
    fun tearDown() {
        AutoConnectManager.stop()
        services.forEach { it.destroy() }
    }

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Runs the start LauncherManager asked for, as the system would, and delivers its replies. */
    private fun runStartedService() {
        val intent: Intent = shadowOf(app).nextStartedService
        services += Robolectric.buildService(CoreService::class.java, intent).create().startCommand(0, services.size + 1)
        idle(0)
    }

    /** Makes the default network Wi-Fi or mobile and lets the debounced evaluation run. */
    private fun defaultNetwork(type: Int) {
        shadowOf(cm).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED)
        )
        val network = cm.activeNetwork!!
        shadowOf(cm).networkCallbacks.forEach { it.onCapabilitiesChanged(network, cm.getNetworkCapabilities(network)!!) }
        idle(2100)
    }

    private fun manualOverride(): Boolean =
        AutoConnectManager::class.java.getDeclaredField("manualOverride").apply { isAccessible = true }.getBoolean(null)

    @Test
    fun wifiStopsTheVpnCellularConnectIsRefusedAndManualStartOverrides() {
        MmkvManager.encodeSettings("pref_manvpn_autoconnect_mobile", true)
        MMKV.mmkvWithID("MAIN", MMKV.MULTI_PROCESS_MODE).encode("selected_server", "guid-1")
        // Connected on mobile data (Robolectric's default network) before the watcher starts.
        LauncherManager.startService(app)
        runStartedService()
        assertTrue(CoreServiceManager.isRunning())

        AutoConnectManager.startIfEnabled(app)
        assertEquals(1, shadowOf(cm).networkCallbacks.size)
        idle(2100)
        assertTrue("running on cellular is left alone", CoreServiceManager.isRunning())

        defaultNetwork(ConnectivityManager.TYPE_WIFI)
        assertFalse("Wi-Fi stops the VPN", CoreServiceManager.isRunning())
        assertFalse("the watcher's own stop is not manual", manualOverride())

        // Stopped, enabled, server selected, no override: only the activation check is left, and
        // it refuses, so no service start is requested.
        defaultNetwork(ConnectivityManager.TYPE_MOBILE)
        assertNull(shadowOf(app).nextStartedService)
        assertFalse(CoreServiceManager.isRunning())

        // A start the watcher did not ask for is manual: Wi-Fi no longer stops it until the
        // network changes again.
        defaultNetwork(ConnectivityManager.TYPE_WIFI)
        LauncherManager.startService(app)
        runStartedService()
        assertTrue(manualOverride())
        defaultNetwork(ConnectivityManager.TYPE_WIFI)
        assertTrue("manual override holds on the same network", CoreServiceManager.isRunning())
    }
}
