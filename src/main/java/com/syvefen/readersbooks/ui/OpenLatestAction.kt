/*
 * Click action that opens the entry latest, captured at construction, by passing it to openBook
 * with nav.
 */
package com.syvefen.readersbooks.ui

import com.syvefen.readersbooks.books.Entry

internal class OpenLatestAction(
    private val nav: Nav,
    private val latest: Entry,
) : () -> Unit {
    override fun invoke() {
        openBook(nav, latest)
    }
}
