/*
 * Models the book's laid-out content as vertically stacked pieces of text lines, grids, pictures
 * and rules, each placed at a pixel y. Lines maps between pixel x and character offsets on a
 * shared StaticLayout. Plain lines defer to the layout. Justified lines re-lay each line
 * unwrapped, cache it per line index, and spread the line's leftover width evenly over its inner
 * spaces. offsetAt inverts xOf by scanning, and chapter offsets pass through TextMap both ways.
 */
package com.syvefen.readersbooks.ui

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.StaticLayout
import android.text.style.LeadingMarginSpan
import android.text.style.ParagraphStyle
import java.util.HashMap

/**
 * One laid-out slice of the book.
 *
 * Everything the reader draws is one of these, stacked vertically at [y].
 */
sealed class Piece(val y: Int) {
    /** A run of wrapped text. The position math lives in [TextMap]. */
    class Lines(
        y: Int, val layout: StaticLayout,
        /** First and last line of [layout] this piece covers. */
        val first: Int, val last: Int, val map: TextMap,
        /** Shift right (a blockquote's leading margin). */
        val x: Int = 0,
        /** Clip width (< 0 unclipped). */
        val clip: Int = -1,
        /** Justified: re-lay each line alone. */
        val justified: Boolean = false,
    ) : Piece(y) {
        /** Top of the first line of this piece within [layout]. */
        val top: Int get() = layout.getLineTop(first)

        /** Each line re-laid ALONE, cached per line index. */
        private val alone = HashMap<Int, StaticLayout>()

        /**
         * The cache lives per Lines instance, so every line is re-laid at most once for as long as
         * this piece is kept.
         */
        private fun alone(l: Int): StaticLayout = alone.getOrPut(l) {
            val s = layout.getLineStart(l); val e = layout.getLineEnd(l)
            // The slice is copied into a new builder so that removing its spans leaves the shared
            // layout's text untouched.
            val t = SpannableStringBuilder(layout.text.subSequence(s, e))
            // Drop paragraph-level styles (leading margins); [margin]
            // adds the line's margin back separately.
            for (sp in t.getSpans(0, t.length, ParagraphStyle::class.java)) t.removeSpan(sp)
            // A width of 1 shl 20 (1,048,576 px) keeps the slice on one unwrapped line, so its x
            // values are natural, unstretched positions.
            StaticLayout.Builder.obtain(t, 0, t.length, layout.paint, 1 shl 20)
                .setIncludePad(false).build()
        }

        /** The leading margin of line [l] from the LeadingMarginSpans
         * at its start. */
        private fun margin(l: Int): Int {
            val sp = layout.text
            if (sp !is Spanned) return 0
            val ls = layout.getLineStart(l)
            var ps = ls
            // Walking back to the previous newline finds the paragraph start, so seq becomes this
            // line's index within its paragraph; the third line of a paragraph gets seq = 2.
            while (ps > 0 && sp[ps - 1] != '\n') ps--
            val seq = l - layout.getLineForOffset(ps)
            var m = 0
            // Spans are queried at the line start, and their margins add up. A plain span gives
            // its first-line margin only when seq is 0. A LeadingMarginSpan2 gives it while seq is
            // below its leadingMarginLineCount.
            for (o in sp.getSpans(ls, ls, LeadingMarginSpan::class.java))
                m += if (o is LeadingMarginSpan.LeadingMarginSpan2)
                    o.getLeadingMargin(seq < o.leadingMarginLineCount) else o.getLeadingMargin(seq < 1)
            return m
        }

        /** Pixel x of char [offset] on line [l], absolute. */
        fun xOf(l: Int, offset: Int): Float {
            if (!justified) return layout.getPrimaryHorizontal(offset)
            var s = layout.getLineStart(l); var e = layout.getLineEnd(l)
            // The offset is clamped into the line, so ao always indexes inside the alone layout.
            val t = layout.text; val o = offset.coerceIn(s, e)
            val a = alone(l); val ao = o - s
            // The lead for the char at ao, in the alone layout. Then
            // shift right by THIS line's margin (0 on a body line).
            val m = margin(l).toFloat()
            // The text's last line and a paragraph's last line are not stretched, so they keep
            // their natural spacing plus the margin.
            if (e >= t.length || t[e - 1] == '\n') return m + a.getPrimaryHorizontal(ao)
            // Trailing spaces are trimmed so they neither count as gaps nor add to the natural
            // width measured below.
            while (e > s && t[e - 1] == ' ') e--
            var gaps = 0; var before = 0
            // Each inner space strictly before o shifts the char right by one share of the free
            // width.
            for (i in s until e) if (t[i] == ' ') { gaps++; if (i < o) before++ }
            if (gaps == 0) return m + a.getPrimaryHorizontal(ao)
            // The free width of the line, spread evenly over its spaces.
            val ext = (layout.width - m - a.getPrimaryHorizontal(e - s)) / gaps
            // For width 400, margin 0, natural width 340 and 3 gaps, ext is 20, so a char after 2
            // spaces moves right by 40.
            return m + a.getPrimaryHorizontal(ao) + before * ext
        }

        /** The laid-out offset at pixel [x] on line [l], the inverse
         * of [xOf]. */
        fun offsetAt(l: Int, x: Float): Int {
            if (!justified) return layout.getOffsetForHorizontal(l, x)
            val lo = layout.getLineStart(l); var hi = layout.getLineEnd(l)
            // A trailing newline is excluded, so a tap never resolves past it.
            if (hi > lo && layout.text[hi - 1] == '\n') hi--
            // The last offset whose x is not past the tap.
            var o = lo
            // A tap left of the line start leaves o at lo. The scan costs one xOf call per char,
            // and each call rescans the line.
            if (lo <= hi && xOf(l, lo) <= x) {
                while (o < hi && xOf(l, o + 1) <= x) o++
            }
            // x is on [o, o + 1]: take the nearer edge.
            if (o < hi && x - xOf(l, o) > xOf(l, o + 1) - x) o++
            return o
        }

        // From the top of the first line to the bottom of the last.
        val height: Int get() = layout.getLineBottom(last) - top
        /**
         * The chapter offset of this piece's first char.
         */
        val startChar: Int get() = map.toChapter(layout.getLineStart(first))

        /** Laid-out offset -> chapter charOffset. */
        fun toChapter(laid: Int) = map.toChapter(laid)

        /** Chapter charOffset -> laid-out offset. */
        fun toLaid(place: Int) = map.toLaid(place)
    }

    /** A grid of cells with a fixed height. */
    class Grid(y: Int, val height: Int, val cells: IntArray, val place: Int) : Piece(y)

    /** An image in a box, shifted right by [x]. */
    class Picture(
        y: Int, val place: Int,
        val source: String, val width: Int, val height: Int, val x: Int,
    ) : Piece(y)

    /** A horizontal rule from [x1] to [x2]. */
    class Rule(y: Int, val x1: Int, val x2: Int, val place: Int) : Piece(y)
}
