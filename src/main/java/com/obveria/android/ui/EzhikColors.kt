/*
 * Holds one full set of app colors as a value that a theme picks and hands down the Compose tree;
 * every field is a plain Color except dark, which records which palette the set belongs to.
 */
package com.obveria.android.ui

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

@Immutable
data class EzhikColors(
    val bg: Color,
    val surface: Color,
    val sunk: Color,
    val sunk2: Color,
    val text: Color,
    val text2: Color,
    val text3: Color,

    val berry: Color,
    val onBerry: Color,
    val berrySoft: Color,

    val sageDeep: Color,
    val sageSoft: Color,

    val peach: Color,
    val peachSoft: Color,

    val warning: Color,
    val danger: Color,
    val dangerSoft: Color,

    val laneVpn: Color,
    val laneDirect: Color,
    val laneOff: Color,

    val tintOn: Color,
    val tintConnecting: Color,
    val tintError: Color,

    val dark: Boolean,
)
