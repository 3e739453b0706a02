/*
 * Decodes the bitmaps of a page's pictures, keyed by source, and the composable that runs such
 * loads off the main thread.
 */
package com.syvefen.readersbooks.ui

import android.graphics.Bitmap
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.syvefen.readersbooks.books.ImageStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** The pictures of the page, each decoded for its width; call it off the main thread. */
internal fun loadPageBitmaps(
	pageDef: PageDef,
	images: ImageStore,
): Map<String, Bitmap> =
	// Pictures whose bitmap comes back null are dropped, and for a duplicate source the last one
	// wins.
	pageDef.pieces.filterIsInstance<Piece.Picture>()
		.mapNotNull { picture -> images.bitmap(picture.source, picture.width)?.let { picture.source to it } }
		.toMap()

/**
 * What [load] gives, run on the IO dispatcher: null until it is done, and again from the start when
 * a key changes. The load runs outside the composition's coroutines and hands its result over as
 * state, so nothing of the composition resumes on an IO thread.
 */
@Composable
internal fun <T : Any> loadedOnIo(vararg keys: Any?, load: () -> T?): T? {
	val state = remember(*keys) { mutableStateOf<T?>(null) }
	DisposableEffect(*keys) {
		val job = CoroutineScope(Dispatchers.IO).launch { load()?.let { state.value = it } }
		onDispose { job.cancel() }
	}
	return state.value
}
