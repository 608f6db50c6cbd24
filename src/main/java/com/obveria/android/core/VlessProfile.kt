/*
 * Holds one VLESS server's connection settings plus a lease expiry. It converts them to and from
 * org.json objects using the same nine keys, so toJson output reads back through fromJson.
 */
package com.obveria.android.core

import org.json.JSONObject

data class VlessProfile(
    val serverAddress: String,
    val serverPort: Int,
    val serverName: String,
    val publicKey: String,
    val shortId: String,
    val uuid: String,
    val flow: String,
    val fingerprint: String,
    val leaseExpiresAt: Long
) {
    fun toJson(): JSONObject = JSONObject()
        .put("serverAddress", serverAddress)
        .put("serverPort", serverPort)
        .put("serverName", serverName)
        .put("publicKey", publicKey)
        .put("shortId", shortId)
        .put("uuid", uuid)
        .put("flow", flow)
        .put("fingerprint", fingerprint)
        .put("leaseExpiresAt", leaseExpiresAt)

    companion object {
        // Every key is required: getString, getInt and getLong throw JSONException when a key is
        // absent or cannot be coerced to the requested type.
        fun fromJson(obj: JSONObject): VlessProfile = VlessProfile(
            serverAddress = obj.getString("serverAddress"),
            serverPort = obj.getInt("serverPort"),
            serverName = obj.getString("serverName"),
            publicKey = obj.getString("publicKey"),
            shortId = obj.getString("shortId"),
            uuid = obj.getString("uuid"),
            flow = obj.getString("flow"),
            fingerprint = obj.getString("fingerprint"),
            leaseExpiresAt = obj.getLong("leaseExpiresAt")
        )
    }

    /**
     * Leaves out publicKey, shortId and uuid, so printing or logging a profile does not show them.
     */
    override fun toString(): String = "VlessProfile(serverAddress=$serverAddress, serverPort=$serverPort, " +
        "serverName=$serverName, flow=$flow, fingerprint=$fingerprint, leaseExpiresAt=$leaseExpiresAt)"
}
