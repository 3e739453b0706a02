package com.syvefen.readersbooks.ui

// Content type of the item at a given index, as items() asks for it.
internal class ContentTypeLookup(private val contentType: (Any) -> Any, private val items: List<Any>) : (Int) -> Any {
    /**
     * An index outside items throws, and contentType gets the item, not the index.
     */
    override fun invoke(index: Int): Any = contentType(items[index])
}
