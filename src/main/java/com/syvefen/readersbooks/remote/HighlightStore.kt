package com.syvefen.readersbooks.remote

import com.syvefen.readersbooks.books.Highlight
import com.syvefen.readersbooks.books.HighlightFile
import com.syvefen.readersbooks.books.Highlights
import java.io.File
import kotlinx.serialization.json.Json

/**
 * The phone's copy of each book's highlights: one HighlightFile per key, as `<key>.json` in [dir].
 * A missing or unreadable file reads as an empty, clean one.
 */
internal class HighlightStore(private val dir: File) {
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    private fun file(key: String) = File(dir, "$key.json")

    @Synchronized
    fun load(key: String): HighlightFile =
        runCatching { json.decodeFromString(HighlightFile.serializer(), file(key).readText()) }.getOrNull()
            ?: HighlightFile()

    /** Write [highlights] for [key]; [dirty] marks changes not yet sent. */
    @Synchronized
    fun save(key: String, highlights: List<Highlight>, dirty: Boolean, book: String): HighlightFile {
        val out = HighlightFile(highlights = highlights, book = book, dirty = dirty)
        dir.mkdirs()
        val tmp = File(dir, "$key.json.tmp")
        tmp.writeText(json.encodeToString(HighlightFile.serializer(), out))
        if (!tmp.renameTo(file(key))) { file(key).writeText(tmp.readText()); tmp.delete() }
        return out
    }

    /**
     * Move the highlights of [from] onto [to], merged with any already there, and drop [from].
     * Null when [from] has no file, so there is nothing to move.
     */
    @Synchronized
    fun move(from: String, to: String, book: String): List<Highlight>? {
        if (!file(from).exists()) return null
        val old = load(from)
        if (from == to) return save(to, old.highlights, old.dirty, book).highlights
        val there = load(to)
        val merged = Highlights.merge(old.highlights, there.highlights)
        save(to, merged, old.dirty || there.dirty || merged != there.highlights, book)
        delete(from)
        return merged
    }

    @Synchronized
    fun delete(key: String) {
        file(key).delete()
    }
}
