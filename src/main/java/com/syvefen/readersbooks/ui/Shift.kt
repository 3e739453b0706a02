/*
 * Span that moves text above or below the baseline.
 */
package com.syvefen.readersbooks.ui

import android.text.TextPaint
import android.text.style.CharacterStyle

/** Raises the run by half its text size, or lowers it by a quarter. */
internal class Shift(private val up: Boolean) : CharacterStyle() {
    override fun updateDrawState(tp: TextPaint) {
        // Adds to any shift already set. With 20px text, up gives -10 and down gives +5.
        tp.baselineShift += if (up) -(tp.textSize * 0.5f).toInt() else (tp.textSize * 0.25f).toInt()
    }
}
