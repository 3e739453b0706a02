/*
 * Hands the entry and the position the reader left at to app.highlights.open.
 */
package com.syvefen.readersbooks.ui

import com.syvefen.readersbooks.App
import com.syvefen.readersbooks.books.Entry
import com.syvefen.readersbooks.books.Position

fun openHighlights(app: App, entry: Entry, leftAt: Position) {
app.highlights.open(entry, leftAt)
}
