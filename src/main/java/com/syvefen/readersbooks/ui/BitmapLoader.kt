/*
 * Decodes requested pictures at their widths into a map keyed by source, skipping null results.
 */
package com.syvefen.readersbooks.ui

import android.graphics.Bitmap

import com.syvefen.readersbooks.books.ImageStore

/**
 * A repeated source keeps its last decoded bitmap.
 */
internal fun loadBitmaps(
    wanted: List<Piece.Picture>,
    images: ImageStore,
): Map<String, Bitmap> = wanted.mapNotNull { picture ->
    images.bitmap(picture.source, picture.width)?.let { picture.source to it }
}.toMap()
