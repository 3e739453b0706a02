/*
 * Maps a shelf index to the content type of that collectionsList element; indexes outside the list
 * throw.
 */
package com.syvefen.readersbooks.ui

private class ShelfItemContentType(
    private val contentType: (Any) -> Any?,
    private val collectionsList: List<Any>
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? =
        contentType(collectionsList[p1])
}
