/*
 * Finishes a browser sign-in by exchanging the callback code and verifier for a credential and
 * loading that user's stored settings. It then publishes them while clearing any notice, and only
 * afterwards reconciles tunnel ownership and refreshes the account.
 */
package com.obveria.android

import android.net.Uri
import com.obveria.android.core.LoginAttempt
import kotlinx.coroutines.flow.update

internal suspend fun AppController.completeAuthCallback(
    attempt: LoginAttempt,
    callback: Uri,
) {
    val credential = authSession.signIn(attempt.extractCode(callback), attempt.verifier)
    val routingPolicy = vault.readRoutingPolicy(credential.userId)
    val protocolMode = vault.readProtocolMode(credential.userId)
    // ?.id leaves currentDeviceId null when no identity is stored for this user.
    val deviceId = vault.readDeviceIdentity(credential.userId)?.id
    _state.update {
        it.copy(
            credential = credential,
            routingPolicy = routingPolicy,
            protocolMode = protocolMode,
            currentDeviceId = deviceId,
            noticeCode = null,
        )
    }
    reconcileTunnelOwnership(credential.userId)
    refreshAccountInternal(credential)
}
