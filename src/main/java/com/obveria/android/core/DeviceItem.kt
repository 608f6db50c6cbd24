/*
 * Holds one device record parsed from a JSON object, with platform and lease expiry left null when
 * the key is missing or JSON null.
 */
package com.obveria.android.core

import org.json.JSONObject

data class DeviceItem(
    val id: String,
    val subject: String,
    val name: String,
    val status: String,
    val platform: String?,
    val leaseExpiresAt: Long?
) {
    companion object {
        /**
         * A missing id or subject makes getString throw, while name and status fall back to
         * defaults.
         */
        fun fromJson(obj: JSONObject): DeviceItem = DeviceItem(
            id = obj.getString("id"),
            subject = obj.getString("subject"),
            name = obj.optString("name", "Device"),
            status = obj.optString("status", "active"),
            platform = if (obj.isNull("platform") || !obj.has("platform")) null else obj.optString("platform"),
            leaseExpiresAt = if (obj.isNull("leaseExpiresAt") || !obj.has("leaseExpiresAt")) null else obj.optLong("leaseExpiresAt")
        )
    }
}
