/*
 * Returns ImageStore's bitmap for a source and wanted size, or null.
 */
package com.syvefen.readersbooks.ui

import android.graphics.Bitmap

import com.syvefen.readersbooks.books.ImageStore

fun pictureBitmap(images: ImageStore, source: String, wanted: Int): Bitmap? =
    images.bitmap(source, wanted)
