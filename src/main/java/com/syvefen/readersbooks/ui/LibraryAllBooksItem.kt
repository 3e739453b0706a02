/*
 * Renders one lazy-list row with the all-books label and a book count taken from shown; tapping it
 * pushes the AllBooks screen through nav.
 */
package com.syvefen.readersbooks.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import com.syvefen.readersbooks.R
import com.syvefen.readersbooks.remote.RemoteBook

internal class LibraryAllBooksItem(
    private val shown: List<RemoteBook>,
    private val nav: Nav,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(it: LazyItemScope) {
        TextRow(
            text = stringResource(R.string.all_books),
            small = pluralStringResource(R.plurals.n_books, shown.size, shown.size),
            onClick = { nav.push(Screen.AllBooks) },
        )
    }
}
