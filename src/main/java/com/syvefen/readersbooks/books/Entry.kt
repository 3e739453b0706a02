/*
 * Holds one library book's metadata as an immutable serializable record covering its file, format,
 * reading position, origin and saved places, with a derived check for a web source.
 */
package com.syvefen.readersbooks.books

import kotlinx.serialization.Serializable

/**
 * Metadata for one book in the library.
 */
@Serializable
data class Entry(
    val id: String,
    val fileName: String,
    val title: String,
    val format: BookFormat,
    val added: Long,
    val opened: Long = 0,
    val chapter: Int = 0,
    val charOffset: Int = 0,
    val progress: Int = 0,
    val magazine: Boolean = false,
    val source: String? = null,
    val sourceName: String? = null,
    val sourceModified: Long = 0,
    val size: Long = 0,
    val kept: Boolean = false,
    val fingerprint: String = "",
    val bookId: String = "",
    /**
     * Saved reading places, keyed by index.
     */
    val places: Map<Int, Place> = emptyMap(),
) {
    /**
     * Whether [source] is an http or https URL.
     */
    val fromLibrary: Boolean get() = source?.let {
        it.startsWith("http://") || it.startsWith("https://")
    } == true
}
