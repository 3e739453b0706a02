/*
 * Front pages of news issues on the drive: Fronts.front reads an issue's titles and pictures by
 * ranged reads, and the result stays in the app's cache (the page as JSON, each picture as its
 * bytes) under a key made of the book's ref, size and date, so peek answers without the network and
 * a changed file gets a new page.
 */
package com.syvefen.readersbooks.remote

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import com.syvefen.readersbooks.App
import com.syvefen.readersbooks.data.Settings
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

class FrontStore(private val app: App) {
    private val dir = File(app.cacheDir, "fronts")
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val pages = ConcurrentHashMap<String, FrontPage>()
    private val locks = ConcurrentHashMap<String, Mutex>()
    private val bitmaps = object : LruCache<String, Bitmap>(24 * 1024 * 1024) {
        override fun sizeOf(key: String, value: Bitmap) = value.byteCount
    }

    private fun key(b: RemoteBook): String =
        MessageDigest.getInstance("SHA-1").digest("${b.ref}|${b.size}|${b.modified}".toByteArray())
            .joinToString("") { "%02x".format(it) }

    private fun pageFile(key: String) = File(dir, "$key.json")
    private fun pictureFile(key: String, which: String) = File(dir, "$key.$which")

    /** The page already at hand for [b], from memory or the cache, without the network. */
    fun peek(b: RemoteBook): FrontPage? {
        val key = key(b)
        pages[key]?.let { return it }
        val file = pageFile(key)
        if (!file.exists()) return null
        return runCatching { json.decodeFromString(FrontPage.serializer(), file.readText()).copy(key = key) }
            .getOrNull()?.also { pages[key] = it }
    }

    /** The front page of [b], read from the drive the first time; null when it can't be read. */
    suspend fun page(s: Settings, b: RemoteBook): FrontPage? {
        peek(b)?.let { return it }
        if (b.extension != "epub") return null
        val key = key(b)
        return locks.getOrPut(key) { Mutex() }.withLock {
            peek(b) ?: withContext(Dispatchers.IO) {
                try {
                    val front = Fronts.front(RemoteBookReader(WebDav(s.url, s.username.trim(), s.password), b))
                    dir.mkdirs()
                    front?.cover?.let { pictureFile(key, "c").writeBytes(it) }
                    front?.articles?.forEachIndexed { i, a -> a.picture?.let { pictureFile(key, "$i").writeBytes(it) } }
                    // An issue that is no EPUB front still gets an empty page, so it is not read again.
                    val page = FrontPage(
                        titles = front?.articles?.map { it.title }.orEmpty(),
                        pictures = front?.articles?.map { it.picture != null }.orEmpty(),
                        cover = front?.cover != null,
                        paths = front?.articles?.map { it.path }.orEmpty(),
                    )
                    pageFile(key).writeText(json.encodeToString(FrontPage.serializer(), page))
                    page.copy(key = key).also { pages[key] = it }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    null
                }
            }
        }
    }

    /** A picture of [page] already decoded: "c" the cover, "0", "1"… each article's. */
    fun peekPicture(page: FrontPage, which: String): Bitmap? = bitmaps.get("${page.key}.$which")

    /** Decode a picture of [page] from the cache; null when the issue has none. */
    suspend fun picture(page: FrontPage, which: String): Bitmap? {
        peekPicture(page, which)?.let { return it }
        if (page.key.isEmpty()) return null
        return withContext(Dispatchers.IO) {
            val file = pictureFile(page.key, which)
            if (!file.exists()) return@withContext null
            runCatching { decode(file) }.getOrNull()?.also { bitmaps.put("${page.key}.$which", it) }
        }
    }

    /** Decode at most about [MAX_SIDE] pixels on the long side. */
    private fun decode(file: File): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, bounds)
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= MAX_SIDE) sample *= 2
        return BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply { inSampleSize = sample })
    }

    private companion object {
        const val MAX_SIDE = 1200
    }
}
