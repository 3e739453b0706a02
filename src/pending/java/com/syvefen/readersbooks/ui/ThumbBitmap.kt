package com.syvefen.readersbooks.ui

import android.graphics.Bitmap
import com.syvefen.readersbooks.books.ImageStore

/**
 * The thumbnail bitmap, requested at twice [px].
 */
internal fun thumbBitmap(images: ImageStore, source: String, px: Int): Bitmap? =
    images.bitmap(source, px * 2)
