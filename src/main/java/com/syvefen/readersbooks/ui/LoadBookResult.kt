/*
 * Loads the entry's book and catches any thrown exception into a Result instead of letting it
 * propagate.
 */
package com.syvefen.readersbooks.ui

import com.syvefen.readersbooks.App
import com.syvefen.readersbooks.books.Entry

internal fun loadBookResult(
	app: App,
	entry: Entry,
) = runCatching { app.library.book(entry) }
