/*
 * Bundles what paragraph layout needs, deriving em, spacing and line height from the paint once.
 */
package com.syvefen.readersbooks.ui

import android.text.TextPaint
import com.syvefen.readersbooks.books.ImageStore

/**
 * Layout context for a paragraph: the paint, the available width and
 * page height, the screen density and the images it may draw.
 */
internal class Frame(
    val paint: TextPaint,
    /** Pre-dimmed ink colour. */
    val dimArgb: Int,
    val widthPx: Int,
    val pageHeight: Int,
    val density: Float,
    val images: ImageStore,
    /** Magazine layout. */
    val magazine: Boolean,
) {
    /** 1 em at the paint's text size. */
    val em = paint.textSize
    /** Line spacing as a multiplier of the font metrics' line height. */
    val spacing = lineSpacing(paint)
    /**
     * Ascent is negative, so descent minus ascent is the full glyph span. For example, ascent −30,
     * descent 8 and spacing 1.2 give 38 × 1.2 = 45.6, which rounds to 46.
     */
    val lineStep = Math.round((paint.fontMetrics.descent - paint.fontMetrics.ascent) * spacing)
    /**
     * With em 40, px(0.5f) gives 20.
     */
    fun px(ems: Float) = Math.round(ems * em)
}
