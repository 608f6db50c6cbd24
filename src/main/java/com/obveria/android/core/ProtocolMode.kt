/*
 * Maps protocol names to modes without regard to case, and null or unknown values fall back to
 * AUTO.
 */
package com.obveria.android.core

import java.util.Locale

enum class ProtocolMode(val wireValue: String) {
    AUTO("auto"),
    WIREGUARD("wireguard"),
    VLESS("vless");

    companion object {
        fun parse(raw: String?): ProtocolMode = when (raw?.lowercase(Locale.US)) {
            "wireguard" -> WIREGUARD
            "vless" -> VLESS
            else -> AUTO
        }
    }
}
