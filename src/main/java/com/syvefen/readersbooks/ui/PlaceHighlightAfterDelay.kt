/*
 * Places the entry's highlight 30 seconds later, but only when at least one page turn has already
 * been counted.
 */
package com.syvefen.readersbooks.ui

import androidx.compose.runtime.MutableState
import com.syvefen.readersbooks.App
import com.syvefen.readersbooks.books.Entry
import kotlinx.coroutines.delay

/**
 * Record the reading position only while the reader is paging: once a page
 * has been turned, wait 30 seconds and then place the highlight.
 */
internal suspend fun placeHighlightAfterDelay(
	app: App,
	entry: Entry,
	turns: MutableState<Int>,
) {
	// Turns is read once, before the wait, so turns made during the delay don't count.
	if (turns.value > 0) {
		delay(30_000L)
		app.highlights.place(entry.id)
	}
}
