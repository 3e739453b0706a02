/*
 * Holds a paragraph's layout settings and cuts them to a character range through slice, which
 * Para.slice calls so that the look follows the text when a paragraph is split. Offsets in soft
 * and cells are relative to the paragraph text, so they are rebased on every cut.
 */
package com.syvefen.readersbooks.books

/**
 * Physical look of a paragraph: alignment, indentation and spacing.
 */
class Look(
    val align: Int = AUTO,
    val indent: Float = Float.NaN,
    val left: Float = 0f,
    val right: Float = 0f,
    val above: Float = 0f,
    val pageBreak: Boolean = false,
    val rule: Boolean = false,
    val size: Float = 1f,
    val flags: Int = 0,
    val level: Int = 0,
    val marker: Int = 0,
    val number: Int = 0,
    val dropCap: Int = 0,
    val soft: IntArray? = null,
    val cells: IntArray? = null,
    val table: Int = 0,
    val width: Float = Float.NaN,
    val pixels: Int = 0,
    val listMarker: Int = 0,
    val listFrom: Int = 0,
    val listTo: Int = 0,
    val listLeft: Float = 0f
) {
    /**
     * Only the piece starting at offset 0 keeps indent, top spacing, page break, rule, marker and
     * drop cap; later pieces get 0 for these, so they read as continuations.
     */
    fun slice(from: Int, to: Int): Look {
        val first = from == 0
        // Soft offsets inside [from, to) are rebased by from; if none remain, the result is null.
        val clippedSoft = soft?.filter { it in from until to }?.map { it - from }
            ?.takeIf { it.isNotEmpty() }?.toIntArray()
        val clipped = cells?.let { all ->
            val out = ArrayList<Int>()
            var i = 0
            // cells holds groups of six ints: a [start, end) range and four values copied
            // unchanged. Each range is clipped to the slice, so with from 10 and to 20 the range
            // 5..15 becomes 0..5.
            while (i < all.size) {
                val start = maxOf(all[i], from)
                val end = minOf(all[i + 1], to)
                if (end > start) {
                    out.add(start - from)
                    out.add(end - from)
                    for (j in 2..5) out.add(all[i + j])
                }
                i += 6
            }
            out.takeIf { it.isNotEmpty() }?.toIntArray()
        }
        return Look(
            align, if (first) indent else 0f, left, right, if (first) above else 0f,
            pageBreak && first, rule && first, size, flags, level,
            if (first) marker else 0, number,
            if (first) dropCap else 0, clippedSoft, clipped, table, width, pixels,
            listMarker, listFrom, listTo, listLeft
        )
    }

    companion object {
        const val AUTO = 0
        const val LEFT = 1
        const val CENTER = 2
        const val RIGHT = 3
        const val JUSTIFY = 4
        const val DISC = 1
        const val CIRCLE = 2
        const val SQUARE = 3
        const val DECIMAL = 4
        const val LOWER_ALPHA = 5
        const val UPPER_ALPHA = 6
        const val LOWER_ROMAN = 7
        const val UPPER_ROMAN = 8
    }
}
