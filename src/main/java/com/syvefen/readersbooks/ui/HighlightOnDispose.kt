/*
 * Used as an effect result so the entry's highlight is placed whenever Compose disposes the
 * effect.
 */
package com.syvefen.readersbooks.ui

import androidx.compose.runtime.DisposableEffectResult
import com.syvefen.readersbooks.App
import com.syvefen.readersbooks.books.Entry

/** Place the highlight for the entry when the effect is disposed. */
internal class HighlightOnDispose(
	private val app: App,
	private val entry: Entry,
) : DisposableEffectResult {

	override fun dispose() {
		app.highlights.place(entry.id)
	}
}
