/*
 * Builds the engine configuration for a tunnel, stores it in the vault and drives the VPN service
 * with START and STOP intents, while holding the shared runtime state that callers observe.
 * startTunnel clamps the MTU, builds a WireGuard and/or VLESS sub-config as JSON text, and wraps
 * them with the user id and protocol mode. It then writes the result with writeActiveTunnelConfig,
 * sets the phase to CONNECTING and starts the service in the foreground. stopTunnel clears the
 * stored config and sends STOP. Other classes in the package change state through updateState.
 */
package com.obveria.android.vpn

import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.util.Base64
import com.obveria.android.core.DeviceIdentity
import com.obveria.android.core.ProtocolMode
import com.obveria.android.core.RoutingPolicy
import com.obveria.android.core.SecretVault
import com.obveria.android.core.TunnelProfile
import com.obveria.android.core.VlessProfile
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

object TunnelManager {
    const val TRANSPORT_WIREGUARD = "wireguard"
    const val TRANSPORT_VLESS = "vless"
    const val STAGE_FALLBACK = "fallback"
    /**
     * Used when no WireGuard profile is given, and still passed through the same 1280 to 1420
     * clamp.
     */
    private const val DEFAULT_MTU = 1380

    /**
     * A single state holder for the whole process, starting as DISCONNECTED with every other field
     * null; it is exposed read-only through state.
     */
    private val _state = MutableStateFlow(TunnelRuntimeState())
    val state: StateFlow<TunnelRuntimeState> = _state.asStateFlow()

    /**
     * Applies transform to the current snapshot and publishes the result. Callers copy the old
     * state, so fields they do not touch are kept.
     */
    internal fun updateState(transform: (TunnelRuntimeState) -> TunnelRuntimeState) {
        _state.value = transform(_state.value)
    }

    /**
     * Returns null when VPN consent is already granted, otherwise an Intent the caller must launch
     * to ask the user first.
     */
    fun prepareVpnIntent(context: Context): Intent? = VpnService.prepare(context)

    fun startTunnel(
        context: Context,
        vault: SecretVault,
        userId: Long,
        identity: DeviceIdentity,
        profile: TunnelProfile?,
        vless: VlessProfile?,
        protocolMode: ProtocolMode,
        policy: RoutingPolicy,
        mappingKey: ByteArray,
    ) {
        // Example: a profile MTU of 1500 becomes 1420, a null profile gives 1380, and 1200 becomes
        // 1280.
        val mtu = (profile?.mtu ?: DEFAULT_MTU).coerceIn(1280, 1420)
        // A null profile or vless leaves its key out of engineConfig.
        val wireguardConfig = profile?.let { buildEngineInputJson(identity, it, policy, mappingKey) }
        val vlessConfig = vless?.let { buildVlessEngineInputJson(it, mtu, policy, mappingKey) }
        val engineConfig = JSONObject()
            .put("userId", userId)
            .put("mtu", mtu)
            .put("protocolMode", protocolMode.wireValue)
        // The sub-configs are Strings, so they are stored as escaped JSON text, not as nested
        // objects.
        if (wireguardConfig != null) {
            engineConfig.put("wireguardEngineConfig", wireguardConfig)
        }
        if (vlessConfig != null) {
            engineConfig.put("vlessEngineConfig", vlessConfig)
        }
        val configJson = engineConfig.toString()
        // Written before the START intent is sent.
        vault.writeActiveTunnelConfig(configJson)
        // Clears the error, routing status and stage of an earlier attempt, and keeps fields such
        // as activeUserId.
        updateState {
            it.copy(
                phase = TunnelPhase.CONNECTING,
                lastErrorCode = null,
                routingStatus = null,
                connectingStage = null,
            )
        }
        val intent = Intent(context, ObveRiaService::class.java).apply {
            action = "com.obveria.android.vpn.START"
        }
        // startForegroundService requires the service to call startForeground soon after it
        // starts.
        context.startForegroundService(intent)
    }

    fun stopTunnel(context: Context, vault: SecretVault) {
        // This method leaves the phase unchanged.
        vault.clearActiveTunnelConfig()
        val intent = Intent(context, ObveRiaService::class.java).apply {
            action = "com.obveria.android.vpn.STOP"
        }
        context.startService(intent)
    }

    fun buildEngineInputJson(
        identity: DeviceIdentity,
        profile: TunnelProfile,
        policy: RoutingPolicy,
        mappingKey: ByteArray,
    ): String {
        // privateKey is Base64 without line breaks. Other fields are copied as stored, including
        // profile.mtu, which does not get the clamp from startTunnel.
        val profileJson = JSONObject()
            .put("deviceID", profile.deviceId)
            .put("privateKey", Base64.encodeToString(identity.privateKey, Base64.NO_WRAP))
            .put("serverPublicKey", profile.serverPublicKey)
            .put("endpointAddress", profile.endpointAddress)
            .put("endpointPort", profile.endpointPort)
            .put("ipv4Address", profile.ipv4Address)
            .put("ipv6Address", profile.ipv6Address)
            .put("dnsServers", JSONArray(profile.dnsServers))
            .put("mtu", profile.mtu)
            .put("leaseExpiresAt", profile.leaseExpiresAt)
        return JSONObject()
            .put("transport", TRANSPORT_WIREGUARD)
            .put("profile", profileJson)
            .put("policy", policy.toJson())
            .put("mappingKey", Base64.encodeToString(mappingKey, Base64.NO_WRAP))
            .toString()
    }

    fun buildVlessEngineInputJson(
        vless: VlessProfile,
        mtu: Int,
        policy: RoutingPolicy,
        mappingKey: ByteArray,
    ): String {
        // Clamped here as well, so direct callers also get a value from 1280 to 1420.
        val profileJson = JSONObject()
            .put("mtu", mtu.coerceIn(1280, 1420))
        // The profile carries only the MTU, and the VLESS settings go under their own key.
        return JSONObject()
            .put("transport", TRANSPORT_VLESS)
            .put("profile", profileJson)
            .put("vless", vless.toJson())
            .put("policy", policy.toJson())
            .put("mappingKey", Base64.encodeToString(mappingKey, Base64.NO_WRAP))
            .toString()
    }
}
