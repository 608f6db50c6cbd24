/*
 * The VPN service that TunnelManager drives with START and STOP intents. START goes to the
 * foreground, reads the config that startTunnel stored, and brings a transport up: it builds the
 * TUN interface from the profile, hands it to a routing Engine and probes the server through it.
 * AUTO tries the transport that last worked on the current network, else WireGuard and then VLESS
 * as the fallback stage. Progress and failures are published through TunnelManager.updateState.
 * STOP, onRevoke and onDestroy close the engine and the interface and publish DISCONNECTED.
 */
package com.obveria.android.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.ParcelFileDescriptor
import com.obveria.android.EzhikApplication
import com.obveria.android.R
import com.obveria.android.core.ProtocolMode
import com.obveria.android.core.RoutingStatus
import com.obveria.routing.routing.Engine
import com.obveria.routing.routing.Routing
import com.obveria.routing.routing.SocketProtector
import java.io.File
import java.net.InetAddress
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The fields change only from lifecycle callbacks and from coroutines in scope, and both run on
 * the main thread. Engine calls that may block are moved to Dispatchers.IO with withContext.
 */
class ObveRiaService : VpnService() {
    /**
     * The SupervisorJob keeps one failed child, such as a status loop, from cancelling the scope
     * and the other coroutines.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * startJob is the current connect attempt. start replaces it and stop cancels it.
     */
    private var startJob: Job? = null
    private var engine: Engine? = null
    private var tun: ParcelFileDescriptor? = null
    /**
     * The callback is registered only once a transport is connected, and closeTunnel unregisters
     * it.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> start()
            ACTION_STOP -> stop()
        }
        // An intent that is null or has another action does nothing. START_NOT_STICKY leaves
        // restarting after the process is killed to TunnelManager.
        return START_NOT_STICKY
    }

    override fun onRevoke() {
        stop()
    }

    override fun onDestroy() {
        // A service already stopped by STOP, or whose start failed, has nothing left to close.
        if (startJob?.isActive == true || engine != null) stop()
        // Cancelling the scope ends any status loop still polling the engine.
        scope.cancel()
        super.onDestroy()
    }

    /**
     * Before a new attempt, the previous attempt is cancelled and its engine and interface are
     * closed. This keeps at most one of each open. The foreground notification is posted before
     * connect first suspends.
     */
    private fun start() {
        startJob?.cancel()
        closeTunnel()
        startForeground(NOTIFICATION_ID, notification(R.string.vpn_notification_connecting))
        startJob = scope.launch {
            try {
                connect()
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                fail()
            }
        }
    }

    private suspend fun connect() {
        // When no config is stored, fail runs immediately. Malformed JSON, or a missing mtu or
        // userId, throws later and reaches the catch in start, which also calls fail.
        val config = JSONObject(vault().readActiveTunnelConfig() ?: return fail())
        val protocolMode = ProtocolMode.parse(config.optString("protocolMode"))
        val networkKey = networkKey(connectivity().activeNetwork)
        // Example in AUTO mode: last good "vless" gives [vless, wireguard, vless], which distinct
        // turns into [vless, wireguard]. With no record, the list is [wireguard, vless].
        // Transports without a config entry are then filtered out.
        val transports = when (protocolMode) {
            ProtocolMode.WIREGUARD -> listOf(TunnelManager.TRANSPORT_WIREGUARD)
            ProtocolMode.VLESS -> listOf(TunnelManager.TRANSPORT_VLESS)
            ProtocolMode.AUTO -> listOfNotNull(
                vault().readLastGoodTransport(networkKey),
                TunnelManager.TRANSPORT_WIREGUARD,
                TunnelManager.TRANSPORT_VLESS,
            ).distinct()
        }.filter { config.has(engineConfigKey(it)) }
        // The fallback stage is published only when VLESS follows another transport. If VLESS is
        // first, whether forced or remembered, the subtitle stays normal.
        transports.forEachIndexed { index, transport ->
            if (index > 0 && transport == TunnelManager.TRANSPORT_VLESS) {
                TunnelManager.updateState { it.copy(connectingStage = TunnelManager.STAGE_FALLBACK) }
            }
            val engineConfig = config.getString(engineConfigKey(transport))
            if (tryTransport(engineConfig, config.getInt("mtu"))) {
                onConnected(config.getLong("userId"), transport, protocolMode, networkKey)
                return
            }
        }
        // This is reached when the filtered list is empty or every probe failed.
        fail()
    }

    /** Brings one transport up; false when the engine's probe gets no answer through it. */
    private suspend fun tryTransport(engineConfig: String, mtu: Int): Boolean {
        // The interface is stored in tun before the engine is created, so a throw from newEngine
        // still lets closeTunnel release it. If the probe fails, both are closed and the next
        // transport builds a fresh interface.
        val profile = JSONObject(engineConfig).getJSONObject("profile")
        val interfaceFd = buildInterface(profile, mtu) ?: throw IllegalStateException("no interface")
        tun = interfaceFd
        // The engine's own sockets go through VpnService.protect so that their traffic bypasses
        // the tunnel they carry.
        val protector = SocketProtector { fd -> protect(fd) }
        val sessionDir = File(filesDir, "engine").apply { mkdirs() }.absolutePath
        val network = networkJson(connectivity().activeNetwork)
        val created = withContext(Dispatchers.IO) {
            Routing.newEngine(protector, interfaceFd.fd, engineConfig, sessionDir, network)
        }
        engine = created
        // probeVPN gets PROBE_TIMEOUT_MS (5 000) and blocks, so it runs on IO.
        if (withContext(Dispatchers.IO) { created.probeVPN(PROBE_TIMEOUT_MS) }) return true
        closeTunnel()
        return false
    }

    /**
     * Default routes for IPv4, and for IPv6 when the profile has an address, send all traffic into
     * the tunnel. establish returns null when VPN permission is missing, and tryTransport turns
     * that into a failure.
     */
    private fun buildInterface(profile: JSONObject, mtu: Int): ParcelFileDescriptor? {
        val builder = Builder().setSession(getString(R.string.app_name)).setMtu(mtu)
        // A VLESS profile carries only the MTU; its engine serves the tunnel's own address and DNS.
        val ipv4 = profile.optString("ipv4Address").ifEmpty { VLESS_ADDRESS }
        val ipv6 = profile.optString("ipv6Address")
        addAddress(builder, ipv4, 32)
        builder.addRoute(InetAddress.getByName("0.0.0.0"), 0)
        if (ipv6.isNotEmpty()) {
            addAddress(builder, ipv6, 128)
            builder.addRoute(InetAddress.getByName("::"), 0)
        }
        val dns = profile.optJSONArray("dnsServers")
        // A missing or empty dnsServers array falls back to VLESS_DNS.
        if (dns == null || dns.length() == 0) builder.addDnsServer(InetAddress.getByName(VLESS_DNS))
        else for (i in 0 until dns.length()) builder.addDnsServer(InetAddress.getByName(dns.getString(i)))
        return builder.establish()
    }

    /** Adds "address/prefix" (the prefix defaults to maxPrefix); addresses are numeric literals. */
    private fun addAddress(builder: Builder, address: String, maxPrefix: Int) {
        // With no slash, substringAfter returns "", so prefix falls back to maxPrefix.
        // "fd00::2/64" gives 64. A non-numeric suffix also gives maxPrefix.
        val prefix = address.substringAfter('/', "").toIntOrNull() ?: maxPrefix
        builder.addAddress(InetAddress.getByName(address.substringBefore('/')), prefix)
    }

    /**
     * If engine is null, which happens after closeTunnel, nothing is published. Otherwise this
     * publishes CONNECTED with the first status, records the transport as last good for this
     * network key, and updates the notification. It then forwards default-network changes to the
     * engine and starts polling status.
     */
    private fun onConnected(userId: Long, transport: String, protocolMode: ProtocolMode, networkKey: String) {
        val running = engine ?: return
        TunnelManager.updateState {
            it.copy(
                phase = TunnelPhase.CONNECTED,
                connectedAtEpochMs = System.currentTimeMillis(),
                activeUserId = userId,
                activeTransport = transport,
                activeProtocolMode = protocolMode,
                connectingStage = null,
                lastErrorCode = null,
                routingStatus = RoutingStatus.fromJson(running.status()),
            )
        }
        vault().writeLastGoodTransport(networkKey, transport)
        notifications().notify(NOTIFICATION_ID, notification(R.string.vpn_notification_connected))
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                try {
                    // Errors from the engine on a network change are swallowed so the callback
                    // cannot throw.
                    running.onNetworkChanged(networkJson(network))
                } catch (_: Exception) {
                }
            }
        }
        connectivity().registerDefaultNetworkCallback(callback)
        networkCallback = callback
        scope.launch {
            // The === checks end the loop once closeTunnel clears engine or a later start replaces
            // it. The second check after delay keeps a stale status from being published after
            // close.
            while (engine === running) {
                delay(STATUS_INTERVAL_MS)
                if (engine !== running) break
                val status = RoutingStatus.fromJson(running.status())
                TunnelManager.updateState { it.copy(routingStatus = status) }
            }
        }
    }

    /**
     * fail replaces the whole runtime state with defaults plus the error code, so the phase,
     * transport and timestamps of the attempt are dropped.
     */
    private fun fail() {
        closeTunnel()
        TunnelManager.updateState { TunnelRuntimeState(lastErrorCode = "tunnel_start_failed") }
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /**
     * DISCONNECTING is published before teardown so observers see the stop begin, even though the
     * state is reset right after.
     */
    private fun stop() {
        TunnelManager.updateState { it.copy(phase = TunnelPhase.DISCONNECTING) }
        startJob?.cancel()
        startJob = null
        closeTunnel()
        stopForeground(STOP_FOREGROUND_REMOVE)
        TunnelManager.updateState { TunnelRuntimeState() }
        stopSelf()
    }

    /**
     * The callback is unregistered first, so no network change reaches an engine being closed.
     * Fields are nulled after closing, so a repeated call with nothing open does nothing.
     */
    private fun closeTunnel() {
        networkCallback?.let { connectivity().unregisterNetworkCallback(it) }
        networkCallback = null
        try {
            engine?.close()
        } catch (_: Exception) {
        }
        engine = null
        tun?.close()
        tun = null
    }

    private fun notification(textRes: Int): Notification {
        // Creating a channel with an existing id does not add a second channel, so calling this
        // for every notification is harmless.
        notifications().createNotificationChannel(
            NotificationChannel(CHANNEL_ID, getString(R.string.vpn_notification_channel), NotificationManager.IMPORTANCE_LOW),
        )
        // The notification's Disconnect action sends ACTION_STOP back to this service, the same as
        // TunnelManager's stop.
        val stopIntent = PendingIntent.getService(
            this, 0, Intent(this, ObveRiaService::class.java).setAction(ACTION_STOP), PendingIntent.FLAG_IMMUTABLE,
        )
        val disconnect = Notification.Action.Builder(null, getString(R.string.vpn_notification_disconnect), stopIntent).build()
        return Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_vpn)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(textRes))
            .setOngoing(true)
            .addAction(disconnect)
            .build()
    }

    /**
     * Returns "" when there is no active network or no capabilities. Wi-Fi is checked before
     * cellular and ethernet.
     */
    private fun networkKey(network: Network?): String {
        val caps = network?.let { connectivity().getNetworkCapabilities(it) } ?: return ""
        return when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            else -> "other"
        }
    }

    /**
     * The engine receives the network's string form and the same type key, for example
     * "type":"wifi".
     */
    private fun networkJson(network: Network?): String = JSONObject()
        .put("network", network?.toString() ?: "")
        .put("type", networkKey(network))
        .toString()

    private fun vault() = (application as EzhikApplication).vault

    private fun connectivity() = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager

    private fun notifications() = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

    /**
     * Every transport other than VLESS reads the WireGuard config key.
     */
    private fun engineConfigKey(transport: String) =
        if (transport == TunnelManager.TRANSPORT_VLESS) "vlessEngineConfig" else "wireguardEngineConfig"

    companion object {
        const val ACTION_START = "com.obveria.android.vpn.START"
        const val ACTION_STOP = "com.obveria.android.vpn.STOP"
        private const val CHANNEL_ID = "vpn"
        private const val NOTIFICATION_ID = 1
        private const val PROBE_TIMEOUT_MS = 5_000
        private const val STATUS_INTERVAL_MS = 1_000L
        private const val VLESS_ADDRESS = "172.19.0.1/30"
        private const val VLESS_DNS = "172.19.0.2"
    }
}
