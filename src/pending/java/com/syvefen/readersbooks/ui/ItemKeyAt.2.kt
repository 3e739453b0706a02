/*
 * Adapts a per-item key function to an index lookup over a fixed list.
 */
package com.syvefen.readersbooks.ui

// Key of the item at the given index.
class ItemKeyAt(private val key: (Any?) -> Any?, private val items: List<Any?>) :
    (Int) -> Any? {

    override fun invoke(index: Int): Any? = key(items[index])
}
