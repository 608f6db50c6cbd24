/*
 * Keeps a single OAuth session in memory and in SecretVault, with every read and write of shared
 * state made under one Mutex. signIn runs its HTTP exchange without holding the lock, then
 * publishes the result only if the generation string is unchanged. accessToken hands back the
 * cached token, or rotates it through the refresh grant while holding the lock. invalidate and
 * signOut replace the generation and clear both the cache and the vault. Every failure reaches the
 * caller as a ControlFailure with a short reason string, and sign-in and refresh share
 * executeTokenRequest.
 */
package com.obveria.android.core

import java.io.IOException
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONException
import org.json.JSONObject

/**
 * Owns the OAuth2 session. It redeems the one-time code at `/oidc/token` (resolving the
 * persistent account via `/user/me`), then mints a fresh access token and persists a fresh
 * refresh token on EVERY refresh (rotation with no grace window).
 *
 * Lock discipline. Every STATE section is wrapped in the SINGLE serialized [mutex] — the
 * HTTP calls in `signIn` happen OUTSIDE the mutex. After that slow phase the publish step
 * re-checks the session generation token, so a `signOut`/`invalidate` that ran mid-request
 * can never lose to a sign-in already in flight.
 */
class AuthSession(
    private val vault: SecretVault,
    private val authBaseUrl: String = System.getProperty("ezhik.auth.url", "https://be.auth.example"),
    private val http: OkHttpClient = defaultHttpClient(),
) {

    private val mutex = Mutex()
    /**
     * Null means either not loaded yet or cleared, so restore and accessToken fall back to reading
     * the vault.
     */
    private var cached: Credential? = null
    /**
     * Replaced on every publish, invalidate and sign-out, and compared by signIn before and after
     * its network phase.
     */
    private var generation: String = UUID.randomUUID().toString()

    /** Load the persisted session once and cache it. */
    suspend fun restore(): Credential? = mutex.withLock {
        // A null vault result leaves cached null, so the next call reads the vault again.
        if (cached == null) cached = vault.readSession()
        cached
    }

    /**
     * Redeem the one-time code (with the PKCE verifier that produced its challenge) at the
     * token endpoint, learn the stable account id from `/user/me`, persist the session, and
     * return the new [Credential].
     */
    suspend fun signIn(code: String, verifier: String): Credential = withContext(Dispatchers.IO) {
        // The snapshot is taken and the lock released at once, so the slow requests below never
        // block other callers.
        val gen = mutex.withLock { generation }
        val body = FormBody.Builder()
            .add("grant_type", "authorization_code")
            .add("code", code)
            .add("redirect_uri", "com.obveria.android://auth/callback")
            .add("client_id", "YOUR_OAUTH_CLIENT_ID")
            .add("code_verifier", verifier)
            .build()
        val token = executeTokenRequest(body)
        val refresh = token.optString("refresh_token", "")
        val expiresIn = token.optLong("expires_in", 0L)
        val access = token.optString("access_token", "")
        // 86_400 seconds is one day, so for example an expires_in of 3600 passes while 0, a
        // missing value or 90000 rejects the whole response.
        if (access.isEmpty() || refresh.isEmpty() || expiresIn <= 0 || expiresIn > 86_400) {
            throw ControlFailure("invalid_response")
        }

        val user = try {
            http.newCall(
                Request.Builder()
                    .url("$authBaseUrl/user/me")
                    .header("Authorization", "Bearer $access")
                    .get()
                    .build(),
            ).execute().use { response ->
                if (!response.isSuccessful) throw ControlFailure("unavailable")
                JSONObject(response.body.string())
            }
        } catch (failure: ControlFailure) {
            // Rethrown untouched so that "unavailable" is not remapped to "invalid_response" by
            // the generic catch below.
            throw failure
        } catch (error: IOException) {
            throw ControlFailure("api_unreachable")
        } catch (error: Exception) {
            throw ControlFailure("invalid_response")
        }
        // This runs outside the try above, so a missing or non-numeric id throws JSONException
        // from getLong instead of a ControlFailure.
        val credential = Credential(
            userId = user.getLong("id"),
            username = user.optString("username", "user"),
            accessToken = access,
            refreshToken = refresh,
            expiresAtEpochSec = System.currentTimeMillis() / 1000 + expiresIn,
        )
        mutex.withLock {
            // The session changed mid-exchange — discard the result.
            if (generation != gen) throw ControlFailure("sign_in_required")
            vault.writeSession(credential)
            // A new generation after publishing makes a second concurrent signIn that saw the old
            // value fail here instead of overwriting this session.
            generation = UUID.randomUUID().toString()
            cached = credential
        }
        credential
    }

    /**
     * A usable access token for [userId], refreshing ONLY when (a) within 60 seconds of
     * `expires_at`, or (b) a previous [rejectedToken] was just rejected. The refresh POST
     * happens INSIDE the lock so concurrent callers can never double-spend a rotating refresh
     * token; a session belonging to another user fails with `sign_in_required`.
     */
    @Throws(ControlFailure::class, JSONException::class)
    suspend fun accessToken(userId: Long, rejectedToken: String? = null): String = mutex.withLock {
        var current = cached
        if (current == null) {
            current = vault.readSession()?.also { cached = it }
            if (current == null) throw ControlFailure("sign_in_required")
        }
        // The check applies even to a session just reloaded from the vault.
        if (current.userId != userId) throw ControlFailure("sign_in_required")
        val now = System.currentTimeMillis() / 1000
        // For example, with expiry at 1100 and now at 1000, 1100 > 1060 holds and the token is
        // reused; at now 1050, 1100 > 1110 fails and a refresh runs.
        if (current.expiresAtEpochSec > now + 60 &&
            current.accessToken != rejectedToken
        ) {
            return@withLock current.accessToken
        }
        val body = FormBody.Builder()
            .add("grant_type", "refresh_token")
            .add("refresh_token", current.refreshToken)
            .add("client_id", "YOUR_OAUTH_CLIENT_ID")
            .build()
        // The request runs while the mutex is held, so waiting callers then find the rotated token
        // in cached instead of sending the old refresh token again.
        val token = withContext(Dispatchers.IO) { executeTokenRequest(body) }
        val access = token.optString("access_token", "")
        val rotated = token.optString("refresh_token", "")
        val expiresIn = token.optLong("expires_in", 0L)
        if (access.isEmpty() || rotated.isEmpty() || expiresIn <= 0 || expiresIn > 86_400) {
            throw ControlFailure("invalid_response")
        }

        val refreshed = current.copy(
            accessToken = access,
            refreshToken = rotated,
            expiresAtEpochSec = System.currentTimeMillis() / 1000 + expiresIn,
        )
        vault.writeSession(refreshed)   // persist the ROTATED refresh token before using it
        // Updated only after the vault write succeeds, so a failed write leaves the previous
        // credential cached.
        cached = refreshed
        refreshed.accessToken
    }

    /** Drop the session: start a new generation and clear both the cache and the vault. */
    suspend fun invalidate() {
        mutex.withLock {
            // Any signIn still in flight now fails its generation check at publish time.
            generation = UUID.randomUUID().toString()
            cached = null
            vault.deleteSession()
        }
    }

    /**
     * Explicit sign-out: mark the generation as revoked so any in-flight sign-in discards
     * its result before storing, best-effort revoke the refresh token at `/oidc/revoke`
     * (failures deliberately ignored — local clear proceeds regardless), then clear the
     * session (vault entry + cache).
     */
    suspend fun signOut() {
        val previous = mutex.withLock {
            generation = UUID.randomUUID().toString()
            // The vault is consulted when nothing is cached, so a session that was never restored
            // still gets revoked.
            val prev = cached ?: vault.readSession()
            cached = null
            prev
        }
        // The revoke response is closed without looking at its status, and any exception from it
        // is swallowed.
        if (previous != null) {
            withContext(Dispatchers.IO) {
                try {
                    http.newCall(
                        Request.Builder()
                            .url("$authBaseUrl/oidc/revoke")
                            .post(
                                FormBody.Builder()
                                    .add("client_id", "YOUR_OAUTH_CLIENT_ID")
                                    .add("token", previous.refreshToken)
                                    .build(),
                            )
                            .build(),
                    ).execute().close()
                } catch (error: Exception) {
                }
            }
        }
        // The vault is cleared only after the revoke attempt, and cached is nulled again because
        // another caller may have reloaded it in the meantime.
        mutex.withLock {
            vault.deleteSession()
            cached = null
        }
    }

    /**
     * POST the form body to `{authBaseUrl}/oidc/token` and return the decoded token
     * response. Throws [ControlFailure] on any non-200 or transport error;
     * an `invalid_grant` 400 maps to `sign_in_required`.
     */
    private fun executeTokenRequest(form: FormBody): JSONObject {
        val request = Request.Builder().url("$authBaseUrl/oidc/token").post(form).build()
        return try {
            http.newCall(request).execute().use {
                // The body is read before the status check so that an error response can still be
                // parsed.
                val text = it.body.string()
                if (it.code != 200) {
                    // Only a 400 body is parsed for an error code, and unparseable text counts as
                    // "". For example, 400 with error "invalid_grant" maps to sign_in_required,
                    // while 400 with another error, or a 401 or 500, maps to unavailable.
                    val err = if (it.code == 400) {
                        try {
                            JSONObject(text).optString("error", "")
                        } catch (error: Exception) {
                            ""
                        }
                    } else ""
                    throw if (err == "invalid_grant") {
                        ControlFailure("sign_in_required")
                    } else {
                        ControlFailure("unavailable")
                    }
                }
                val token = JSONObject(text)
                // The comparison ignores case, so "Bearer" passes, while a missing token_type
                // fails.
                if (!token.optString("token_type", "").equals("bearer", ignoreCase = true)) {
                    throw ControlFailure("invalid_response")
                }
                token
            }
        } catch (failure: ControlFailure) {
            throw failure
        } catch (error: IOException) {
            throw ControlFailure("api_unreachable")
        } catch (error: Exception) {
            throw ControlFailure("invalid_response")
        }
    }

    companion object {
        /**
         * Redirects are not followed, so a 3xx from either endpoint counts as a failure and maps
         * to unavailable.
         */
        fun defaultHttpClient() = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .followRedirects(false)
            .build()
    }
}
