/*
 * Maps a list index to a key by applying key to the entry at that index.
 */
package com.syvefen.readersbooks.ui

import com.syvefen.readersbooks.books.Entry

private class IssuesItemKey(
    private val key: (Entry) -> Any,
    private val issuesList: List<Entry>
) : (Int) -> Any {
    override fun invoke(p1: Int): Any =
        key(issuesList[p1])
}
