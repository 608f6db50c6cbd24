/*
 * Builds a Registration from a JSON object. State and device are required, and their getters throw
 * when either is missing, while profile is optional.
 */
package com.obveria.android.core

import org.json.JSONObject

data class Registration(
    val state: String,
    val device: DeviceItem,
    val profile: TunnelProfile?,
) {
    companion object {
        fun fromJson(obj: JSONObject) = Registration(
            state = obj.getString("state"),
            device = DeviceItem.fromJson(obj.getJSONObject("device")),
            profile = if (obj.isNull("profile") || !obj.has("profile")) null
                      else TunnelProfile.fromJson(obj.getJSONObject("profile")),
        )
    }
}
