/*
 * Key function that returns null for every item, whatever it is.
 */
package com.syvefen.readersbooks.ui

object NullItemKey : (Any?) -> Any? {

    override fun invoke(item: Any?): Any? = null
}
