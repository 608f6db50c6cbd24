/*
 * The lifecycle phases a tunnel moves through, kept in TunnelRuntimeState.phase.
 */
package com.obveria.android.vpn

enum class TunnelPhase {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    DISCONNECTING,
}
