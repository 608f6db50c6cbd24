/*
 * Keeps composable lambdas for recurring text in one object, so each lambda is created once and
 * callers share the same instance. Each label passes an English and a Russian string to Copy.t.
 */
package com.obveria.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal object EzhikAppSingletons {
    val linkPlaceholder: @Composable () -> Unit = {
        Text(Copy.t("Site or link (e.g. onliner.by)", "Сайт или ссылка (например, onliner.by)"))
    }
    /**
     * The RowScope receiver lets this be passed as a Material3 button's content slot. Its 13 sp
     * size is smaller than greatButtonLabel's 16 sp.
     */
    val applyButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            Copy.t("Apply", "Применить"),
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
    val greatButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            Copy.t("Great", "Отлично"),
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
    /**
     * "EZHIK-…" title in a monospace font.
     */
    val brandTitle: @Composable () -> Unit = {
        Text("EZHIK-…", fontFamily = FontFamily.Monospace)
    }
}
