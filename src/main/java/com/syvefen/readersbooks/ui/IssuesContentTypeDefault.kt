/*
 * Content-type callback for issue items that gives every entry null.
 */
package com.syvefen.readersbooks.ui

import com.syvefen.readersbooks.books.Entry

private object IssuesContentTypeDefault : (Entry) -> Any? {
    override fun invoke(entry: Entry): Any? =
        null
}
