/*
 * Dispose handler for the reader: only when selection is enabled does it call highlights.place
 * with this entry's id.
 */
package com.syvefen.readersbooks.ui

import androidx.compose.runtime.DisposableEffectResult

import com.syvefen.readersbooks.App
import com.syvefen.readersbooks.books.Entry

class ReaderDisposeEffect(
    private val selectable: Boolean,
    private val app: App,
    private val entry: Entry,
) : DisposableEffectResult {
    override fun dispose() {
        if (selectable) app.highlights.place(entry.id)
    }
}
