package com.syvefen.readersbooks.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.syvefen.readersbooks.R

/**
 * List row that opens the search screen; it ignores the item scope and takes no item data.
 */
internal class LibrarySearchItem(private val nav: Nav) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(it: LazyItemScope) {
        TextRow(
            label = stringResource(R.string.search),
            hint = stringResource(R.string.search_hint),
            onOpen = { nav.push(Screen.Search) },
        )
    }
}
