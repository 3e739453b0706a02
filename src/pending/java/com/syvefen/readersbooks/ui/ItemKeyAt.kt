/*
 * Turns an item key function into an index-based one: index i looks up items[i] and applies key to
 * it. An index outside the list throws.
 */
package com.syvefen.readersbooks.ui

/**
 * Kunci untuk item pada indeks tertentu.
 */
class ItemKeyAt(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? = key(items[index])
}
