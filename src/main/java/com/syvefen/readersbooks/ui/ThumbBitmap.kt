package com.syvefen.readersbooks.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.syvefen.readersbooks.books.ImageStore

/**
 * The thumbnail bitmap, requested at twice [px].
 */
internal fun thumbBitmap(images: ImageStore, source: String, px: Int): Bitmap? =
    images.bitmap(source, px * 2)

/** A square thumbnail of a book's picture, decoded off the main thread; empty until it loads. */
@Composable
fun Thumb(images: ImageStore, source: String, side: Dp = 56.dp) {
    val px = with(LocalDensity.current) { side.roundToPx() }
    val b = loadedOnIo(images, source, px) { thumbBitmap(images, source, px) } ?: return
    Image(
        b.asImageBitmap(), null,
        Modifier.size(side).clip(RoundedCornerShape(4.dp)),
        contentScale = ContentScale.Crop,
    )
}
