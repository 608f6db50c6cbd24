/*
 * Holds a signed-in user's tokens and converts them to and from JSON under matching key names.
 */
package com.obveria.android.core

import org.json.JSONObject

data class Credential(
    val userId: Long,
    val username: String,
    val accessToken: String,
    val refreshToken: String,
    val expiresAtEpochSec: Long,
) {
    /**
     * Writes the same keys that fromJson reads, so a stored object parses back into an equal
     * credential.
     */
    fun toJson(): JSONObject =
        JSONObject()
            .put("userId", userId)
            .put("username", username)
            .put("accessToken", accessToken)
            .put("refreshToken", refreshToken)
            .put("expiresAtEpochSec", expiresAtEpochSec)

    companion object {
        // Every field is required; a missing or mistyped key makes the JSONObject getter throw.
        fun fromJson(obj: JSONObject): Credential = Credential(
            userId = obj.getLong("userId"),
            username = obj.getString("username"),
            accessToken = obj.getString("accessToken"),
            refreshToken = obj.getString("refreshToken"),
            expiresAtEpochSec = obj.getLong("expiresAtEpochSec"),
        )
    }
}
