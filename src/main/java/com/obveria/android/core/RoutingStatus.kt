/*
 * Holds a snapshot of tunnel routing state read from a status JSON string, covering readiness, DNS
 * observations, whether a response came back over the VPN and byte counters.
 */
package com.obveria.android.core

import org.json.JSONObject

data class RoutingStatus(
    val generation: String,
    val mode: String,
    val transport: String = "wireguard",
    val ready: Boolean,
    val physicalPath: Boolean,
    val directDns: String,
    val vpnDns: String,
    val vpnResponseObserved: Boolean,
    val receivedBytes: Long,
    val sentBytes: Long,
) {
    companion object {
        /** Parses a status JSON string; returns null when it cannot be parsed. */
        fun fromJson(raw: String): RoutingStatus? {
            return try {
                val obj = JSONObject(raw)
                // Missing fields take fallbacks instead of failing, so only unparseable text
                // yields null. physicalPath falls back to true, whereas ready falls back to false.
                RoutingStatus(
                    generation = obj.optString("generation", ""),
                    mode = obj.optString("mode", "all"),
                    transport = obj.optString("transport", "wireguard"),
                    ready = obj.optBoolean("ready", false),
                    physicalPath = obj.optBoolean("physicalPath", true),
                    directDns = obj.optString("directDNS", "unknown"),
                    vpnDns = obj.optString("vpnDNS", "unknown"),
                    vpnResponseObserved = obj.optBoolean("vpnResponseObserved", false),
                    receivedBytes = obj.optLong("receivedBytes", 0L),
                    sentBytes = obj.optLong("sentBytes", 0L),
                )
            } catch (e: Exception) {
                // An empty string or truncated JSON ends up here.
                null
            }
        }
    }
}
