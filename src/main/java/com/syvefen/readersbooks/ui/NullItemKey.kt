/*
 * Key function that returns null for every item, whatever it is. Stateless singleton, so one
 * shared instance serves every list; paired with ItemKeyAt, every index maps to null.
 */
package com.syvefen.readersbooks.ui

/** Returns null for every item. */
object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
