/*
 * Runs one touch gesture from its first contact to its end and reports the result only through the
 * passed states and callbacks. It watches the first pointer until the long-press timeout and ends
 * in one of three cases. A hold that stays within touch slop selects words, or calls onMenu when
 * selection is off or no word is under the finger. A release before the timeout that has not moved
 * counts as a tap. Movement past slop, or losing the pointer, does nothing.
 */
package com.syvefen.readersbooks.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

import com.syvefen.readersbooks.books.Book
import com.syvefen.readersbooks.books.Highlight
import com.syvefen.readersbooks.books.Highlights

/** Handles one gesture on the page: a quick tap turns pages or opens a highlight, picture or the menu;
 *  a long press starts selecting words. */
internal suspend fun AwaitPointerEventScope.handlePointerGestures(
    onMenu: () -> Unit, tick: () -> Unit,
    selectable: Boolean, pageDef: PageDef,
    canvasPos: MutableState<Offset>, outerPos: MutableState<Offset>,
    shown: List<Highlight>, chapter: MutableState<Int>, opened: MutableState<Highlight?>,
    layout: ChapterLayout, turns: MutableState<Int>, lastTurn: MutableState<Long>, page: MutableState<Int>,
    wantedChar: MutableState<Int>, book: Book, widthPx: Int, viewing: MutableState<String?>,
    selecting: MutableState<Pair<Int, Int>?>, chapterText: String,
    chosen: MutableState<Pair<Int, Int>?>,
) {
    val first = awaitFirstDown()
    var quick = false
    var moved = false
    val heldQuietly = withTimeoutOrNull(viewConfiguration.longPressTimeoutMillis) {
        while (true) {
            // If this pointer drops out of the event, the block returns false with quick and moved
            // both unset, so the gesture is ignored.
            val change = awaitPointerEvent().changes.firstOrNull { it.id == first.id } ?: return@withTimeoutOrNull false
            if (!change.pressed) { quick = true; return@withTimeoutOrNull false }
            if ((change.position - first.position).getDistance() > viewConfiguration.touchSlop) {
                moved = true
                return@withTimeoutOrNull false
            }
        }
    }
    // Null means the timeout ran out while the finger was still down and within slop.
    if (heldQuietly == null) {
        tick()
        val word = if (selectable) placeAt(pageDef, canvasPos.value, outerPos.value, first.position) else null
        if (word == null) onMenu()
        else {
            // The word under the press stays the fixed anchor, and only the second end follows the
            // finger.
            selecting.value = word to word
            while (true) {
                val change = awaitPointerEvent().changes.firstOrNull { it.id == first.id } ?: break
                if (!change.pressed) break
                // Positions off any word keep the last end found.
                placeAt(pageDef, canvasPos.value, outerPos.value, change.position)?.let { selecting.value = word to it }
                change.consume()
            }
            // The final selection becomes chosen before selecting is cleared, so the live
            // selection is gone once the choice is made.
            chosen.value = selecting.value?.let { Highlights.words(chapterText, it.first, it.second) }
            selecting.value = null
        }
    } else if (quick && !moved) {
        val pin = highlightAt(pageDef, canvasPos.value, outerPos.value, shown, chapter.value, first.position)
        val dx = first.position.x - size.width / 3f
        // left third goes back, right third goes forward, middle is neutral
        val zone = if (dx < 0) -1 else if (first.position.x > size.width * 2f / 3f) 1 else 0
        // Shifts the screen-third boundaries into canvas coordinates. With the canvas at x 100,
        // the outer box at 0 and a width of 900, the middle third 300–600 becomes 200–500.
        val scroll = canvasPos.value.x - outerPos.value.x
        // A highlight in a side third opens only if it does not reach the middle third. Otherwise
        // the tap turns the page.
        val opensHighlight = pin != null && (zone == 0 || !reachesMiddle(pageDef, pin, size.width / 3f - scroll, size.width * 2f / 3f - scroll))
        when {
            pin != null && opensHighlight -> opened.value = pin
            zone < 0 -> { prev(layout, turns, lastTurn, page, wantedChar, chapter); tick() }
            zone > 0 -> { next(layout, book, turns, lastTurn, page, wantedChar, chapter); tick() }
            else -> {
                val shot = pictureAt(pageDef, canvasPos.value, outerPos.value, first.position)
                if (shot != null) viewing.value = shot else onMenu()
            }
        }
    }
}
