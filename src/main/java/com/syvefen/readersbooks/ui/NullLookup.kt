/*
 * Lookup function that returns null for any item.
 */
package com.syvefen.readersbooks.ui

object NullLookup:(Any)->Nothing?{
    override fun invoke(item: Any): Nothing? = null
}
