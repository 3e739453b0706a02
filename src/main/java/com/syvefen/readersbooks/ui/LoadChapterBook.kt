package com.syvefen.readersbooks.ui

import com.syvefen.readersbooks.App
import com.syvefen.readersbooks.books.Book
import com.syvefen.readersbooks.books.Entry
import kotlinx.coroutines.CancellationException

/**
 * Loads the book of [entry] to get a chapter list for [ChapterListColumn].
 * Returns null if loading fails.
 */
private suspend fun loadChapterBook(app: App, entry: Entry): Book? = try {
    app.library.book(entry)
} catch (e: CancellationException) {
    // A cancelled caller stops instead of going on without the book.
    throw e
} catch (_: Throwable) {
    // Any other Throwable, errors included, ends in null, so callers must handle a null book.
    null
}
