/*
 * Click action that stores l in bookMenuState, where readers of that state see it; l must be an
 * Entry, otherwise the cast throws ClassCastException.
 */
package com.syvefen.readersbooks.ui

import androidx.compose.runtime.MutableState
import com.syvefen.readersbooks.books.Entry

private class ShelfBookMenuAction(
    private val l: Any,
    private val bookMenuState: MutableState<Entry?>,
) : () -> Unit {
    override fun invoke() {
        bookMenuState.value = l as Entry
    }
}
