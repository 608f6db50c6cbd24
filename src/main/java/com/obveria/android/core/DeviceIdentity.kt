/*
 * Stores a device id with its private key bytes, which are written to JSON as Base64 text.
 */
package com.obveria.android.core

import android.util.Base64
import org.json.JSONObject

data class DeviceIdentity(
    val id: String,
    val privateKey: ByteArray,
) {
    fun toJson(): JSONObject =
        JSONObject()
            .put("id", id)
            .put("privateKey", Base64.encodeToString(privateKey, Base64.NO_WRAP))

    companion object {
        // Decoding with DEFAULT also accepts the NO_WRAP text that toJson writes.
        fun fromJson(obj: JSONObject): DeviceIdentity = DeviceIdentity(
            id = obj.getString("id"),
            privateKey = Base64.decode(obj.getString("privateKey"), Base64.DEFAULT),
        )
    }
}
