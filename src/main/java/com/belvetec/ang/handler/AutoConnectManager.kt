/*
 * Turns the VPN on or off on its own as the device's default network changes, and keeps this logic
 * in the main process only. Network callbacks and service broadcasts arrive here, and an
 * evaluation runs after a debounce: it reads the current transport, asks decideAutoConnect for an
 * action and starts or stops the service through LauncherManager. Shared volatile flags link the
 * two paths. pendingAutoAction marks state changes this object asked for, manualOverride marks
 * state changes it did not ask for, and autoSwitchInFlight pauses all decisions. start must
 * succeed before any handler acts, and stop undoes its registrations.
 */
package com.belvetec.ang.handler

import android.app.ActivityManager
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.Build
import android.os.Process
import androidx.core.content.ContextCompat
import com.belvetec.ang.core.LauncherManager
import com.belvetec.ang.helper.MessageHelper
import com.belvetec.ang.util.LogUtil
import com.belvetec.ang.util.Utils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Automatically connects / disconnects the VPN as the device's active
 * transport changes.
 *
 * Rules:
 * - The connect/disconnect decision comes from decideAutoConnect.
 * - A VPN state change that was not auto-initiated sets manualOverride, which
 *   is cleared on the next transport change.
 * - Connecting is gated on activation + a selected server.
 */
object AutoConnectManager {

    /**
     * Tag on every log line here; the same literal is what isMainProcess compares the process name
     * against.
     */
    private const val TAG = "com.manvpn.android"

    /**
     * Callbacks within this window of a scheduled evaluation fold into it: callbacks at 0, 300 and
     * 1500 ms give one evaluate at 2000 ms, and a callback at 2100 ms schedules a new one.
     */
    private const val DEBOUNCE_MS = 2000L
    /**
     * How long markPending waits for a matching state broadcast before it forgets the requested
     * action.
     */
    private const val PENDING_ACTION_TIMEOUT_MS = 15000L

    // Suppress evaluation while an AutoSwitch flow is in flight.
    // Bounded in case the controller never confirms.
    private const val AUTOSWITCH_WINDOW_MS = 15000L

    /**
     * How long start waits for any reply to its state query before it assumes no VPN is running.
     */
    private const val STATE_QUERY_TIMEOUT_MS = 2000L

    /**
     * Delayed jobs resume on the main thread, and SupervisorJob keeps one failing child from
     * cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * Written only inside the synchronized start and stop; every handler and delayed job returns
     * early while it is false.
     */
    @Volatile
    private var started = false

    /**
     * Compared with the fresh transport in evaluate so that a change can clear manualOverride.
     */
    @Volatile
    private var lastTransport: ActiveTransport? = null

    /**
     * Passed to decideAutoConnect; set when the VPN changes state without a matching pending
     * action, cleared when the transport changes.
     */
    @Volatile
    private var manualOverride = false

    // null until the first daemon/service state response arrives.
    @Volatile
    private var vpnRunning: Boolean? = null

    /**
     * The last CONNECT or DISCONNECT this object asked for. It is cleared by the matching
     * broadcast, by its timeout, by a failed start or by a thrown start.
     */
    @Volatile
    private var pendingAutoAction: AutoConnectAction? = null

    /**
     * While true, evaluate keeps the transport bookkeeping but takes no action.
     */
    @Volatile
    private var autoSwitchInFlight = false

    /**
     * Set together with connectivity in start, and reset to null when a registration fails or stop
     * runs, so both are non-null exactly while the watcher is registered.
     */
    private var appContext: Context? = null

    private var connectivity: ConnectivityManager? = null
    /**
     * Each job field holds at most one live job; every launch first cancels or checks the earlier
     * one.
     */
    private var debounceJob: Job? = null
    private var pendingTimeoutJob: Job? = null
    private var autoSwitchTimeoutJob: Job? = null
    private var stateTimeoutJob: Job? = null

    /** Whether mobile-data auto-connect is turned on in settings. */
    fun isEnabled(): Boolean =
        MmkvManager.decodeSettingsBool("pref_manvpn_autoconnect_mobile", false)

    /** Starts the watcher in the main process when auto-connect is enabled. */
    fun startIfEnabled(context: Context) {
        // Secondary processes never register callbacks, so only one watcher drives the service.
        if (!isMainProcess(context)) return
        if (!isEnabled()) return
        start(context)
    }

    @Synchronized
    fun start(context: Context) {
        // A second start is a no-op, so repeated calls cannot register the receiver or callback
        // twice.
        if (started) return
        val app = context.applicationContext
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        if (cm == null) {
            LogUtil.w(
                TAG,
                "AutoConnect: no ConnectivityManager; watcher not started"
            )
            return
        }

        appContext = app
        connectivity = cm

        // The receiver is registered before the network callback; if the callback fails, the
        // receiver is unregistered again so nothing half-started remains.
        try {
            ContextCompat.registerReceiver(
                app,
                serviceReceiver,
                IntentFilter("com.manvpn.android.action.activity"),
                Utils.receiverFlags()
            )
        } catch (e: Exception) {
            LogUtil.e(TAG, "AutoConnect: failed to register service receiver", e)
            appContext = null
            connectivity = null
            return
        }
        try {
            cm.registerDefaultNetworkCallback(networkCallback)
        } catch (e: Exception) {
            LogUtil.e(TAG, "AutoConnect: failed to register network callback", e)
            runCatching { app.unregisterReceiver(serviceReceiver) }
            appContext = null
            connectivity = null
            return
        }

        // Set only after both registrations succeed, so no handler acts on a partly started
        // watcher.
        started = true
        // Ask any already-running daemons whether they're actually up.
        MessageHelper.sendMsg2Service(app, 1, "")

        // If no daemon answers promptly, there is none running; treat it as
        // "not running" so the evaluator is not blocked forever.
        stateTimeoutJob?.cancel()
        // Broadcasts that arrive before the timeout set vpnRunning, so this block then does
        // nothing.
        stateTimeoutJob = scope.launch {
            delay(STATE_QUERY_TIMEOUT_MS)
            if (started && vpnRunning == null) {
                vpnRunning = false
                LogUtil.i(
                    TAG,
                    "AutoConnect: no daemon answered; assuming VPN not running"
                )
                evaluate()
            }
        }

        // The first evaluation is also debounced, which gives the state query time to be answered.
        scheduleEvaluation()
    }

    @Synchronized
    fun stop() {
        if (!started) return
        started = false

        // Cancelled so that no delayed block fires after stop; each of them also checks started or
        // its own flag.
        debounceJob?.cancel()
        stateTimeoutJob?.cancel()
        pendingTimeoutJob?.cancel()
        autoSwitchTimeoutJob?.cancel()
        pendingAutoAction = null
        autoSwitchInFlight = false

        runCatching { connectivity?.unregisterNetworkCallback(networkCallback) }
            .onFailure {
                LogUtil.w(
                    TAG,
                    "AutoConnect: failed to unregister network callback",
                    it
                )
            }
        runCatching { appContext?.unregisterReceiver(serviceReceiver) }
            .onFailure {
                LogUtil.w(
                    TAG,
                    "AutoConnect: failed to unregister service receiver",
                    it
                )
            }

        connectivity = null
        appContext = null
        // Reset so the next start asks for the state again; lastTransport and manualOverride are
        // kept.
        vpnRunning = null
    }

    /**
     * Example: previous false, running true. If the pending action is CONNECT, the change is ours
     * and the pending action is cleared. If nothing is pending, manualOverride becomes true.
     * Either way evaluate runs next.
     */
    private fun onVpnStateChanged(running: Boolean) {
        val previous = vpnRunning
        vpnRunning = running

        // While an AutoSwitch is in flight, its state changes are not manual
        // and no pending bookkeeping applies; the window ends once the new VPN
        // is running.
        if (autoSwitchInFlight) {
            if (running) clearAutoSwitchFlag(evaluateAfter = true)
            return
        }

        // The first reply (previous null) and a repeated unchanged state never count as manual.
        if (previous != null && previous != running) {
            if (pendingMatches(pendingAutoAction, running)) {
                // Our own auto-initiated change: do not treat as manual.
                pendingAutoAction = null
                pendingTimeoutJob?.cancel()
            } else {
                // State changed without an expected pending action => manual.
                manualOverride = true
                pendingAutoAction = null
                pendingTimeoutJob?.cancel()
            }
        }

        evaluate()
    }

    /**
     * Maps a pending action to the state it should produce; with no pending action nothing
     * matches, so any change reads as manual.
     */
    private fun pendingMatches(pending: AutoConnectAction?, running: Boolean): Boolean =
        when (pending) {
            AutoConnectAction.CONNECT -> running
            AutoConnectAction.DISCONNECT -> !running
            else -> false
        }

    private fun onAutoSwitchSwitched() {
        autoSwitchInFlight = true
        autoSwitchTimeoutJob?.cancel()
        // Each switch broadcast restarts the window, so repeated switches keep evaluation paused
        // until 15000 ms after the last one.
        autoSwitchTimeoutJob = scope.launch {
            delay(AUTOSWITCH_WINDOW_MS)
            // Only clear if still set; never evaluate against a window we cleared.
            if (autoSwitchInFlight) {
                autoSwitchInFlight = false
                LogUtil.w(TAG, "AutoConnect: AutoSwitch window timed out; resuming")
                evaluate()
            }
        }
    }

    /**
     * Returns early when the flag is already clear, so a late timeout or a second running
     * broadcast cannot trigger an extra evaluation.
     */
    private fun clearAutoSwitchFlag(evaluateAfter: Boolean) {
        if (!autoSwitchInFlight) return
        autoSwitchInFlight = false
        autoSwitchTimeoutJob?.cancel()
        if (evaluateAfter) evaluate()
    }

    // --- Network callback handlers ----------------------------------------

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        // Every kind of network event only schedules a debounced evaluation; none of them reads
        // the network directly.
        override fun onAvailable(network: Network) {
            scheduleEvaluation()
        }

        override fun onLost(network: Network) {
            scheduleEvaluation()
        }

        override fun onCapabilitiesChanged(
            network: Network,
            networkCapabilities: NetworkCapabilities
        ) {
            scheduleEvaluation()
        }
    }

    /** Debounced evaluation so rapid network-change bursts converge. */
    @Synchronized
    private fun scheduleEvaluation() {
        if (!started) return
        // While a job is pending, later events are dropped instead of pushing the delay back, so
        // evaluation runs at most 2000 ms after the first event of a burst.
        if (debounceJob?.isActive == true) return
        debounceJob = scope.launch {
            delay(DEBOUNCE_MS)
            evaluate()
        }
    }

    /**
     * Core decision engine: reads the current transport and state, then
     * connects or disconnects as decided.
     */
    private fun evaluate() {
        if (!started) return
        // Null after stop, so a job that was already running exits here.
        val cm = connectivity ?: return

        val transport = currentTransport(cm)
        val previous = lastTransport
        // A transport change ends any manual override.
        if (previous != null && previous != transport) {
            // Example: WIFI, then the same WIFI on the next evaluation, keeps the override; WIFI,
            // then mobile, clears it and lets decideAutoConnect act again.
            manualOverride = false
        }
        lastTransport = transport

        // Our own AutoSwitch is swapping the core. Leave the VPN alone.
        if (autoSwitchInFlight) return

        val action = decideAutoConnect(
            transport = transport,
            vpnRunning = vpnRunning,
            enabled = true, // started ⇒ auto-connect is enabled
            activated = ActivationManager.isActivated(),
            hasServer = !MmkvManager.getSelectServer().isNullOrEmpty(),
            manualOverride = manualOverride
        )

        when (action) {
            AutoConnectAction.CONNECT -> attemptConnect()
            AutoConnectAction.DISCONNECT -> attemptDisconnect()
            AutoConnectAction.NONE -> Unit
        }
    }

    private val serviceReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context?, intent: Intent?) {
            // A null intent or a missing extra gives null or 0, which match no branch and are
            // ignored.
            when (intent?.getIntExtra("key", 0)) {
                // Both codes report a running VPN.
                11, 31 -> onVpnStateChanged(true)
                // Both codes report a stopped VPN.
                12, 41 -> onVpnStateChanged(false)
                32 -> {
                    // A failed start: drop a pending auto-connect and mark the
                    // VPN as not running; the next network change retries.
                    if (pendingAutoAction == AutoConnectAction.CONNECT) {
                        pendingAutoAction = null
                    }
                    pendingTimeoutJob?.cancel()
                    // The VPN is marked as stopped without a change check and without evaluation,
                    // so neither an override nor an immediate retry follows.
                    vpnRunning = false
                    LogUtil.w(
                        TAG,
                        "AutoConnect: start failed; waiting for the next network change"
                    )
                    if (autoSwitchInFlight) clearAutoSwitchFlag(evaluateAfter = true)
                }
                // Opens the window in which evaluation is paused.
                10 -> onAutoSwitchSwitched()
            }
        }
    }

    // --- Connect / disconnect attempts ------------------------------------

    private fun attemptConnect() {
        // Null once stop has run, so no service is started after the watcher is torn down.
        val context = appContext ?: return

        // All gates, re-checked here before starting the service.
        if (!ActivationManager.isActivated()) {
            LogUtil.w(TAG, "AutoConnect: not activated; connect refused")
            return
        }
        if (MmkvManager.getSelectServer().isNullOrEmpty()) {
            LogUtil.w(TAG, "AutoConnect: no server selected; connect refused")
            return
        }

        // VPN mode needs prior foreground consent; bail out in the background
        // instead of raising a permission prompt.
        if (SettingsManager.isVpnMode() && VpnService.prepare(context) != null) {
            LogUtil.w(
                TAG,
                "AutoConnect: VPN permission not granted yet; connect skipped"
            )
            return
        }

        // API 37+ local-network permission.
        if (Build.VERSION.SDK_INT >= 37) {
            if (ContextCompat.checkSelfPermission(
                    context,
                    "android.permission.ACCESS_LOCAL_NETWORK"
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                LogUtil.w(
                    TAG,
                    "AutoConnect: local-network permission not granted; connect skipped"
                )
                return
            }
        }

        // Marked before the start, so a state broadcast sent during startService already finds the
        // pending CONNECT.
        markPending(AutoConnectAction.CONNECT)
        try {
            LauncherManager.startService(context)
        } catch (e: Exception) {
            // A start that throws sends no broadcast, so the pending action and its timer are
            // cleared here.
            pendingAutoAction = null
            pendingTimeoutJob?.cancel()
            LogUtil.e(TAG, "AutoConnect: background start failed", e)
        }
    }

    private fun attemptDisconnect() {
        val context = appContext ?: return
        // The pending action is recorded before the stop so the resulting stopped broadcast is not
        // read as manual.
        markPending(AutoConnectAction.DISCONNECT)
        LauncherManager.stopService(context)
    }

    private fun markPending(action: AutoConnectAction) {
        pendingAutoAction = action
        pendingTimeoutJob?.cancel()
        // Each new action replaces the old timer; the check against action keeps a stale timer
        // from clearing a newer request.
        pendingTimeoutJob = scope.launch {
            delay(PENDING_ACTION_TIMEOUT_MS)
            if (pendingAutoAction == action) {
                // No matching state change arrived; forget it so a later manual
                // action is not misread as auto-initiated.
                pendingAutoAction = null
                LogUtil.w(
                    TAG,
                    "AutoConnect: no state change for $action after timeout; pending cleared"
                )
            }
        }
    }

    // --- Transport detection ----------------------------------------------

    private fun currentTransport(connectivity: ConnectivityManager): ActiveTransport {
        // No active network, or no capabilities for it, counts as NONE.
        val activeNetwork = connectivity.activeNetwork ?: return ActiveTransport.NONE
        val activeCaps = connectivity.getNetworkCapabilities(activeNetwork)
            ?: return ActiveTransport.NONE
        // Without a VPN on top, the active network's own wifi and cellular flags decide the
        // result.
        if (!activeCaps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
            return classifyTransport(
                TransportFlags(
                    wifi = activeCaps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI),
                    mobile = activeCaps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR),
                    vpn = false
                )
            )
        }
        // The active network is a VPN: look at all networks to find the underlying one.
        return selectActiveTransport(
            connectivity.allNetworks.mapNotNull { network ->
                val capabilities = connectivity.getNetworkCapabilities(network) ?: return@mapNotNull null
                // Networks whose capabilities are null are skipped; selectActiveTransport gets one
                // entry per remaining network.
                NetworkTransportInfo(
                    isWifi = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI),
                    isCellular = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR),
                    isVpn = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN),
                    hasInternet = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                )
            }
        )
    }

    // --- Process guard ----------------------------------------------------

    private fun isMainProcess(context: Context): Boolean {
        // Application.getProcessName exists from API 28; older releases search the running
        // processes for this pid, and a failed lookup yields null and returns false.
        val processName = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Application.getProcessName()
        } else {
            (context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager)
                ?.runningAppProcesses
                ?.firstOrNull { it.pid == Process.myPid() }
                ?.processName
        }
        return processName == "com.manvpn.android"
    }
}
