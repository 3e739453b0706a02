/*
 * Fills the produced state with bitmaps for the page's pictures, keyed by source, and decodes them
 * off the main thread.
 */
package com.syvefen.readersbooks.ui

import android.graphics.Bitmap
import androidx.compose.runtime.ProduceStateScope
import com.syvefen.readersbooks.books.ImageStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Decode the pictures of the page on the IO dispatcher. */
internal suspend fun ProduceStateScope<Map<String, Bitmap>>.loadPageBitmaps(
	pageDef: PageDef,
	images: ImageStore,
) {
	val pictures = pageDef.pieces.filterIsInstance<Piece.Picture>()
	// With no pictures, the state keeps its initial value.
	if (pictures.isNotEmpty()) {
		value = withContext(Dispatchers.IO) {
			// Pictures whose bitmap comes back null are dropped, and for a duplicate source the
			// last one wins.
			pictures
				.mapNotNull { picture ->
					images.bitmap(picture.source, picture.width)
						?.let { picture.source to it }
				}
				.toMap()
		}
	}
}
