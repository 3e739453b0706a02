/*
 * Opens a book from the library and returns any thrown error as a failed Result instead of
 * propagating it.
 */
package com.syvefen.readersbooks.ui

import com.syvefen.readersbooks.App
import com.syvefen.readersbooks.books.Book
import com.syvefen.readersbooks.books.Entry

/** Opens the book. */
private fun loadBook(app: App, entry: Entry): Result<Book> {
    return try {
        Result.success(app.library.book(entry))
    } catch (e: Throwable) {
        Result.failure(e)
    }
}
