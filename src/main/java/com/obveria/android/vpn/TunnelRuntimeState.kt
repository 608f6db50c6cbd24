/*
 * An immutable snapshot published through TunnelManager.state. The defaults describe an idle,
 * disconnected tunnel, and updates are made with copy.
 */
package com.obveria.android.vpn

import com.obveria.android.core.ProtocolMode
import com.obveria.android.core.RoutingStatus

data class TunnelRuntimeState(
    val phase: TunnelPhase = TunnelPhase.DISCONNECTED,
    val connectedAtEpochMs: Long? = null,
    val routingStatus: RoutingStatus? = null,
    val lastErrorCode: String? = null,
    val activeUserId: Long? = null,
    val activeTransport: String? = null,
    val connectingStage: String? = null,
    val activeProtocolMode: ProtocolMode? = null,
)
