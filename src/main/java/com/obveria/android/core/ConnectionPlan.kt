/*
 * Parses a server connection plan: a state string, a required device entry and optional tunnel and
 * VLESS profiles.
 */
package com.obveria.android.core

import org.json.JSONObject

data class ConnectionPlan(
    val state: String,
    val device: DeviceItem,
    val profile: TunnelProfile?,
    val vless: VlessProfile?,
) {
    companion object {
        /**
         * Throws if state or device is absent; each profile is parsed only when its key is present
         * and non-null.
         */
        fun fromJson(obj: JSONObject): ConnectionPlan = ConnectionPlan(
            state = obj.getString("state"),
            device = DeviceItem.fromJson(obj.getJSONObject("device")),
            profile = if (obj.isNull("profile") || !obj.has("profile")) null else TunnelProfile.fromJson(obj.getJSONObject("profile")),
            vless = if (obj.isNull("vless") || !obj.has("vless")) null else VlessProfile.fromJson(obj.getJSONObject("vless")),
        )
    }
}
