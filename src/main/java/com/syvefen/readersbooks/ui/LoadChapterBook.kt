package com.syvefen.readersbooks.ui

import com.syvefen.readersbooks.App
import com.syvefen.readersbooks.books.Book
import com.syvefen.readersbooks.books.Entry

/**
 * Loads the book of [entry] to get a chapter list for [ChapterListColumn].
 * Returns null if loading fails.
 */
private suspend fun loadChapterBook(app: App, entry: Entry): Book? = try {
    app.library.book(entry)
} catch (_: Throwable) {
    // Any Throwable, errors included, ends in null, so callers must handle a null book.
    null
}
