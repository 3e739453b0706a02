/*
 * The content type of the item at a given index, as a lazy list's items() asks for it. A content
 * type may be null (Compose's default is { null }), so the function and the items allow null.
 */
package com.syvefen.readersbooks.ui

internal class ContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    /**
     * An index outside items throws, and contentType gets the item, not the index.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
