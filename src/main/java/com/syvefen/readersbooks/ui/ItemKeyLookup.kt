/*
 * Maps a list index to its item's key using the supplied function.
 */
package com.syvefen.readersbooks.ui

class ItemKeyLookup(private val key:(Any)->Any?,private val items:List<Any>):(Int)->Any?{
    override fun invoke(index: Int): Any? = items.get(index).let(key)
}
