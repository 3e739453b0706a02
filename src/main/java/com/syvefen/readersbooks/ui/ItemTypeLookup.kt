/*
 * Maps a list index to its item's content type using the supplied function.
 */
package com.syvefen.readersbooks.ui

class ItemTypeLookup( private val contentType:(Any)->Any?, private val items:List<Any>):(Int)->Any?{
    override fun invoke(index: Int): Any?  = items.get(index).let(contentType)
}
