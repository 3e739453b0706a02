/*
 * Gives a null result for every item, whatever it is.
 */
package com.syvefen.readersbooks.ui

private object NoItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
