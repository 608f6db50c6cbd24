/*
 * Talks to a control server over HTTP for one user, turning its JSON replies into account, device,
 * registration and connection-plan objects. Each public method builds a request body and hands it
 * to perform, which gets a bearer token from the session and passes it to execute. execute runs
 * the call on the IO dispatcher and maps every non-200 status to a ControlFailure code. Each
 * parsed reply is then checked against the user ID and the expected device, and any mismatch
 * raises "invalid_response". perform refreshes the token once after a 401, and connectionPlan
 * falls back to renewConfiguration on a 404.
 */
package com.obveria.android.core

import com.obveria.routing.routing.Routing
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * userId is compared as a decimal string with the subject of every returned account and device, so
 * a reply that names another user is rejected.
 */
class ControlApi(
    private val userId: Long,
    private val session: AuthSession,
    private val baseUrl: String = System.getProperty("ezhik.control.url", PRODUCTION_URL),
    private val http: OkHttpClient = AuthSession.defaultHttpClient(),
) {
    companion object {
        const val PRODUCTION_URL = "https://control.example"
        /**
         * Used for every POST body, including the "{}" sent when no body is given.
         */
        private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
    }

    suspend fun account(): Account {
        // Only the GET calls set retryRead, so only they are sent again after a token refresh; the
        // POST calls are sent at most once.
        val body = perform("GET", "/client/account", retryRead = true)
        return Account.fromJson(JSONObject(body)).also {
            if (it.subject != userId.toString()) throw ControlFailure("invalid_response")
        }
    }

    suspend fun redeemPromo(code: String): Account {
        val request = JSONObject().put("code", code)
        val body = perform("POST", "/client/promo/redeem", request.toString())
        return Account.fromJson(JSONObject(body)).also {
            if (it.subject != userId.toString()) throw ControlFailure("invalid_response")
        }
    }

    suspend fun registerDevice(identity: DeviceIdentity, name: String): Registration {
        // Only the public key derived from the private key is put in the request.
        val publicKey = Routing.publicKey(identity.privateKey)
        val request = JSONObject()
            .put("deviceID", identity.id)
            .put("publicKey", publicKey)
            .put("name", name)
            .put("appVersion", "0.2.0")
        val body = perform("POST", "/client/device", request.toString())
        return validateRegistration(Registration.fromJson(JSONObject(body)), identity.id)
    }

    /** Renews this device's configuration; the result is either pending or ready. */
    suspend fun renewConfiguration(deviceId: String): Registration {
        val request = JSONObject().put("deviceID", deviceId)
        val body = perform("POST", "/client/renew", request.toString())
        return validateRegistration(Registration.fromJson(JSONObject(body)), deviceId)
    }

    suspend fun connectionPlan(deviceId: String): ConnectionPlan {
        val request = JSONObject().put("deviceID", deviceId).toString()
        // Only this call asks for a 404 to be raised as HttpNotFoundException rather than mapped
        // to a failure code.
        val body = try {
            perform("POST", "/client/connection", request, notFoundAsException = true)
        } catch (_: HttpNotFoundException) {
            // A validated pending renewal has no profile and a ready one has a valid profile, so
            // the plan built here meets the same rules; it carries no vless settings.
            val renewed = renewConfiguration(deviceId)
            return ConnectionPlan(renewed.state, renewed.device, renewed.profile, null)
        }
        return validateConnectionPlan(ConnectionPlan.fromJson(JSONObject(body)), deviceId)
    }

    suspend fun devices(): List<DeviceItem> {
        val body = perform("GET", "/client/devices", retryRead = true)
        val array = JSONArray(body)
        // The whole list is rejected if any single entry names a different subject.
        return (0 until array.length()).map { DeviceItem.fromJson(array.getJSONObject(it)) }
            .also { items -> items.forEach { if (it.subject != userId.toString()) throw ControlFailure("invalid_response") } }
    }

    suspend fun revokeDevice(deviceId: String): DeviceItem {
        val request = JSONObject().put("deviceID", deviceId)
        val body = perform("POST", "/client/revoke", request.toString())
        return DeviceItem.fromJson(JSONObject(body)).also {
            // A revoke reply counts only if it names this user and the same device, and reports
            // the status "revoked".
            if (it.subject != userId.toString() || it.id != deviceId || it.status != "revoked") {
                throw ControlFailure("invalid_response")
            }
        }
    }

    private fun validateRegistration(reg: Registration, expectedDeviceId: String): Registration {
        // The device must belong to this user, match the requested ID and be "active", whatever
        // the state.
        if (reg.device.subject != userId.toString() || reg.device.id != expectedDeviceId || reg.device.status != "active") {
            throw ControlFailure("invalid_response")
        }
        // A "pending" reply must carry no profile. A "ready" reply needs a profile for the same
        // device, with a revision above zero and the same lease expiry as the device. For example,
        // a ready reply with revision 0 fails.
        val valid = when (reg.state) {
            "pending" -> reg.profile == null
            "ready" -> {
                val profile = reg.profile ?: throw ControlFailure("invalid_response")
                profile.deviceId == expectedDeviceId
                    && profile.revision > 0L
                    && profile.leaseExpiresAt == reg.device.leaseExpiresAt
            }
            else -> false
        }
        if (!valid) throw ControlFailure("invalid_response")
        return reg
    }

    private fun validateConnectionPlan(plan: ConnectionPlan, expectedDeviceId: String): ConnectionPlan {
        if (plan.device.subject != userId.toString()
            || plan.device.id != expectedDeviceId
            || plan.device.status != "active"
        ) throw ControlFailure("invalid_response")
        // "ready" needs a profile, vless settings or both, and whichever is present must be
        // complete. For example, a vless port of 0 or 70000 fails.
        val valid = when (plan.state) {
            "pending" -> plan.profile == null && plan.vless == null
            "ready" -> (plan.profile != null || plan.vless != null)
                && (plan.profile == null || (
                    plan.profile.deviceId == expectedDeviceId
                        && plan.profile.revision > 0L
                        && plan.profile.leaseExpiresAt == plan.device.leaseExpiresAt
                    ))
                && (plan.vless == null || (
                    plan.vless.serverAddress.isNotBlank()
                        && plan.vless.serverPort in 1..65535
                        && plan.vless.serverName.isNotBlank()
                        && plan.vless.publicKey.isNotBlank()
                        && plan.vless.shortId.isNotBlank()
                        && plan.vless.uuid.isNotBlank()
                        && plan.vless.flow == "xtls-rprx-vision"
                        && plan.vless.fingerprint == "chrome"
                    ))
            else -> false
        }
        if (!valid) throw ControlFailure("invalid_response")
        return plan
    }

    /**
     * On a 401 the token is refreshed; only requests marked [retryRead] are sent again,
     * and a second 401 becomes "sign_in_required".
     */
    private suspend fun perform(
        method: String,
        path: String,
        jsonBody: String? = null,
        retryRead: Boolean = false,
        notFoundAsException: Boolean = false,
    ): String {
        val firstToken = session.accessToken(userId)
        return try {
            execute(method, path, firstToken, jsonBody, notFoundAsException)
        } catch (error: ControlFailure) {
            if (error.code != "unauthorized") throw error
            // The rejected token is passed along when asking for a new one; this refresh happens
            // even when no retry follows.
            val refreshedToken = session.accessToken(userId, firstToken)
            // Calls without retryRead rethrow the first "unauthorized" rather than being sent
            // twice.
            if (!retryRead) throw error
            try {
                execute(method, path, refreshedToken, jsonBody, notFoundAsException)
            } catch (retryError: ControlFailure) {
                // A second 401 with a fresh token is reported as "sign_in_required".
                if (retryError.code == "unauthorized") throw ControlFailure("sign_in_required")
                throw retryError
            }
        }
    }

    private suspend fun execute(
        method: String,
        path: String,
        token: String,
        jsonBody: String?,
        notFoundAsException: Boolean = false,
    ): String = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(baseUrl + path)
            .header("Authorization", "Bearer $token")
            .header("X-VPN-Error-Format", "1")
        // Any method other than "POST" is sent as a GET.
        if (method == "POST") {
            request.post((jsonBody ?: "{}").toRequestBody(JSON_MEDIA_TYPE))
        } else {
            request.get()
        }
        try {
            http.newCall(request.build()).execute().use { response ->
                val body = response.body.string()
                if (response.code == 200) return@withContext body
                if (response.code == 401) throw ControlFailure("unauthorized")
                if (notFoundAsException && response.code == 404) throw HttpNotFoundException()
                val fallback = if (response.code >= 500) "unavailable" else "invalid_response"
                val code = try {
                    val json = JSONObject(body)
                    // "reason" is preferred over "code"; a body with only {"code":"capacity"}
                    // yields "capacity", and an unparsable body yields the fallback.
                    json.optString("reason", "").ifEmpty { json.optString("code", "") }
                } catch (_: Exception) { "" }.ifEmpty { fallback }
                val safeControlVocabulary = setOf("unavailable", "node_unavailable", "capacity")
                // For 5xx replies only the listed codes are kept, so a 503 with reason "db_down"
                // becomes "unavailable". Codes from 4xx replies pass through unchanged.
                throw ControlFailure(if (response.code >= 500 && code !in safeControlVocabulary) fallback else code)
            }
        } catch (error: ControlFailure) {
            throw error
        } catch (error: HttpNotFoundException) {
            throw error
        } catch (_: IOException) {
            // Connection and read failures from OkHttp surface as IOException.
            throw ControlFailure("api_unreachable")
        } catch (_: Exception) {
            // Any other error, such as a failure while building the request, is reported as
            // "unavailable".
            throw ControlFailure("unavailable")
        }
    }

    /** Thrown for a 404 when the caller asked to handle it itself. */
    private class HttpNotFoundException : Exception()

}
