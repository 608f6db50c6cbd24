/*
 * Builds a light and a dark palette and picks one from the darkTheme flag, which defaults to the
 * system setting. The chosen palette is exposed in two ways: LocalEzhikColors carries the full
 * custom set, and a Material 3 color scheme is filled from part of the same values. EzhikTheme
 * provides both together, so Material components and code that reads the custom colors always use
 * the same palette.
 */
package com.obveria.android.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

private val LightEzhikColors = EzhikColors(
    bg = Color(0xFFFFF9F0),
    surface = Color(0xFFFFFFFF),
    sunk = Color(0xFFF6EFE5),
    sunk2 = Color(0xFFECE3D7),
    text = Color(0xFF34232B),
    text2 = Color(0xFF6F625F),
    text3 = Color(0xFF9A8D88),
    berry = Color(0xFF4B2735),
    onBerry = Color(0xFFFFFFFF),
    berrySoft = Color(0xFFF2E8EB),
    sageDeep = Color(0xFF587053),
    sageSoft = Color(0xFFE6EDDD),
    peach = Color(0xFFF4A57B),
    peachSoft = Color(0xFFFCEADF),
    warning = Color(0xFFA85F36),
    danger = Color(0xFFA84452),
    dangerSoft = Color(0xFFF7E3E3),
    laneVpn = Color(0xFF4B2735),
    laneDirect = Color(0xFF587053),
    laneOff = Color(0xFFCFC4B8),
    tintOn = Color(0xFFE6EDDB),
    tintConnecting = Color(0xFFFBE7D8),
    tintError = Color(0xFFF6E2E1),
    dark = false,
)

/**
 * In this set berry, peach and laneVpn share one value, so the primary accent and the VPN lane
 * look the same in dark mode.
 */
private val DarkEzhikColors = EzhikColors(
    bg = Color(0xFF1B1518),
    surface = Color(0xFF261D22),
    sunk = Color(0xFF211A1E),
    sunk2 = Color(0xFF33272D),
    text = Color(0xFFFFF4E3),
    text2 = Color(0xFFC9BEB7),
    text3 = Color(0xFF94878C),
    berry = Color(0xFFF4A57B),
    onBerry = Color(0xFF34232B),
    berrySoft = Color(0xFF3A2A2A),
    sageDeep = Color(0xFFA9BC91),
    sageSoft = Color(0xFF28302A),
    peach = Color(0xFFF4A57B),
    peachSoft = Color(0xFF3A2A24),
    warning = Color(0xFFF0B17C),
    danger = Color(0xFFEF8993),
    dangerSoft = Color(0xFF3A2328),
    laneVpn = Color(0xFFF4A57B),
    laneDirect = Color(0xFFA9BC91),
    laneOff = Color(0xFF4A3C43),
    tintOn = Color(0xFF26302A),
    tintConnecting = Color(0xFF3A2A24),
    tintError = Color(0xFF3A2429),
    dark = true,
)

/**
 * Because this local is static, switching palettes recomposes everything under the provider rather
 * than only the places that read it; code outside any EzhikTheme gets the light palette.
 */
val LocalEzhikColors = staticCompositionLocalOf { LightEzhikColors }

@Composable
fun EzhikTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    val colors = if (darkTheme) DarkEzhikColors else LightEzhikColors
    // Both branches pass the same eight slots, but the branch still matters: every Material slot
    // not named here keeps the default of the chosen builder, light or dark.
    val scheme = if (darkTheme) {
        darkColorScheme(
            primary = colors.berry,
            onPrimary = colors.onBerry,
            secondary = colors.sageDeep,
            background = colors.bg,
            onBackground = colors.text,
            surface = colors.surface,
            onSurface = colors.text,
            error = colors.danger,
        )
    } else {
        lightColorScheme(
            primary = colors.berry,
            onPrimary = colors.onBerry,
            secondary = colors.sageDeep,
            background = colors.bg,
            onBackground = colors.text,
            surface = colors.surface,
            onSurface = colors.text,
            error = colors.danger,
        )
    }
    // The custom colors are provided outside MaterialTheme, so content sees both the Material
    // scheme and the custom set, which it reads through LocalEzhikColors.current.
    CompositionLocalProvider(LocalEzhikColors provides colors) {
        MaterialTheme(
            colorScheme = scheme,
            content = content,
        )
    }
}
