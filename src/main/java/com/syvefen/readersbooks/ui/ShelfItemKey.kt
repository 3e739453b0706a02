/*
 * Maps a shelf index to the key computed for that element of collectionsList.
 */
package com.syvefen.readersbooks.ui

private class ShelfItemKey(
    private val key: (Any) -> Any,
    private val collectionsList: List<Any>
) : (Int) -> Any {
    override fun invoke(p1: Int): Any =
        key(collectionsList[p1])
}
