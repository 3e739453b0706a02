package com.syvefen.readersbooks.remote

/**
 * Adapts one RemoteBook to News.Reader, so every ranged read goes through Remote using the book's
 * ref and size.
 */
internal class RemoteBookReader(private val remote: Remote, private val book: RemoteBook) : News.Reader {
    override suspend fun read(start: Long?, length: Int): Pair<ByteArray, Long>? =
        remote.readRange(book.ref, start, length, book.size)
}
