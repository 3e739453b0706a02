/*
 * Click action that opens l through nav; l must be an Entry, otherwise the cast throws.
 */
package com.syvefen.readersbooks.ui

import com.syvefen.readersbooks.books.Entry

private class OpenShelfBookAction(
    private val nav: Nav,
    private val l: Any,
) : () -> Unit {
    override fun invoke() {
        openBook(nav, l as Entry)
    }
}
