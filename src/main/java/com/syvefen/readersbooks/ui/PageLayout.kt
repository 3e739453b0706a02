/*
 * Turns a chapter's text and image blocks into pages of positioned pieces for a column of fixed
 * width and height. paginate walks the blocks in order, tracking a vertical position y, a document
 * offset at, and a buffer of pieces that newPage flushes into a PageDef. Text paragraphs are
 * grouped into runs by sameRun and apart. buildRun turns each run into one styled
 * SpannableStringBuilder with a TextMap back to document offsets, buildLayout lays it out, and
 * placeLines splits it across pages. Table cells go through table instead, and fall back to plain
 * runs when it returns null. Both paths share the styling helpers setIn, runs, casesOf, cased and
 * smallCaps.
 */
package com.syvefen.readersbooks.ui

import android.graphics.Rect
import android.graphics.Typeface
import android.text.Layout
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.StaticLayout
import android.text.TextPaint
import android.text.style.AlignmentSpan
import android.text.style.ForegroundColorSpan
import android.text.style.LeadingMarginSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StrikethroughSpan
import android.text.style.StyleSpan
import android.text.style.TypefaceSpan
import android.text.style.UnderlineSpan

import com.syvefen.readersbooks.books.Block
import com.syvefen.readersbooks.books.Book
import com.syvefen.readersbooks.books.Look
import com.syvefen.readersbooks.books.Para
import com.syvefen.readersbooks.books.ParaKind

import java.util.Arrays
import java.util.Locale
import java.util.TreeMap

import kotlin.math.max
import kotlin.math.min

/** Case-changing style bits: small caps (4), upper (0x100), lower (0x200), capitalize (0x400). */
private const val CASES = 0x704

/** First-line indent of a run-on paragraph, in ems. */
private const val INDENT = 2f

/** Gap between a list marker and its text, in ems. */
private const val MARKER_GAP = 0.4f

/** Line spacing multiplier; fonts with tall metrics get less extra space. */
fun lineSpacing(paint: TextPaint): Float {
    // The font's own ascent and descent, measured relative to its text size, decide how much extra
    // leading to add.
    val fm = paint.fontMetrics
    // Worked example: a ratio of 1.5 gives 1.7 / 1.5 ≈ 1.13. A ratio of 1.2 is at most 1.3, so it
    // gets the fixed 1.45. The switch is not continuous: a ratio just above 1.3 gives about 1.31.
    val ratio = (fm.descent - fm.ascent) / paint.textSize
    return if (ratio > 1.3f) 1.7f / ratio else 1.45f
}

/**
 * Width is forced to at least 1 pixel, so a zero or negative column width still yields a layout.
 * Padding and hyphenation are off, and justification is inter-word only when asked.
 */
private fun buildLayout(
    text: CharSequence,
    paint: TextPaint,
    widthPx: Int,
    spacingMul: Float,
    justify: Boolean = false,
): StaticLayout =
    StaticLayout.Builder.obtain(text, 0, text.length, paint, widthPx.coerceAtLeast(1))
        .setAlignment(Layout.Alignment.ALIGN_NORMAL)
        .setLineSpacing(0f, spacingMul)
        .setIncludePad(false)
        .setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE)
        .setBreakStrategy(Layout.BREAK_STRATEGY_HIGH_QUALITY)
        .setJustificationMode(if (justify) Layout.JUSTIFICATION_MODE_INTER_WORD else Layout.JUSTIFICATION_MODE_NONE)
        .build()

/** The list marker a paragraph shows, or null when it has none. */
private fun markerText(look: Look): String? = when (look.marker) {
    // Markers 1 to 3 are fixed symbols of equal width, which markerGutter relies on when it
    // measures only one.
    1 -> "\u2022"
    2 -> "\u25e6"
    3 -> "\u25aa"
    // Markers 4 to 8 depend on the item number: decimal, lower or upper letters via alpha, and
    // lower or upper Roman numerals via roman, each followed by a period.
    4 -> "${look.number}."
    5 -> alpha(look.number) + "."
    6 -> alpha(look.number).uppercase(Locale.ROOT) + "."
    7 -> roman(look.number) + "."
    8 -> roman(look.number).uppercase(Locale.ROOT) + "."
    else -> null
}

/** Width reserved for the widest marker of the list, plus the gap after it. */
private fun markerGutter(look: Look, f: Frame): Int {
    // listMarker 0 means the paragraph belongs to no list, so no gutter is reserved.
    if (look.listMarker == 0) return 0
    // At most 401 numbers are measured, starting at listFrom. When listTo is below listFrom, the
    // max in the loop range still measures listFrom alone.
    val last = min(look.listTo, look.listFrom + 400)
    var widest = 0f
    for (n in look.listFrom..max(look.listFrom, last)) {
        // A throwaway Look carries just the marker kind and number. An unknown marker kind gives
        // no text, so the whole gutter becomes 0.
        val s = markerText(Look(marker = look.listMarker, number = n)) ?: return 0
        // Example: for upper Roman from 1 to 12, "VIII." is measured as the widest, and the gutter
        // is that width plus 0.4 em, rounded.
        widest = max(widest, f.paint.measureText(s))
        // Bullets all have the same width; only numbered markers vary.
        if (look.listMarker < 4) break
    }
    // The gap is the same MARKER_GAP that buildRun passes to Margin, so marker and text stay
    // aligned.
    return Math.round(widest + f.em * MARKER_GAP)
}

/** 1 -> a, 26 -> z, 27 -> aa. */
private fun alpha(n: Int): String {
    // Zero and negative numbers fall back to plain digits, since the letter scheme has no zero.
    if (n <= 0) return n.toString()
    val sb = StringBuilder()
    var k = n
    while (k > 0) {
        // Bijective base 26: decrementing before each digit makes 26 map to "z" rather than "ba".
        // Worked example: for 28, k=27 gives 'b' and k=1; then k=0 gives 'a', so the result is
        // "ab".
        k--
        sb.insert(0, 'a' + k % 26)
        k /= 26
    }
    return sb.toString()
}

/** Lower-case Roman numeral for 1..3999, plain digits otherwise. */
private fun roman(n: Int): String {
    // Standard Roman numerals cannot express 0 or 4000 and above, so those print as digits.
    if (n <= 0 || n >= 4000) return n.toString()
    // Subtractive pairs such as 900 and 4 are listed between the plain values. This lets a greedy
    // pass produce the shortest form. Example: 1994 → m, cm, xc, iv → "mcmxciv".
    val values = intArrayOf(1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1)
    val digits = arrayOf("m", "cm", "d", "cd", "c", "xc", "l", "xl", "x", "ix", "v", "iv", "i")
    val sb = StringBuilder()
    var k = n
    for (i in values.indices) {
        while (k >= values[i]) {
            sb.append(digits[i])
            k -= values[i]
        }
    }
    return sb.toString()
}

/** Applies style [flags] and an optional relative size in percent to [start] until [end]. */
private fun setIn(sb: SpannableStringBuilder, start: Int, end: Int, flags: Int, sizePercent: Int = 0) {
    // Empty or reversed ranges add nothing, because setSpan would reject a span whose end precedes
    // its start.
    if (end <= start) return
    // The low two bits select italic (1), bold (2) or both (3).
    when (flags and 3) {
        1 -> sb.setSpan(StyleSpan(Typeface.ITALIC), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        2 -> sb.setSpan(StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        3 -> sb.setSpan(StyleSpan(Typeface.BOLD_ITALIC), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    // Bit 0x20 underlines, 0x40 strikes through and 0x80 switches to the monospace family; these
    // can combine with each other.
    if ((flags and 0x20) != 0) sb.setSpan(UnderlineSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    if ((flags and 0x40) != 0) sb.setSpan(StrikethroughSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    if ((flags and 0x80) != 0) sb.setSpan(TypefaceSpan("monospace"), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    // Bits 8 and 0x10 each add a Shift span and shrink the text to 70%. Bit 8 wins when both are
    // set, and either one overrides sizePercent.
    if ((flags and 8) != 0) {
        sb.setSpan(Shift(true), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        sb.setSpan(RelativeSizeSpan(0.7f), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    } else if ((flags and 0x10) != 0) {
        sb.setSpan(Shift(false), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        sb.setSpan(RelativeSizeSpan(0.7f), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    } else if (sizePercent > 0) {
        sb.setSpan(RelativeSizeSpan(sizePercent / 100f), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
}

/** Case bits per character of [p], or null when nothing in it changes case. */
private fun casesOf(p: Para): IntArray? {
    // A paragraph without a Look never changes case, even if it has style runs.
    val look = p.look ?: return null
    // The paragraph-wide case bits come from the Look and apply to every character.
    val base = look.flags and CASES
    val styles = p.styles
    if (base == 0) {
        if (styles == null) return null
        // styles is a flat array of triples (start, end, flags). This scan bails out early when no
        // run carries a case bit.
        if ((styles.indices step 3).none { (styles[it + 2] and CASES) != 0 }) return null
    }
    // Each character starts with the paragraph's bits; the bits of every run covering it are then
    // OR-ed in.
    val out = IntArray(p.text.length) { base }
    if (styles != null) {
        for (s in styles.indices step 3) {
            for (c in styles[s] until styles[s + 1]) out[c] = out[c] or (styles[s + 2] and CASES)
        }
    }
    return out
}

/**
 * Rules are tried in order: upper beats lower, lower beats capitalize, and capitalize beats small
 * caps. Small caps upper-cases everything here, and smallCaps later shrinks the letters that were
 * lower-case.
 */
private fun cased(c: Char, mode: Int, prev: Char?): Char = when {
    mode == 0 -> c
    (mode and 0x100) != 0 -> c.uppercaseChar()
    (mode and 0x200) != 0 -> c.lowercaseChar()
    (mode and 0x400) != 0 && c.isLetter() && (prev == null || !prev.isLetterOrDigit()) -> c.uppercaseChar()
    (mode and 4) != 0 -> c.uppercaseChar()
    else -> c
}

/** Shrinks the originally lower-case letters of small-caps stretches; [at] maps text to run offsets. */
private fun smallCaps(
    sb: SpannableStringBuilder,
    p: Para,
    cases: IntArray?,
    from: Int,
    to: Int,
    at: (Int) -> Int,
) {
    // Null means casesOf found no case bits, so nothing needs shrinking.
    if (cases == null) return
    // Only small-caps characters without an upper or lower bit qualify, and only if lower-case in
    // the source text. Letters that were already capitals keep full size.
    fun shrinks(k: Int) = (cases[k] and 4) != 0 && (cases[k] and 0x300) == 0 && p.text[k].isLowerCase()
    var i = from
    while (i < to) {
        if (shrinks(i)) {
            var j = i
            // Consecutive qualifying characters are gathered into one stretch, so each stretch
            // gets a single 0.8 size span.
            while (j < to && shrinks(j)) j++
            sb.setSpan(RelativeSizeSpan(0.8f), at(i), at(j), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            i = j
            continue
        }
        i++
    }
}

/** Applies the inline style runs of [p] that overlap [from] until [to]. */
private fun runs(sb: SpannableStringBuilder, p: Para, from: Int, to: Int, at: (Int) -> Int) {
    // Paragraphs without inline runs are left untouched.
    val styles = p.styles ?: return
    for (s in styles.indices step 3) {
        // Each run is clipped to the requested range. This lets drop-cap letters or table cell
        // pieces exclude part of a paragraph.
        val start = max(styles[s], from)
        val end = min(styles[s + 1], to)
        if (end > start) {
            val style = styles[s + 2]
            // The low 11 bits are the style flags, and the top 16 bits are a size percent.
            // Example: 0x00780002 is bold at 120%.
            setIn(sb, at(start), at(end), style and 0x7ff, style ushr 16)
        }
    }
}

/** Offsets of the newlines in [p] that break lines; soft ones become spaces. */
private fun hardBreaks(p: Para): List<Int> {
    // soft holds the offsets of newlines that should read as spaces. Arrays.binarySearch requires
    // it to be sorted ascending.
    val soft = p.look?.soft
    return p.text.indices.filter { p.text[it] == '\n' && (soft == null || Arrays.binarySearch(soft, it) < 0) }
}

/**
 * Builds paragraphs [from] until [to] of [block] as one styled text joined
 * by newlines, with a map from its offsets back to document offsets
 * starting at [base]. Paragraphs listed in [noDrop] get no drop cap.
 */
private fun buildRun(
    block: Block.Text,
    from: Int,
    to: Int,
    base: Int,
    f: Frame,
    noDrop: Set<Int> = emptySet(),
): Built {
    // drops collects one triple per drop-cap paragraph: paragraph index, start in sb, end in sb.
    val sb = SpannableStringBuilder()
    val map = TextMap.Builder()
    val drops = ArrayList<IntArray>()
    // doc tracks the document offset of the current paragraph. Each paragraph occupies its text
    // length plus one separator.
    var doc = base
    for (i in from until to) {
        val p = block.paragraphs[i]
        val look = p.look
        if (i > from) {
            // The joining newline maps to the document offset just before this paragraph, which is
            // the previous paragraph's separator.
            map.run(sb.length, doc - 1, 1)
            sb.append("\n")
        }
        val start = sb.length
        val prevKind = if (i > 0) block.paragraphs[i - 1].kind else null
        val aligned = look != null && (look.align == 2 || look.align == 3)
        // Body text following body text gets a first-line indent unless styled otherwise.
        val indent = i > 0 && p.kind == ParaKind.NORMAL && prevKind == ParaKind.NORMAL && (look == null ||
            look.indent.isNaN() && !aligned && look.dropCap == 0 && look.marker == 0 && (look.flags and 0x80) == 0)
        val hard = hardBreaks(p)
        // pos maps each paragraph offset to its offset in sb, with one extra slot for the end.
        // Every character appends exactly one char, so pos[k] is start + k.
        val pos = IntArray(p.text.length + 1)
        // lineStarts records where each hard-broken line begins in sb. Every span that must start
        // a layout paragraph is set per line.
        val lineStarts = ArrayList<Int>()
        lineStarts.add(sb.length)
        val cases = casesOf(p)
        var h = 0
        for (k in 0 until p.text.length) {
            pos[k] = start + k
            var c = p.text[k]
            if (c == '\n') {
                // hard is ascending, so one cursor h walks it alongside k instead of searching.
                val isHard = h < hard.size && hard[h] == k
                if (isHard) h++
                sb.append(if (isHard) '\n' else ' ')
                if (isHard) lineStarts.add(sb.length)
            } else {
                // cased needs the original previous character, not the cased one, for its
                // capitalize rule.
                if (cases != null) c = cased(c, cases[k], if (k > 0) p.text[k - 1] else null)
                sb.append(c)
            }
        }
        pos[p.text.length] = p.text.length + start
        // Map each stretch of consecutive offsets back to the document.
        var runStart = 0
        for (k in 0..p.text.length) {
            // A new map run starts wherever consecutive offsets stop being consecutive in sb. The
            // final iteration at k == length flushes the last stretch.
            if (k == p.text.length || k > 0 && pos[k] != pos[k - 1] + 1) {
                map.run(pos[runStart], doc + runStart, k - runStart)
                runStart = k
            }
        }
        val end = sb.length
        doc += p.text.length + 1

        // Unstyled paragraphs get their look only from their kind and their inline runs.
        if (look == null) {
            val styles = p.styles
            if (styles != null) {
                for (s in styles.indices step 3) {
                    // Run bounds go through pos so they land on sb offsets. The size percent is
                    // not applied on this path.
                    setIn(sb, pos[styles[s]], pos[styles[s + 1]], styles[s + 2] and 0x7ff)
                }
            }
            if (indent) {
                // StaticLayout treats each '\n' as a new paragraph. So each hard-broken line gets
                // its own span, and with it its own first-line indent.
                lineStarts.forEachIndexed { n, ls ->
                    val le = if (n + 1 < lineStarts.size) lineStarts[n + 1] else end
                    sb.setSpan(LeadingMarginSpan.Standard(f.px(INDENT), 0), ls, le, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }
            when (p.kind) {
                ParaKind.HEADING -> {
                    sb.setSpan(RelativeSizeSpan(1.3f), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    sb.setSpan(StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                ParaKind.LEAD -> sb.setSpan(StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                ParaKind.SMALL -> {
                    sb.setSpan(RelativeSizeSpan(0.8f), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    sb.setSpan(ForegroundColorSpan(f.dimArgb), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                ParaKind.NORMAL -> {}
            }
        } else {
            // A Look size other than 1 scales the whole paragraph.
            if (look.size != 1f) sb.setSpan(RelativeSizeSpan(look.size), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            if (p.kind == ParaKind.SMALL) {
                sb.setSpan(ForegroundColorSpan(f.dimArgb), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            // A drop cap needs at least that many characters in the paragraph. Paragraphs named in
            // noDrop skip it.
            val hasDrop = look.dropCap in 1..p.text.length && i !in noDrop
            val dropLen = if (hasDrop) look.dropCap else 0
            // Paragraph flags start after the drop letters, so the enlarged cap is not also styled
            // as body text.
            setIn(sb, pos[dropLen], end, look.flags)
            runs(sb, p, dropLen, p.text.length) { pos[it] }
            smallCaps(sb, p, cases, dropLen, p.text.length) { pos[it] }
            val marker = markerText(look)
            val gutter = markerGutter(look, f)
            // Example with a 1000 px column: a left margin of 400 px is capped to 350. A list with
            // listLeft 100 px and gutter 60 px needs 160, so 350 wins. That is then capped at half
            // the column, 500.
            val left = max(
                f.px(look.left).coerceAtMost(f.widthPx * 35 / 100),
                if (gutter > 0) f.px(look.listLeft) + gutter else 0,
            ).coerceAtMost(f.widthPx / 2)
            // An explicit first-line indent is ignored whenever dropCap is positive, even if that
            // drop cap is later suppressed.
            val firstIndent = if (!look.indent.isNaN() && look.dropCap <= 0) f.px(look.indent) else 0
            var dropText: String? = null
            var dropPaint: TextPaint? = null
            var dropWidth = 0
            if (hasDrop) {
                // The drop cap is painted by the margin, two lines tall; its letters are hidden in the text.
                val text = sb.subSequence(pos[0], pos[look.dropCap]).toString()
                val paint = TextPaint(f.paint)
                paint.typeface = Typeface.create(f.paint.typeface, Typeface.BOLD)
                val bounds = Rect()
                f.paint.getTextBounds("H", 0, 1, bounds)
                // Cap height is estimated from "H", with 0.6 em as a floor for fonts whose bounds
                // come out small.
                val capHeight = bounds.height().toFloat().coerceAtLeast(f.em * 0.6f)
                // Scales the bold paint so its cap height is about one line step plus the body cap
                // height. Example: em 40, cap 28, lineStep 58 gives a size of 40 × 86 / 28 ≈ 123.
                paint.textSize = f.em * (f.lineStep + capHeight) / capHeight
                // The width measured here, plus 0.2 em, becomes extra first-line margin so body
                // text clears the cap.
                dropWidth = Math.round(paint.measureText(text) + f.em * 0.2f)
                sb.setSpan(Hidden, pos[0], pos[look.dropCap], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                drops.add(intArrayOf(i, start, end))
                dropText = text
                dropPaint = paint
            }
            lineStarts.forEachIndexed { n, ls ->
                val le = if (n + 1 < lineStarts.size) lineStarts[n + 1] else end
                // Every hard line gets the left margin plus the run-on indent. Only the
                // paragraph's opening line adds the explicit indent and the drop-cap width. All of
                // it is held to the range 0 to half the column.
                val first = (left + (if (indent) f.px(INDENT) else 0) + (if (n == 0) firstIndent + dropWidth else 0))
                    .coerceIn(0, f.widthPx / 2)
                // The marker and drop text are passed only for the opening line, so they are
                // painted once per paragraph.
                val margin = Margin(
                    first, left, left,
                    if (n == 0) marker else null,
                    if (n == 0) dropText else null,
                    dropPaint,
                    Math.round(f.em * MARKER_GAP),
                )
                sb.setSpan(margin, ls, le, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                // Alignment is set per hard line for the same reason as the margin: each line is
                // its own layout paragraph.
                when (look.align) {
                    // 2 = centre, 3 = right
                    2 -> sb.setSpan(
                        AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), ls, le, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
                    )
                    3 -> sb.setSpan(
                        AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE), ls, le, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
                    )
                }
            }
        }
    }
    // The returned map lets pieces on a page resolve their text offsets back to chapter offsets.
    return Built(sb, map.build(), drops)
}

/**
 * Adjacent paragraphs may be laid out as one run when both are unstyled,
 * or when they agree in justification, right margin and being table cells.
 */
private fun sameRun(a: Para, b: Para): Boolean {
    // Two unstyled paragraphs always join, and a styled paragraph never joins an unstyled one.
    val x = a.look; val y = b.look
    if (x == null || y == null) return x == null && y == null
    // align 4 = justified
    return !((x.align == 4) != (y.align == 4) ||
             x.right != y.right ||
             (x.cells == null) != (y.cells == null))
}

/** Whether [p] is set apart from what precedes it. */
private fun apart(p: Para): Boolean {
    // A paragraph is set apart by space above, a rule, a forced page break or level 1. Such a
    // paragraph always starts its own run or ends a table.
    val a = p.look ?: return false
    return a.above > 0f || a.rule || a.pageBreak || a.level == 1
}

/** Breaks a chapter's blocks into pages. */
internal fun paginate(ch: Book.Chapter, f: Frame): ChapterLayout {

    // pages, buf and y form the page state shared by the nested helpers. Each helper reads and
    // changes them directly.
    val pages = mutableListOf<PageDef>()
    var buf = ArrayList<Piece>()
    var y = 0
    var at = 0          // document offset of current block
    var open = false    // any body text placed yet in this chapter
    // The default gap is 0.8 em, used before each block's first paragraph and before images.
    val gap = f.px(0.8f)

    fun newPage() {
        // An empty buffer is not flushed, so repeated calls never add blank pages.
        if (buf.isNotEmpty()) {
            pages.add(PageDef(buf))
            buf = ArrayList()
        }
        y = 0
    }

    // Space is dropped at the top of a page, so pages never open with a gap.
    fun space(px: Int) { if (y > 0) y += px }

    /** Short rule, a quarter of the column wide, centred. */
    fun rule(start: Int) {
        // The rule takes 0.9 em of height and is drawn at its middle. It moves to a new page when
        // it would overflow.
        val rh = f.px(0.9f)
        if (y + rh > f.pageHeight) newPage()
        val rw = f.widthPx / 4
        buf.add(Piece.Rule(y + rh / 2, (f.widthPx - rw) / 2, (f.widthPx + rw) / 2, start))
        y += rh
    }

    fun placeLines(
        layout: StaticLayout,
        map: TextMap,
        bonus: Int,
        drops: Set<Int>,
        justify: Boolean,
    ) {
        // Only when a bonus is asked: if the text plus the bonus overflows what is left, but would
        // fit a fresh page, the text starts on a new page.
        if (bonus > 0 && y > 0 && y + layout.height + bonus > f.pageHeight &&
            layout.height + bonus <= f.pageHeight
        ) newPage()

        var line = 0
        while (line < layout.lineCount) {
            val top = layout.getLineTop(line)
            var end = line
            // Takes as many lines as fit between top and the remaining page height.
            while (end < layout.lineCount &&
                layout.getLineBottom(end) - top <= f.pageHeight - y
            ) end++
            // A paragraph opening with a drop cap is not left on the last
            // line of a page; it moves to the next one.
            if (end < layout.lineCount && end - 1 > line && (end - 1) in drops) end--
            if (end == line) {
                // Nothing fits: a partly filled page is closed and the same line retried. On an
                // empty page, one line is placed anyway so the loop always advances.
                if (y > 0) { newPage(); continue }
                end = line + 1
            }
            buf.add(Piece.Lines(y, layout, line, end - 1, map, justified = justify))
            // y grows by the pixel height of the placed lines, measured from the first line's top.
            y += layout.getLineBottom(end - 1) - top
            // Leftover lines mean this page is full, so the next slice starts a new page.
            if (end < layout.lineCount) newPage()
            line = end
        }
    }

    // at advances by each block's length, or by 1 for an image, including skipped ones. This keeps
    // offsets aligned with the document.
    blocks@ for (b in ch.blocks) {
        when (b) {
            is Block.Text -> {
                // Adjacent paragraphs with the same block style are laid out
                // together as one run.
                val paras = b.paragraphs
                // offStarts[i] = offset of paras[i] within the block
                val offStarts = IntArray(paras.size + 1)
                // The +1 counts the separator after each paragraph, matching the doc offsets in
                // buildRun.
                for (k in paras.indices) offStarts[k + 1] = offStarts[k] + paras[k].text.length + 1
                var first = true
                var k = 0
                while (k < paras.size) {
                    val p = paras[k]
                    val look = p.look
                    // The block's first paragraph gets at least the default gap. Later ones get
                    // only their own space above.
                    val above = max(if (first) gap else 0, f.px(look?.above ?: 0f))

                    // A forced page break always starts a page. Level 1 does so only outside
                    // magazine mode and after body text. Neither applies when the page is still
                    // empty.
                    if ((look?.pageBreak == true || look?.level == 1 && !f.magazine && open) && y > 0) newPage()

                    space(above)

                    // The rule's document offset is the paragraph's start in the chapter.
                    if (look?.rule == true) rule(offStarts[k] + at)

                    // Table: consecutive cell paragraphs of the same table are
                    // laid out together; the table ends at a paragraph outside
                    // it or set apart. If it cannot be laid out as a grid, it
                    // falls through to plain text.
                    if (look?.cells != null) {
                        var end = k + 1
                        while (end < paras.size) {
                            if (paras[end].look?.cells == null) break
                            // A cell paragraph from another table, or one set apart, ends the
                            // table here.
                            if (paras[end].look!!.table != look.table || apart(paras[end])) break
                            end++
                        }
                        // A null result means no usable grid, so control falls through to the
                        // plain run path below.
                        val rows = table(b, k, end, at + offStarts[k], offStarts, at, f)
                        if (rows != null) {
                            for (r in rows) {
                                // Rows are never split. A row that does not fit goes to a new page
                                // unless the page is empty, and table already rejected rows taller
                                // than a page.
                                if (y + r.height > f.pageHeight && y > 0) newPage()
                                // The grid piece and each cell's lines share the row's top y. Each
                                // cell is offset by its own dy.
                                buf.add(Piece.Grid(y, r.height, r.edges, r.place))
                                for (c in r.cells) {
                                    buf.add(
                                        Piece.Lines(
                                            y + c.dy, c.layout, 0, c.layout.lineCount - 1,
                                            c.map, c.x, c.width,
                                        )
                                    )
                                }
                                y += r.height
                            }
                            k = end
                            first = false
                            continue
                        }
                    }

                    // A run: the following paragraphs that share justification,
                    // right margin and table membership and are not set apart.
                    var end = k + 1
                    // The run stops at the first paragraph that differs in run style, is set
                    // apart, or changes table membership.
                    while (end < paras.size &&
                        sameRun(p, paras[end]) && !apart(paras[end]) &&
                        (paras[end].look?.cells == null) == (look?.cells == null)
                    ) end++

                    val text = buildRun(b, k, end, at + offStarts[k], f)
                    // Right margin, at most a quarter of the column.
                    val rgt = f.px(look?.right ?: 0f).coerceAtMost(f.widthPx / 4)
                    // The run is laid out once to learn which drop-cap paragraphs fit on a single
                    // line.
                    var tl = buildLayout(text.text, f.paint, f.widthPx - rgt, f.spacing,
                        justify = look?.align == 4)
                    // A drop cap needs its paragraph to run past one line;
                    // paragraphs that fit on a single line are rebuilt without one.
                    val noDrop = text.drops.filter {
                        // A paragraph whose first and last characters fall on the same line fits
                        // on one line. maxOf guards against an empty paragraph, where end minus
                        // one would precede start.
                        tl.getLineForOffset(it[1]) == tl.getLineForOffset(maxOf(it[1], it[2] - 1))
                    }.map { it[0] }.toSet()
                    var run = text
                    if (noDrop.isNotEmpty()) {
                        // Those paragraph indices are passed as noDrop, so the rebuilt run and
                        // layout show them without a drop cap.
                        run = buildRun(b, k, end, at + offStarts[k], f, noDrop)
                        tl = buildLayout(run.text, f.paint, f.widthPx - rgt, f.spacing,
                            justify = look?.align == 4)
                    }
                    // A heading on its own needs two more lines of room, or
                    // it moves to the next page.
                    val bonus = if (end == k + 1 && (look?.level ?: 0) > 0) f.lineStep * 2 else 0
                    // Drops are turned into the layout line numbers where those paragraphs begin,
                    // which placeLines keeps off a page's last line.
                    placeLines(tl, run.map, bonus,
                        run.drops.map { tl.getLineForOffset(it[1]) }.toSet(),
                        look?.align == 4)

                    // Only unleveled NORMAL text counts as body text for the level 1 page-break
                    // rule.
                    if (paras.subList(k, end).any { it.kind == ParaKind.NORMAL && (it.look?.level ?: 0) == 0 }) {
                        open = true
                    }
                    k = end
                    first = false
                }
                at += b.length
            }
            is Block.Image -> {
                val size = f.images.size(b.source)
                val im = b.look
                // Unknown sizes, and images under 16 px on either side, take no space but still
                // use one document offset.
                if (size == null || size.width < 16 || size.height < 16) {
                    at += 1
                    continue@blocks
                }

                // A pixel width from the Look overrides the image's natural width.
                val w = if (im != null && im.pixels > 0) im.pixels else size.width

                // CSS width where the book gave one; otherwise the natural
                // size, widened to the full column when it comes near it or
                // the image has no style at all.
                var wf = w * f.density
                // Example: a column of 1000 px and a 400 px image at density 2 gives 800. That is
                // at least 750, so the image is widened to 1000. A CSS width of 0.5 gives 500
                // instead.
                if (im != null && !im.width.isNaN()) {
                    wf = f.widthPx * im.width
                } else if (im == null || wf >= f.widthPx * 0.75f) {
                    wf = f.widthPx.toFloat()
                }
                // Width is clamped to 1 through the column width. Height follows the aspect ratio,
                // computed in Long to avoid overflow.
                var px = wf.toInt().coerceIn(1, f.widthPx)
                var ih = (px.toLong() * size.height / size.width).toInt()
                // Too tall for a page: fit the page height, keeping the aspect.
                if (ih > f.pageHeight) {
                    ih = f.pageHeight
                    // The width is recomputed from the page height, so the aspect ratio holds and
                    // the width shrinks.
                    px = (f.pageHeight.toLong() * size.width / size.height).toInt()
                }

                if (im?.pageBreak == true && y > 0) newPage()
                space(maxOf(gap, f.px(im?.above ?: 0f)))
                if (im?.rule == true) rule(at)
                // Images are never split. An image taller than what remains starts a new page,
                // which is skipped if the page is empty.
                if (y + ih > f.pageHeight) newPage()
                // Alignment 1 is left and 3 is right; anything else, including no Look, is
                // centred.
                val x = when (im?.align) {
                    1 -> 0                   // left
                    3 -> f.widthPx - px      // right
                    else -> (f.widthPx - px) / 2
                }
                buf.add(Piece.Picture(y, at, b.source, px, ih, x))
                y += ih
                at += 1
            }
        }
    }
    // Flushes the last partial page.
    newPage()
    // A chapter with nothing placeable still yields one empty page.
    if (pages.isEmpty()) pages.add(PageDef(listOf()))
    return ChapterLayout(pages)
}

/**
 * Lays out paragraphs [from] until [to] of [block] as table rows, or
 * returns null when they do not form a usable grid (no cells, more than
 * twelve columns, or a row taller than a page).
 */
private fun table(
    block: Block.Text,
    from: Int,
    to: Int,
    at: Int,
    placeOf: IntArray,
    base: Int,
    f: Frame,
): List<Row>? {
    // row -> column -> cell; each cell entry is six ints: start, end, row, column, span, header.
    val grid = TreeMap<Int, TreeMap<Int, Cell>>()
    // Every paragraph in the range is a cell paragraph, since paginate checked look.cells before
    // calling.
    for (i in from until to) {
        val cells = block.paragraphs[i].look!!.cells!!
        for (c in cells.indices step 6) {
            // TreeMap keys keep rows and columns in ascending order. A cell is created on the
            // first piece naming its row and column, and later pieces just add text.
            val cell = grid.getOrPut(cells[c + 2]) { TreeMap() }
                .getOrPut(cells[c + 3]) { Cell(cells[c + 3], cells[c + 4], cells[c + 5] == 1) }
            // Each piece is a paragraph index with the start and end of the cell's text inside it.
            cell.pieces.add(intArrayOf(i, cells[c], cells[c + 1]))
        }
    }
    if (grid.isEmpty()) return null
    // The column count is the furthest right edge of any cell, col + span. A trailing spanning
    // cell can therefore add columns.
    val cols = grid.values.maxOf { row -> row.values.maxOf { it.col + it.span } }
    if (cols < 1 || cols > 12) return null

    // Padding is 0.3 em on every side, never less than 2 px.
    val pad = f.px(0.3f).coerceAtLeast(2)
    val paint = TextPaint(f.paint)

    /** A cell's text with its widest line ([wants]) and widest word ([needs]). */
    class Text(
        val cell: Cell,
        val text: CharSequence,
        val map: TextMap,
        val wants: Float,
        val needs: Float,
    )

    val texts = grid.mapValues { (_, row) ->
        row.values.map { cell ->
            val sb = SpannableStringBuilder()
            val map = TextMap.Builder()
            // Several pieces of one cell are joined with newlines, like paragraphs in buildRun.
            cell.pieces.forEachIndexed { n, piece ->
                val p = block.paragraphs[piece[0]]
                if (n > 0) sb.append('\n')
                val start = sb.length
                // toOut maps a paragraph offset to the cell text offset, for runs and smallCaps.
                val toOut: (Int) -> Int = { start + it - piece[1] }
                val hard = hardBreaks(p).toSet()
                val cases = casesOf(p)
                for (k in piece[1] until piece[2]) {
                    val c = if (p.text[k] == '\n') {
                        if (k in hard) '\n' else ' '
                    } else if (cases != null) {
                        cased(p.text[k], cases[k], if (k > 0) p.text[k - 1] else null)
                    } else {
                        p.text[k]
                    }
                    sb.append(c)
                }
                // Maps the piece back to chapter offsets: base, plus the paragraph's offset in the
                // block, plus the piece start.
                map.run(start, base + placeOf[piece[0]] + piece[1], piece[2] - piece[1])
                val look = p.look!!
                if (look.size != 1f) {
                    sb.setSpan(RelativeSizeSpan(look.size), start, sb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                // Header cells are bold.
                setIn(sb, start, sb.length, look.flags or (if (cell.header) 2 else 0))
                runs(sb, p, piece[1], piece[2], toOut)
                smallCaps(sb, p, cases, piece[1], piece[2], toOut)
                when (look.align) {
                    2 -> sb.setSpan(
                        AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), start, sb.length,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
                    )
                    3 -> sb.setSpan(
                        AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE), start, sb.length,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
                    )
                }
            }
            var wants = 0f
            var lineStart = 0
            for (k in 0..sb.length) {
                if (k == sb.length || sb[k] == '\n') {
                    // wants is the widest hard line set without wrapping.
                    wants = max(wants, Layout.getDesiredWidth(sb, lineStart, k, paint))
                    lineStart = k + 1
                }
            }
            var needs = 0f
            var wordStart = 0
            for (k in 0..sb.length) {
                if (k == sb.length || sb[k] == ' ' || sb[k] == '\n') {
                    // needs is the widest single word, split at spaces and newlines, which a
                    // column must hold to avoid breaking words.
                    if (k > wordStart) needs = max(needs, Layout.getDesiredWidth(sb, wordStart, k, paint))
                    wordStart = k + 1
                }
            }
            // Both widths include padding on both sides plus 2 px for the grid lines.
            Text(cell, sb, map.build(), wants + pad * 2 + 2, needs + pad * 2 + 2)
        }
    }

    // Column widths in proportion to what single-column cells want.
    val wants = FloatArray(cols) { 1f }
    val needs = FloatArray(cols)
    for (row in texts.values) {
        for (t in row) {
            // Spanning cells do not count, so they never inflate one column.
            if (t.cell.span == 1) {
                wants[t.cell.col] = max(wants[t.cell.col], t.wants)
                needs[t.cell.col] = max(needs[t.cell.col], t.needs)
            }
        }
    }
    val total = wants.sum()
    // Example: wants [100, 300] in an 800 px column give widths [200, 600].
    val widths = FloatArray(cols) { f.widthPx * wants[it] / total }
    // Columns too narrow for their widest word take room from columns with some to spare.
    val short = (0 until cols).filter { widths[it] < needs[it] }
    if (short.isNotEmpty()) {
        // Continuing the example: needs [250, 50] make column 0 short by 50. Column 1 has 550 to
        // spare.
        val lack = short.sumOf { (needs[it] - widths[it]).toDouble() }.toFloat()
        val spare = (0 until cols).filter { it !in short }
            .sumOf { (widths[it] - needs[it]).coerceAtLeast(0f).toDouble() }.toFloat()
        if (spare > 0f) {
            // take is at most 1. Short columns get all they lack only if there is enough spare
            // room; otherwise each gets the same fraction of what it lacks.
            val take = min(1f, spare / lack)
            for (c in 0 until cols) {
                if (c in short) {
                    widths[c] = widths[c] + (needs[c] - widths[c]) * take
                } else {
                    // Donors give up in proportion to their own spare room. In the example, column
                    // 1 loses 550 × 50 / 550 = 50 and ends at 550, while column 0 ends at 250.
                    widths[c] = widths[c] - (widths[c] - needs[c]).coerceAtLeast(0f) * (lack * take / spare)
                }
            }
        }
    }
    val bounds = IntArray(cols + 1)
    for (c in 0 until cols) bounds[c + 1] = bounds[c] + widths[c].toInt()
    // The last edge is pinned to one pixel inside the column, taking up the truncation losses of
    // the toInt steps.
    bounds[cols] = f.widthPx - 1

    val out = ArrayList<Row>()
    for ((_, row) in texts) {
        val laid = ArrayList<LaidCell>()
        val edges = ArrayList<Int>()
        var height = 0
        for (t in row) {
            val x0 = bounds[t.cell.col]
            // A span reaching past the last column is clipped to the final edge.
            val x1 = bounds[min(cols, t.cell.col + t.cell.span)]
            val inner = x1 - x0 - pad * 2
            // Inner width is never below 8 px, even when padding eats a narrow column.
            val layout = buildLayout(t.text, paint, inner.coerceAtLeast(8), f.spacing)
            laid.add(LaidCell(x0 + pad, inner, pad, layout, t.map))
            edges.add(x0)
            // edges holds a pair per cell: left x and width.
            edges.add(x1 - x0)
            height = max(height, layout.height + pad * 2)
        }
        // A row taller than a page cannot be paginated, so the whole table falls back to plain
        // text.
        if (height > f.pageHeight) return null
        // Every row carries at, the document offset where the table starts.
        out.add(Row(height, edges.toIntArray(), laid, at))
    }
    return out
}
