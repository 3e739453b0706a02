/*
 * Stateless singleton, so one shared instance serves every list. Paired with ItemKeyAt, every
 * index maps to null.
 */
package com.syvefen.readersbooks.ui

/**
 * Selalu mengembalikan null untuk setiap item.
 */
object NullItemKey : Function1<Any?, Any?> {
    override operator fun invoke(item: Any?): Nothing? = null
}
