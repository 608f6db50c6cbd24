/*
 * Routing modes carry their wire strings, and parse yields SMART only for exactly "smart", so null
 * or any other text gives ALL.
 */
package com.obveria.android.core

enum class RoutingMode(val wireValue: String) {
    ALL("all"),
    SMART("smart");

    companion object {
        fun parse(raw: String?): RoutingMode = if (raw == "smart") SMART else ALL
    }
}
