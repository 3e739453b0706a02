/*
 * Wraps a per-item content-type function so that it can be looked up by list position instead.
 */
package com.syvefen.readersbooks.ui

/**
 * Maps a list index to the content type of the item at that index.
 */
internal class BookListContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
