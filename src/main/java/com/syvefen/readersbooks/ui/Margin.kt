/*
 * Draws a paragraph marker in the left indent and can add a drop letter. The letter is placed on
 * the paragraph's second line.
 */
package com.syvefen.readersbooks.ui

import android.graphics.Canvas
import android.graphics.Paint
import android.text.Layout
import android.text.TextPaint
import android.text.style.LeadingMarginSpan

/** Hanging paragraph marker drawn in the indent, not in the text, with an optional drop letter. */
internal class Margin(
  private val first: Int,
  private val rest: Int,
  private val left: Int,
  private val marker: String?,
  private val drop: String?,
  private val dropPaint: TextPaint?,
  private val gap: Int,
) : LeadingMarginSpan.LeadingMarginSpan2 {
  /**
   * With a drop letter, the first-line margin covers two lines so that the letter has room.
   */
  override fun getLeadingMarginLineCount() = if (drop != null) 2 else 1
  override fun getLeadingMargin(first: Boolean) = if (first) this.first else rest

  override fun drawLeadingMargin(
    canvas: Canvas, paint: Paint, x: Int, dir: Int,
    top: Int, baseline: Int, bottom: Int,
    text: CharSequence, start: Int, end: Int, first: Boolean, layout: Layout?,
  ) {
    if (!first) return
    marker?.let {
      // Right-aligns the marker so it ends gap pixels before x + left. For example, with x=0,
      // left=40, gap=8 and width 12, it starts at 20.
      canvas.drawText(it, (x + left - gap - paint.measureText(it)).toFloat(), baseline.toFloat(), paint)
    }
    if (drop != null && dropPaint != null && layout != null) {
      // Uses the baseline of the next line if that line is still inside this paragraph. Otherwise
      // it adds one line height to the current baseline.
      val l = layout.getLineForOffset(start) + 1
      val y = if (l < layout.lineCount && layout.getLineStart(l) < end)
        layout.getLineBaseline(l) else baseline + (bottom - top)
      // Match the letter to the start-of-line ink.
      dropPaint.color = paint.color
      // The letter sits at the indent edge, not in the margin.
      canvas.drawText(drop, (x + left).toFloat(), y.toFloat(), dropPaint)
    }
  }
}
