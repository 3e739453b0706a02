/*
 * The pictures of one book, read on demand by the key that the book's Block.Image.source and
 * Magazine.Article.image carry (an archive path for EPUB, a binary id for FB2, a record number for
 * MOBI). Sizes are read from the image header only and cached; bitmaps are decoded subsampled to
 * about the width asked for. Safe to call from several threads.
 */
package com.syvefen.readersbooks.books

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Size
import java.util.concurrent.ConcurrentHashMap

class ImageStore(private val bytes: (String) -> ByteArray?) {
    private val sizes = ConcurrentHashMap<String, Size>()
    private val missing = ConcurrentHashMap.newKeySet<String>()

    /** The picture's raw bytes, or null when the book has no such picture. */
    fun data(source: String): ByteArray? =
        if (source in missing) null
        else runCatching { bytes(source) }.getOrNull().also { if (it == null) missing.add(source) }

    /** The picture's natural size in pixels, or null when it is missing or can't be decoded. */
    fun size(source: String): Size? {
        sizes[source]?.let { return it }
        val data = data(source) ?: return null
        val o = bounds(data) ?: return null.also { missing.add(source) }
        return Size(o.outWidth, o.outHeight).also { sizes[source] = it }
    }

    /**
     * The picture decoded for a width of about [wanted] pixels (never smaller than that unless the
     * picture is), or at most [MAX_SIDE] on its longer side when [wanted] is 0. Null when missing.
     */
    fun bitmap(source: String, wanted: Int = 0): Bitmap? {
        val data = data(source) ?: return null
        val o = bounds(data) ?: return null
        sizes[source] = Size(o.outWidth, o.outHeight)
        var sample = 1
        if (wanted > 0) {
            while (o.outWidth / (sample * 2) >= wanted) sample *= 2
        }
        while (maxOf(o.outWidth, o.outHeight) / sample > MAX_SIDE) sample *= 2
        val opts = BitmapFactory.Options().apply { inSampleSize = sample }
        return try {
            BitmapFactory.decodeByteArray(data, 0, data.size, opts)
        } catch (e: OutOfMemoryError) {
            null
        } catch (e: RuntimeException) {
            null
        }
    }

    private fun bounds(data: ByteArray): BitmapFactory.Options? {
        val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        runCatching { BitmapFactory.decodeByteArray(data, 0, data.size, o) }
        return if (o.outWidth > 0 && o.outHeight > 0) o else null
    }

    companion object {
        /** Longest side of a bitmap decoded without a wanted width. */
        const val MAX_SIDE = 2048
        /** A store with no pictures (plain text books). */
        val EMPTY = ImageStore { null }
    }
}
