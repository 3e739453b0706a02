/*
 * Renders one lazy-list row with the search label and its hint text below; tapping it pushes the
 * Search screen through nav.
 */
package com.syvefen.readersbooks.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.syvefen.readersbooks.R

internal class LibrarySearchItem(private val nav: Nav) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(it: LazyItemScope) {
        TextRow(
            text = stringResource(R.string.search),
            small = stringResource(R.string.search_hint),
            onClick = { nav.push(Screen.Search) },
        )
    }
}
