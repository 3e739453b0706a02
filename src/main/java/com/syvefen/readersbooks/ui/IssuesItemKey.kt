/*
 * Maps a list index to a key by applying key to the entry at that index.
 */
package com.syvefen.readersbooks.ui

import com.syvefen.readersbooks.books.Entry

private class IssuesItemKey(
    private val key: (Entry) -> Any,
    private val issuesList: List<Entry>
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key(issuesList[index])
}
