/*
 * A lazy-list row with the all-books title and the count of shown books; tapping it pushes the
 * AllBooks screen.
 */
package com.syvefen.readersbooks.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import com.syvefen.readersbooks.R
import com.syvefen.readersbooks.remote.RemoteBook

/** A lazy-list row with the all-books title and the count of shown books; tapping it pushes the
 *  AllBooks screen. */
@Composable
internal fun AllBooksRow(shown: List<RemoteBook>, nav: Nav) {
    TextRow(
        text = stringResource(R.string.all_books),
        small = pluralStringResource(R.plurals.n_books, shown.size, shown.size),
        onClick = { nav.push(Screen.AllBooks) })
}
