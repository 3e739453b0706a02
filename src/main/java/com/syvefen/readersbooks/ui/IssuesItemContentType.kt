/*
 * Maps a list index to the content type computed for that entry; indexes outside issuesList throw
 * IndexOutOfBoundsException.
 */
package com.syvefen.readersbooks.ui

import com.syvefen.readersbooks.books.Entry

private class IssuesItemContentType(
    private val contentType: (Entry) -> Any?,
    private val issuesList: List<Entry>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType(issuesList[index])
}
