/*
 * The reader's page turns and hit tests, shared by the page body (ReaderPage) and its gesture
 * handler. Positions come in the coordinates of the pointer area (the reader's outer column) and
 * are moved into the page canvas with the two root positions. Hit tests follow what is drawn:
 * Lines pieces are shifted by x and clipped to clip (table cells), justified lines are hit through
 * Piece.Lines.offsetAt and xOf, and pictures sit at their own x.
 */
package com.syvefen.readersbooks.ui

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.text.TextPaint
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import com.syvefen.readersbooks.App
import com.syvefen.readersbooks.books.Book
import com.syvefen.readersbooks.books.Entry
import com.syvefen.readersbooks.books.Highlight
import kotlin.math.max
import kotlin.math.min

/**
 * Turns forward. A tap counts as a turn even on the last page of the last chapter, where nothing
 * moves. Setting wantedState keeps the same page after a re-layout.
 */
internal fun next(
    layout: ChapterLayout, book: Book, turnsState: MutableState<Int>, lastTurnState: MutableState<Long>,
    pageState: MutableState<Int>, wantedState: MutableState<Int>, chapterState: MutableState<Int>,
) {
    turnsState.value += 1
    lastTurnState.value = System.currentTimeMillis()
    if (pageState.value + 1 < layout.pageCount) {
        pageState.value += 1
        wantedState.value = layout.pageStartChar(pageState.value)
    } else if (chapterState.value + 1 < book.chapters.size) {
        // Offset 0 makes the page lookup open the next chapter on its first page.
        goTo(chapterState, wantedState, chapterState.value + 1, 0)
    }
}

/** Turns back; from a chapter's first page to the last page of the chapter before. */
internal fun prev(
    layout: ChapterLayout, turnsState: MutableState<Int>, lastTurnState: MutableState<Long>,
    pageState: MutableState<Int>, wantedState: MutableState<Int>, chapterState: MutableState<Int>,
) {
    turnsState.value += 1
    lastTurnState.value = System.currentTimeMillis()
    if (pageState.value > 0) {
        pageState.value -= 1
        wantedState.value = layout.pageStartChar(pageState.value)
    } else if (chapterState.value > 0) {
        // Int.MAX_VALUE lands on the last page of the previous chapter.
        goTo(chapterState, wantedState, chapterState.value - 1, Int.MAX_VALUE)
    }
}

/** Changing the chapter re-keys the layout; the page is then chosen from wantedState. */
internal fun goTo(chapterState: MutableState<Int>, wantedState: MutableState<Int>, chapter: Int, wanted: Int) {
    chapterState.value = chapter
    wantedState.value = wanted
}

/** [position] moved from the pointer area into the page canvas. */
private fun inCanvas(canvasPos: Offset, outerPos: Offset, position: Offset) =
    Offset(position.x - (canvasPos.x - outerPos.x), position.y - (canvasPos.y - outerPos.y))

/** The Lines piece under canvas point [p], honouring its shift and clip. */
private fun linesAt(def: PageDef, p: Offset): Piece.Lines? = def.pieces.firstOrNull { piece ->
    piece is Piece.Lines && p.y >= piece.y && p.y < piece.y + piece.height &&
        (piece.clip < 0 || p.x >= piece.x && p.x < piece.x + piece.clip)
} as Piece.Lines?

/** Character offset in the chapter under a pointer position, or null outside the text. */
internal fun placeAt(def: PageDef, canvasPos: Offset, outerPos: Offset, position: Offset): Int? {
    val p = inCanvas(canvasPos, outerPos, position)
    val piece = linesAt(def, p) ?: return null
    // Adds piece.top back because the layout is drawn shifted, then keeps the line inside the
    // range this piece actually shows.
    val line = piece.layout.getLineForVertical((p.y - piece.y).toInt() + piece.top).coerceIn(piece.first, piece.last)
    return piece.toChapter(piece.offsetAt(line, (p.x - piece.x).coerceAtLeast(0f)))
}

/** The highlight of [chapter] under a pointer position. The end is exclusive. */
internal fun highlightAt(
    def: PageDef, canvasPos: Offset, outerPos: Offset, highlights: List<Highlight>, chapter: Int, position: Offset,
): Highlight? {
    val place = placeAt(def, canvasPos, outerPos, position) ?: return null
    return highlights.firstOrNull { it.chapter == chapter && place >= it.start && place < it.end }
}

/** The horizontal extent, in canvas pixels, of chapter range [from]..[to] on [line] of [piece]. */
private fun span(piece: Piece.Lines, line: Int, from: Int, to: Int): Pair<Float, Float>? {
    val layout = piece.layout
    val lineStart = piece.toChapter(layout.getLineStart(line))
    val lineEnd = piece.toChapter(layout.getLineEnd(line))
    if (to <= lineStart || from >= lineEnd) return null
    val left = piece.xOf(line, piece.toLaid(max(from, lineStart)))
    // When the range runs to or past the line end, the right edge is the line's right extent.
    val right = if (to < lineEnd) piece.xOf(line, piece.toLaid(min(to, lineEnd)))
    else if (piece.justified && layout.getLineEnd(line) < layout.text.length &&
        layout.text[layout.getLineEnd(line) - 1] != '\n') layout.width.toFloat()
    else layout.getLineRight(line)
    // min and max keep this right for right-to-left lines, where left is greater than right.
    return min(left, right) + piece.x to max(left, right) + piece.x
}

/** Whether any laid-out part of the highlight overlaps the horizontal band [from]..[to]. */
internal fun reachesMiddle(def: PageDef, highlight: Highlight, from: Float, to: Float): Boolean {
    for (piece in def.pieces) {
        if (piece !is Piece.Lines) continue
        for (line in piece.first..piece.last) {
            val (l, r) = span(piece, line, highlight.start, highlight.end) ?: continue
            if (l < to && r > from) return true
        }
    }
    return false
}

/** The source of the picture under a pointer position. */
internal fun pictureAt(def: PageDef, canvasPos: Offset, outerPos: Offset, position: Offset): String? {
    val p = inCanvas(canvasPos, outerPos, position)
    return def.pieces.filterIsInstance<Piece.Picture>().firstOrNull {
        p.x >= it.x && p.x < it.x + it.width && p.y >= it.y && p.y < it.y + it.height
    }?.source
}

/**
 * Replaces any highlight with the same id and appends the new one, so an edited highlight moves to
 * the end of the list.
 */
internal fun write(app: App, entry: Entry, saved: List<Highlight>, highlight: Highlight) {
    app.highlights.change(entry, saved.filter { it.id != highlight.id } + highlight)
}

/**
 * Tints the parts of [marks] that [piece] shows, in [textColor] at each mark's strength, under the
 * text. A commented mark is also underlined.
 */
internal fun drawMarks(
    canvas: Canvas, piece: Piece.Lines, marks: List<Mark>, paint: TextPaint, textColor: Int, density: Float,
) {
    val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    val layout = piece.layout
    for (mark in marks) {
        fill.color = textColor
        for (line in piece.first..piece.last) {
            val (l, r) = span(piece, line, mark.start, mark.end) ?: continue
            val top = (piece.y + layout.getLineTop(line) - piece.top).toFloat()
            val bottom = (piece.y + layout.getLineBottom(line) - piece.top).toFloat()
            fill.alpha = (mark.strength * 255 * 0.6f).toInt().coerceIn(0, 255)
            canvas.drawRoundRect(RectF(l, top, r, bottom), 2 * density, 2 * density, fill)
            if (mark.commented) {
                fill.alpha = 255
                val y = (piece.y + layout.getLineBaseline(line) - piece.top) + paint.descent() * 0.6f
                canvas.drawRect(l, y, r, y + max(1f, 1.5f * density), fill)
            }
        }
    }
}
