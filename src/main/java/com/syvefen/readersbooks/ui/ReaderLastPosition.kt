/*
 * Reopens highlights at the place the reader left, but only when the text is selectable.
 */
package com.syvefen.readersbooks.ui

import com.syvefen.readersbooks.App
import com.syvefen.readersbooks.books.Entry
import com.syvefen.readersbooks.books.Position

private fun openLastPosition(
    app: App,
    entry: Entry,
    selectable: Boolean,
    leftAt: Position?
) {
    if (selectable) app.highlights.open(entry, leftAt)
}
