/*
 * Builds an account summary from a JSON object, filling in defaults for absent optional fields.
 */
package com.obveria.android.core

import org.json.JSONObject

data class Account(
    val subject: String,
    val access: AccessState,
    val grantExpiresAt: Long?,
    val deviceCount: Int,
    val deviceLimit: Int,
) {
    companion object {
        /**
         * Only subject is required; missing access reads as none, a missing or null expiry stays
         * null, and absent counts become 0.
         */
        fun fromJson(obj: JSONObject): Account = Account(
            subject = obj.getString("subject"),
            access = AccessState.parse(obj.optString("access", "none")),
            grantExpiresAt = if (obj.isNull("grantExpiresAt") || !obj.has("grantExpiresAt")) null else obj.getLong("grantExpiresAt"),
            deviceCount = obj.optInt("deviceCount", 0),
            deviceLimit = obj.optInt("deviceLimit", 0),
        )
    }
}
