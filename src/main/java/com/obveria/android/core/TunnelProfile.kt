/*
 * Holds one tunnel configuration, decoded from a JSON object by fromJson.
 */
package com.obveria.android.core

import org.json.JSONObject

data class TunnelProfile(
    val deviceId: String,
    val revision: Long,
    val serverPublicKey: String,
    val endpointAddress: String,
    val endpointPort: Int,
    val ipv4Address: String,
    val ipv6Address: String,
    val dnsServers: List<String>,
    val mtu: Int,
    val leaseExpiresAt: Long
) {
    companion object {
        /**
         * Every field except revision is required: a missing key or wrong type makes the getters
         * throw JSONException, while a missing revision becomes 0. The device id is read from the
         * key deviceID.
         */
        fun fromJson(obj: JSONObject): TunnelProfile {
            val dns = obj.getJSONArray("dnsServers")
            return TunnelProfile(
                deviceId = obj.getString("deviceID"),
                revision = obj.optLong("revision", 0L),
                serverPublicKey = obj.getString("serverPublicKey"),
                endpointAddress = obj.getString("endpointAddress"),
                endpointPort = obj.getInt("endpointPort"),
                ipv4Address = obj.getString("ipv4Address"),
                ipv6Address = obj.getString("ipv6Address"),
                dnsServers = (0 until dns.length()).map { dns.getString(it) },
                mtu = obj.getInt("mtu"),
                leaseExpiresAt = obj.getLong("leaseExpiresAt")
            )
        }
    }
}
