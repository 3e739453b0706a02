/*
 * Fills a produced state with the page's picture bitmaps, decoding them on the IO dispatcher.
 */
package com.syvefen.readersbooks.ui

import android.graphics.Bitmap

import androidx.compose.runtime.ProduceStateScope

import com.syvefen.readersbooks.books.ImageStore

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** A page's pictures, decoded off the main thread. */
private suspend fun ProduceStateScope<Map<String, Bitmap>>.loadPageBitmaps(
    pageDef: PageDef,
    images: ImageStore,
) {
    val wanted = pageDef.pieces.filterIsInstance<Piece.Picture>()
    // With no pictures the state keeps its initial value and no dispatcher switch happens.
    if (wanted.isEmpty()) return
    value = withContext(Dispatchers.IO) { loadBitmaps(wanted, images) }
}
