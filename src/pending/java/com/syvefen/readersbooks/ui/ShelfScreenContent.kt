package com.syvefen.readersbooks.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.syvefen.readersbooks.books.Entry

// Content of the shelf's lazy list: forwards the captured screen state to the list builder.
internal class ShelfScreenContent(
    private val nav: Nav,
    private val items: List<Entry>,
    private val state: State<*>,
    private val room: String,
    private val bookMenuState: MutableState<Entry?>,
    private val typography: ReaderTypography,
) : (LazyListScope) -> Unit {
    /**
     * Items and room are fixed when this is built, so the list sees changed values only through a
     * new instance.
     */
    override fun invoke(scope: LazyListScope) {
        scope.shelfScreenItems(nav, items, state, room, bookMenuState, typography)
    }
}
