/*
 * Turns an access status string into one fixed state.
 */
package com.obveria.android.core

import java.util.Locale

enum class AccessState {
    ACTIVE,
    EXPIRED,
    PAUSED,
    SUSPENDED,
    NONE;

    companion object {
        /**
         * Matching ignores case; null or unknown text, such as "trial", yields NONE.
         */
        fun parse(raw: String?): AccessState = when (raw?.lowercase(Locale.US)) {
            "active" -> ACTIVE
            "expired" -> EXPIRED
            "paused" -> PAUSED
            "suspended" -> SUSPENDED
            else -> NONE
        }
    }
}
