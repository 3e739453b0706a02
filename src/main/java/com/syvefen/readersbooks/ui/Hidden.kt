/*
 * Span that hides the letters of a drop cap: Margin paints them enlarged in the indent instead.
 */
package com.syvefen.readersbooks.ui

import android.graphics.Canvas
import android.graphics.Paint
import android.text.style.ReplacementSpan

/** Takes no width and draws nothing; the text keeps its characters, so offsets stay the same. */
internal object Hidden : ReplacementSpan() {
    override fun getSize(paint: Paint, text: CharSequence?, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int = 0

    override fun draw(
        canvas: Canvas, text: CharSequence?, start: Int, end: Int,
        x: Float, top: Int, y: Int, bottom: Int, paint: Paint,
    ) {}
}
