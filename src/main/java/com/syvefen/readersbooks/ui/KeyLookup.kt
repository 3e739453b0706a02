package com.syvefen.readersbooks.ui

// Key of the item at a given index, as items() asks for it.
internal class KeyLookup(private val key: (Any) -> Any, private val items: List<Any>) : (Int) -> Any {
    /**
     * An index outside items throws, and key gets the item, not the index.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
