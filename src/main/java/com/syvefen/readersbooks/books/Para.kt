/*
 * Holds a paragraph's text, kind, style runs and look, and cuts them together to a character range
 * when the paragraph is split.
 */
package com.syvefen.readersbooks.books

/**
 * A paragraph with its inline style runs kept as flat triplets
 * [start, stop, bits], plus its kind and look.
 * The bits carry style flags in the low 11 bits and a percent relative size
 * above SIZE_SHIFT.
 */
class Para(
    val text: String,
    val kind: ParaKind = ParaKind.NORMAL,
    val styles: IntArray? = null,
    val look: Look? = null
) {
    fun slice(from: Int, to: Int): Para {
        val look = look?.slice(from, to)
        // Without style runs, only the text and the look are cut.
        val styles = styles ?: return Para(text.substring(from, to), kind, null, look)
        val out = ArrayList<Int>()
        var k = 0
        // Each [start, stop) run is clipped to the slice and rebased. With from 4 and to 10, run
        // 2..6 becomes 0..2, and runs that fall wholly outside are dropped.
        while (k < styles.size) {
            val start = maxOf(styles[k], from)
            val end = minOf(styles[k + 1], to)
            if (end > start) {
                out.add(start - from)
                out.add(end - from)
                out.add(styles[k + 2])
            }
            k += 3
        }
        return Para(text.substring(from, to), kind, out.takeIf { it.isNotEmpty() }?.toIntArray(), look)
    }

    companion object {
        const val ITALIC = 1
        const val BOLD = 2
        const val SMALL_CAPS = 4
        const val SUPER = 8
        const val SUB = 16
        const val MONO = 128
        const val STRIKE = 64
        const val UNDERLINE = 32
        // Case transforms.
        const val UPPER = 256
        const val LOWER = 512
        // Capitalized first letter.
        const val CAPITALIZE = 1024
        // Relative size in percent, stored above this shift.
        const val SIZE_SHIFT = 16
        /**
         * This masks the eleven style flag bits; shifting the bits right by SIZE_SHIFT gives the
         * percent size.
         */
        const val FLAGS = 2047
    }
}
