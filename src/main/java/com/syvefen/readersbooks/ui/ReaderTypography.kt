/*
 * Holds the reader's typography, deriving the other text sizes and the alignment from the user's
 * size and the align-left flag.
 */
package com.syvefen.readersbooks.ui

import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit

/** The user's typography. [small], [title] and [big] are fixed ratios
 * of [tile]. */
data class ReaderTypography(
    val family: FontFamily,
    val weight: FontWeight,
    val tile: TextUnit,
    val alignLeft: Boolean,
) {
    /**
     * With tile at 20 sp, small is 12.4 sp, title 16 sp and big 44 sp.
     */
    val small get() = tile * 0.62f
    val title get() = tile * 0.8f
    val big get() = tile * 2.2f
    /**
     * Turning align-left off centres the text rather than justifying it.
     */
    val textAlign get() = if (alignLeft) TextAlign.Start else TextAlign.Center
}
