/*
 * Sorts items by News.date, newest first, casting both items to RemoteBook on every comparison.
 */
package com.syvefen.readersbooks.remote

import kotlin.comparisons.compareValues

/** Newest [News.date] first. */
class NewsDateComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues(News.date(b as RemoteBook), News.date(a as RemoteBook))
}
