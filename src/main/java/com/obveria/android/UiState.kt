/*
 * Immutable screen state that combines credential, account, devices, routing choices and the live
 * tunnel runtime into one value, with derived flags computed on read. When previewMode is set, the
 * preview flags replace the real tunnel phase for the connected checks, and previewSignedIn can
 * count as signed in without a credential. connectionState folds every flag into a single
 * ConnectionState.
 */
package com.obveria.android

import com.obveria.android.core.AccessState
import com.obveria.android.core.Account
import com.obveria.android.core.Credential
import com.obveria.android.core.DeviceItem
import com.obveria.android.core.ProtocolMode
import com.obveria.android.core.RoutingPolicy
import com.obveria.android.vpn.TunnelPhase
import com.obveria.android.vpn.TunnelRuntimeState

data class UiState(
    val credential: Credential? = null,
    val account: Account? = null,
    val devices: List<DeviceItem> = emptyList(),
    val devicesUnavailable: Boolean = false,
    val currentDeviceId: String? = null,
    val routingPolicy: RoutingPolicy = RoutingPolicy(),
    val protocolMode: ProtocolMode = ProtocolMode.AUTO,
    val tunnel: TunnelRuntimeState = TunnelRuntimeState(),
    val busy: Boolean = false,
    val connecting: Boolean = false,
    val cancelling: Boolean = false,
    val applyingRouting: Boolean = false,
    val noticeCode: String? = null,
    val noticeContext: NoticeContext = NoticeContext.ACCOUNT,
    val showPromoSheet: Boolean = false,
    val promoSuccessRevision: Int = 0,
    val previewMode: Boolean = false,
    val previewSignedIn: Boolean = false,
    val previewConnected: Boolean = false
) {
    /**
     * A preview sign-in counts even when credential is null.
     */
    val signedIn: Boolean
        get() = credential != null || previewSignedIn

    val username: String
        get() = credential?.username ?: "demo"

    val activeAccess: Boolean
        get() = account?.access == AccessState.ACTIVE

    /**
     * Both PAUSED and SUSPENDED map to paused. A null account gives false here and in
     * activeAccess.
     */
    val accessPaused: Boolean
        get() = account?.access == AccessState.PAUSED || account?.access == AccessState.SUSPENDED

    /**
     * In preview mode the tunnel phase is ignored entirely.
     */
    val connected: Boolean
        get() = if (previewMode) previewConnected else tunnel.phase == TunnelPhase.CONNECTED

    val disconnecting: Boolean
        get() = !previewMode && tunnel.phase == TunnelPhase.DISCONNECTING

    /**
     * The connecting flag counts even in preview mode. Only the tunnel phases are suppressed
     * there.
     */
    val transitioning: Boolean
        get() = connecting || (!previewMode && (tunnel.phase == TunnelPhase.CONNECTING || tunnel.phase == TunnelPhase.DISCONNECTING))

    val connectionState: ConnectionState
        get() = when {
            // The first matching branch wins. For example, a CONNECTED tunnel with applyingRouting
            // set reports RECONNECTING, not ON. A live tunnel shows ON before the account loads,
            // because the null-account check comes later.
            !signedIn -> ConnectionState.SIGNED_OUT
            cancelling || disconnecting -> ConnectionState.STOPPING
            applyingRouting -> ConnectionState.RECONNECTING
            transitioning -> ConnectionState.CONNECTING
            connected -> ConnectionState.ON
            account == null -> ConnectionState.CHECKING
            accessPaused -> ConnectionState.PAUSED
            !activeAccess -> ConnectionState.NO_ACCESS
            // A notice yields OFFLINE only when it belongs to the connection context.
            noticeCode != null && noticeContext == NoticeContext.CONNECTION -> ConnectionState.OFFLINE
            else -> ConnectionState.OFF
        }

    /**
     * Setting busy alone leaves the action enabled while connecting is true.
     */
    val actionDisabled: Boolean
        get() = (busy && !connecting) || cancelling || disconnecting || applyingRouting

    // True while connected with a tunnel whose routing generation or protocol differs from the selected settings
    val pendingRoutingApply: Boolean
        get() = connected && (
            (tunnel.routingStatus != null && tunnel.routingStatus.generation != routingPolicy.generation) ||
                (tunnel.activeProtocolMode != null && tunnel.activeProtocolMode != protocolMode)
            )
}
