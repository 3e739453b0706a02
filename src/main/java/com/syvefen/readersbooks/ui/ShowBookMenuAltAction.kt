/*
 * Twin of ShowBookMenuAction: invoking it puts the captured book into the menu state, replacing
 * any previous value.
 */
package com.syvefen.readersbooks.ui

import androidx.compose.runtime.MutableState
import com.syvefen.readersbooks.remote.RemoteBook

internal class ShowBookMenuAltAction(
    private val book: RemoteBook,
    private val bookMenu: MutableState<RemoteBook?>
) : Function0<Unit> {
    override operator fun invoke() {
        bookMenu.value = book
    }
}
