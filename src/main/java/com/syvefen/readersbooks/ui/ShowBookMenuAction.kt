/*
 * Callback that opens the book menu for one book by storing that book in the shared menu state.
 */
package com.syvefen.readersbooks.ui

import androidx.compose.runtime.MutableState
import com.syvefen.readersbooks.remote.RemoteBook

internal class ShowBookMenuAction(
    private val book: RemoteBook,
    private val bookMenu: MutableState<RemoteBook?>
) : Function0<Unit> {
    override operator fun invoke() {
        // Overwrites any book already held in the menu state.
        bookMenu.value = book
    }
}
