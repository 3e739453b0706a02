/*
 * Turns an item key function into an index-based one, as a lazy list's items() asks for it: index
 * i looks up items[i] and applies key to it. An index outside the list throws.
 */
package com.syvefen.readersbooks.ui

/** The key of the item at a given index. */
class ItemKeyAt(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
