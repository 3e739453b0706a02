package com.syvefen.readersbooks.remote

import kotlinx.serialization.Serializable

/**
 * One book file on the drive. [ref] is its absolute URL and its identity everywhere; [folder] is the
 * decoded path of its folder ("" for the root); [modified] and [created] are epoch milliseconds, 0
 * when the server gave none.
 */
@Serializable
data class RemoteBook(
    val name: String,
    val folder: String,
    val ref: String,
    val size: Long = 0,
    val modified: Long = 0,
    val created: Long = 0,
) {
    /** The lowercase extension, "" when the name has none. */
    val extension: String get() = name.substringAfterLast('.', "").lowercase()

    private val stem: String get() = if (extension.isEmpty()) name else name.substringBeforeLast('.')

    /** "Author - Title.epub" names the author; any other name has none (""). */
    val author: String get() = if (SEPARATOR in stem) stem.substringBefore(SEPARATOR).trim() else ""

    /** The name without its extension and author, underscores read as spaces. */
    val title: String
        get() = (if (SEPARATOR in stem) stem.substringAfter(SEPARATOR) else stem)
            .replace('_', ' ').trim().ifEmpty { name }

    private companion object {
        const val SEPARATOR = " - "
    }
}
