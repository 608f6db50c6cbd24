/*
 * Carries a failure reason as a string code, which also serves as the exception message.
 */
package com.obveria.android.core

class ControlFailure(val code: String) : Exception(code) {
    /**
     * Known codes for callers to compare against; the constructor accepts any string, so other
     * values can still appear.
     */
    companion object {
        const val SIGN_IN_REQUIRED = "sign_in_required"
        const val VPN_PERMISSION_DENIED = "vpn_permission_denied"
        const val CANCELLED = "cancelled"
        const val API_UNREACHABLE = "api_unreachable"
        const val UNAUTHORIZED = "unauthorized"
        const val FORBIDDEN = "forbidden"
        const val NODE_UNAVAILABLE = "node_unavailable"
        const val VLESS_UNAVAILABLE = "vless_unavailable"
        const val UNAVAILABLE = "unavailable"
        const val INVALID_RESPONSE = "invalid_response"
        const val TUNNEL_START_FAILED = "tunnel_start_failed"
    }
}
