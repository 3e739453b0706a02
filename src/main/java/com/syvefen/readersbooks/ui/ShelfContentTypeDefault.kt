/*
 * Content-type callback for shelf items that gives every item null.
 */
package com.syvefen.readersbooks.ui

private object ShelfContentTypeDefault : (Any) -> Any? {
    override fun invoke(p1: Any): Any? =
        null
}
