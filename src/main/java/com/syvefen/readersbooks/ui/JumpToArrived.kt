package com.syvefen.readersbooks.ui

import androidx.compose.runtime.MutableState

import com.syvefen.readersbooks.App
import com.syvefen.readersbooks.books.Book
import com.syvefen.readersbooks.books.Position

/** Moves to the arrived position when it belongs to this highlight key, then marks it as taken. */
internal fun jumpToArrived(
    arrived: Pair<String, Position>?, highlightKey: String, book: Book, app: App,
    turns: MutableState<Int>, chapter: MutableState<Int>, wantedChar: MutableState<Int>, jumps: MutableState<Int>,
) {
    // No arrival, or one for another highlight key, returns here without marking anything taken.
    val spot = arrived?.takeIf { it.first == highlightKey }?.second ?: return
    if (turns.value == 0) {  // only jump while no page has been turned yet
        // Clamps a stored chapter index that may exceed the book's current chapter count.
        chapter.value = spot.chapter.coerceIn(0, book.chapters.size - 1)
        wantedChar.value = spot.charOffset
        jumps.value += 1
    }
    // Marked taken even when no jump happened, so an arrival is used once at most.
    app.highlights.taken()
}
