package com.syvefen.readersbooks.ui

import android.graphics.Bitmap

import com.syvefen.readersbooks.books.ImageStore

import kotlinx.coroutines.CoroutineScope

/** Loads [source] from [images] at the [wanted] size. */
fun loadPictureBitmap(images: ImageStore, source: String, wanted: Int): suspend CoroutineScope.() -> Bitmap? =
    { images.bitmap(source, wanted) }
