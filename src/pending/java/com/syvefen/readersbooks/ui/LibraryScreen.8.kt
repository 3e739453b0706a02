/*
 * Builds the book search screen by combining three state flows (settings, the remote index and the
 * local shelf) into one filtered and sorted list. It hands that list to the shared BookList, with
 * the query field as its header. Picking a sort order stores it through prefs; the new settings
 * value then flows back and re-runs the search.
 */
package com.syvefen.readersbooks.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.syvefen.readersbooks.App
import com.syvefen.readersbooks.R
import com.syvefen.readersbooks.data.BookSort
import com.syvefen.readersbooks.remote.Folders

// ══════════════════ Search ══════════════════

/**
 * Search screen: filters the shown books by the query, sorts the hits with the
 * all-books order and lays out the search field above the book list.
 */
@Composable
fun SearchScreen(nav: Nav, app: App) {
    val settings by app.prefs.settings.collectAsState()
    val index by app.remote.index.collectAsState()
    val shelf by app.library.books.collectAsState()
    // Keyed on shelf, so the opened data is rebuilt only when the local library changes and not on
    // every keystroke.
    val opened = remember(shelf) { openedOnShelf(shelf) }
    // rememberSaveable keeps the typed query across configuration changes such as rotation.
    var query by rememberSaveable { mutableStateOf("") }
    // Any change to these keys re-runs both search and sort, so typing one character repeats the
    // whole filter over the shown books.
    val results = remember(
        index, opened, settings.allBooksSort, settings.libraryFolders, settings.libraryExcluded, query
    ) {
        Folders.sortBooks(
            Folders.search(app.remote.shown(settings), query), settings.allBooksSort, opened
        )
    }
    val focus = remember { FocusRequester() }
    // Focus the search field as soon as the screen opens.
    LaunchedEffect(Unit) { focus.requestFocus() }

    // With a blank query, both the count line and the empty message are suppressed. With three
    // hits, the count reads the n_books plural for 3, a dot, then the sort label. Opened data is
    // passed only under the OPENED sort.
    BookList(
        nav, app, stringResource(R.string.search),
        list = results,
        count = if (query.isBlank()) "" else
            pluralStringResource(R.plurals.n_books, results.size, results.size) + " · " +
                bookSortLabel(settings.allBooksSort),
        orders = bookOrders { app.prefs.setAllBooksSort(it) },
        search = true,
        opened = if (settings.allBooksSort == BookSort.OPENED) opened else null,
        empty = if (query.isBlank()) null
        else stringResource(R.string.no_book_matches),
        topPadding = false,
        header = {
            ReaderTextField(
                value = query, onValueChange = { query = it },
                hint = stringResource(R.string.search_hint),
                modifier = Modifier.fillMaxWidth().padding(horizontal = rowPadH, vertical = 10.dp)
                    .focusRequester(focus),
                keyboard = ImeAction.Search
            )
            Rule()
        }
    )
}
