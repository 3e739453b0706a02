/*
 * Holds the reader's colour palette. Optional colours default to fg or bg, so a palette works with
 * just those two, and the faded dim and rule colours come from fg's alpha.
 */
package com.syvefen.readersbooks.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance

/** A reader palette. */
data class ReaderColors(
    val bg: Color,
    val fg: Color,
    val accent: Color = fg,
    val onAccent: Color = bg,
    val tile: Color = bg,
    val selectedTile: Color = bg,
    val press: Color = bg,
    val tiles: Boolean = false,
) {
    val dim get() = fg.copy(alpha = 0.55f)
    val rule get() = fg.copy(alpha = 0.25f)

    /** True when [bg] is dark (dark theme). */
    val isDark get() = bg.luminance() < 0.5f
}
