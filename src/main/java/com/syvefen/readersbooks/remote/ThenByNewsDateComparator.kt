/*
 * Sorts items by the base comparator and breaks its ties by News.date, newest first.
 */
package com.syvefen.readersbooks.remote

import kotlin.comparisons.compareValues

/**
 * [base] first; then newest [News.date] first.
 */
class ThenByNewsDateComparator<T>(private val base: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val p = base.compare(a, b)
        // Calling compareValues with b before a is what puts later dates first.
        return if (p != 0) p
        else compareValues(News.date(b as RemoteBook), News.date(a as RemoteBook))
    }
}
