/*
 * Runs one authorization-code login with PKCE. create draws a random state, verifier and nonce,
 * authorizeUri builds the browser request, and extractCode checks the redirect that comes back.
 * The same instance must be kept between the two calls, because extractCode compares the returned
 * state with this instance's.
 */
package com.obveria.android.core

import android.net.Uri
import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom

data class LoginAttempt(
    val state: String,
    val verifier: String,
    val nonce: String
) {
    fun authorizeUri(authBaseUrl: String = System.getProperty("ezhik.auth.url", AUTH_BASE_URL)): Uri {
        // The S256 challenge is the unpadded base64url SHA-256 of the verifier's UTF-8 bytes, so
        // the verifier itself never appears in the request.
        val challenge = base64Url(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.UTF_8)))
        return Uri.parse("$authBaseUrl/oidc/authorize").buildUpon()
            .appendQueryParameter("response_type", "code")
            .appendQueryParameter("client_id", CLIENT_ID)
            .appendQueryParameter("redirect_uri", CALLBACK_URI)
            .appendQueryParameter("scope", "openid profile offline_access")
            .appendQueryParameter("state", state)
            .appendQueryParameter("nonce", nonce)
            .appendQueryParameter("code_challenge", challenge)
            .appendQueryParameter("code_challenge_method", "S256")
            .build()
    }

    fun extractCode(callback: Uri): String {
        // The redirect must match CALLBACK_URI in scheme, host and path. It must carry no user
        // info, port or fragment, and must stay within 8,192 UTF-8 bytes.
        if (callback.toString().toByteArray(Charsets.UTF_8).size > 8_192 ||
            callback.scheme != "com.obveria.android" ||
            callback.host != "auth" ||
            callback.path != "/callback" ||
            callback.userInfo != null ||
            callback.port != -1 ||
            callback.fragment != null
        ) {
            throw ControlFailure("invalid_response")
        }
        val callbackState = callback.getQueryParameters("state")
        // State must appear exactly once and equal ours, so a missing or repeated parameter also
        // fails. Checking it before error means an unmatched redirect is never reported as a
        // cancellation.
        if (callbackState.singleOrNull() != state) {
            throw ControlFailure("invalid_response")
        }
        if (callback.getQueryParameters("error").isNotEmpty()) {
            throw ControlFailure("cancelled")
        }
        return callback.getQueryParameters("code").singleOrNull()?.takeIf { it.isNotEmpty() }
            ?: throw ControlFailure("invalid_response")
    }

    companion object {
        const val AUTH_BASE_URL = "https://auth.example"
        const val CALLBACK_URI = "com.obveria.android://auth/callback"
        const val CLIENT_ID = "your-client-id"

        fun create(): LoginAttempt = LoginAttempt(randomToken(), randomToken(), randomToken())

        private fun randomToken(): String {
            // 32 random bytes encode to 43 base64url characters.
            val bytes = ByteArray(32)
            random.nextBytes(bytes)
            return base64Url(bytes)
        }

        private fun base64Url(bytes: ByteArray): String =
            Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

        private val random = SecureRandom()
    }
}
