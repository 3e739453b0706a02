/*
 * Saves the chapter, the page's start character and a whole-book percentage to the library.
 */
package com.syvefen.readersbooks.ui

import androidx.compose.runtime.MutableState

import com.syvefen.readersbooks.App
import com.syvefen.readersbooks.books.Book
import com.syvefen.readersbooks.books.Entry

private fun saveReadingPosition(
    layout: ChapterLayout,
    book: Book,
    app: App,
    entry: Entry,
    pageState: MutableState<Int>,
    chapterState: MutableState<Int>,
) {
    val count = layout.pageCount
    val page = pageState.value
    // A page outside the layout's range saves nothing, which also covers a pageCount of zero.
    if (page !in 0 until count) return
    val consumed = book.charsBefore(chapterState.value) + layout.pageStartChar(pageState.value)
    // The percentage is truncated, and the divisor is at least 1. For example, 2,500 of 10,000
    // characters gives 25.
    val percent = ((consumed.toFloat() / book.totalLength.coerceAtLeast(1)) * 100)
        .toInt()
    app.library.savePosition(
        id = entry.id,
        chapter = chapterState.value,
        char = layout.pageStartChar(pageState.value),
        percent = percent,
    )
}
