/*
 * Shows a screen that lists remote books in a lazily built column, under a title bar and an
 * optional header. Above the book rows it can show an order label, empty-state text, the current
 * error and a background status row. Content reads the shared states on every recomposition.
 * Setting menu to true opens the ordering menu, and setting bookMenu to a book opens that book's
 * menu. Each menu's dismiss callback clears the state that opened it.
 */
package com.syvefen.readersbooks.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.WindowInsets

import com.syvefen.readersbooks.App
import com.syvefen.readersbooks.R
import com.syvefen.readersbooks.books.Entry
import com.syvefen.readersbooks.data.Settings
import com.syvefen.readersbooks.remote.RemoteBook

import kotlinx.coroutines.CoroutineScope

class BookListContent(
    private val orders: List<MenuItem>, 
    private val footer: List<MenuItem>, 
    private val searchable: Boolean, 
    private val nav: Nav, 
    private val title: String, 
    private val header: (@Composable () -> Unit)?, 
    private val order: String, 
    private val books: List<RemoteBook>, 
    private val empty: String?, 
    private val background: State<Pair<RemoteBook, Throwable>?>, 
    private val app: App, 
    private val shelf: State<List<Entry>>, 
    private val opened: Map<String, Long>, 
    private val yesterday: String, 
    private val pending: State<List<String>>, 
    private val showFolder: Boolean, 
    private val base: String, 
    private val rootFolder: String, 
    private val scope: CoroutineScope, 
    private val settings: State<Settings>, 
    private val menu: MutableState<Boolean>, 
    private val failed: MutableState<Throwable?>, 
    private val bookMenu: MutableState<RemoteBook?>
) {
    @Composable fun Content() {
        Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // The back action pops the navigation stack, and the "⋯" action opens the ordering
            // menu.
            ScreenTitle(title, { nav.pop() }, "⋯", { menu.value = true })
            header?.invoke()
            // The weight lets the list take all height left after the title and header, so the Box
            // below stays at the bottom.
            LazyColumn(modifier = Modifier.weight(1.0f), contentPadding = PaddingValues(start = 0.dp, top = 6.dp, end = 0.dp, bottom = 16.dp)) {
                if (order.length > 0) item { OrderHeader(order) }
                // The empty text needs both an empty list and a non-null message; with a null
                // message an empty list shows no placeholder.
                if (books.isEmpty() && empty != null) item { EmptyText(empty) }
                // Reading failed.value here makes the list recompose whenever BookRow or a menu
                // action sets or clears the error.
                val error = failed.value
                error?.let { current -> item { ErrorText(current) } }
                val missing = background.value
                missing?.let { current -> item { BackgroundStatus(current.first, current.second, app) } }
                // Books are keyed by ref, so each ref must be unique in books; LazyColumn rejects
                // duplicate keys.
                items(books, key = { it.ref }) { book -> BookRow(book, opened, app, showFolder, base, nav, pending, scope, settings, shelf, yesterday, rootFolder, failed, bookMenu) }
            }
            // This Box only reserves the navigation-bar inset so the last row is not hidden behind
            // system buttons.
            Box(modifier = Modifier.windowInsetsPadding(WindowInsets.navigationBars))
        }
        // stringResource is composable, so the label is read here rather than inside the
        // non-composable action lambda.
        val searchText = stringResource(R.string.search)
        if (menu.value) {
            // The search item is added after the footer items only when searchable; listOfNotNull
            // drops the null otherwise.
            TextMenu(stringResource(R.string.order), orders, { menu.value = false }, footer + listOfNotNull(if (searchable) MenuItem(searchText, action = { nav.push(Screen.Search) }) else null))
        }
        val active = bookMenu.value
        if (active != null) {
            // The shelf copy is matched by source equal to the book's ref; if several match, only
            // the first counts.
            val entry = shelf.value.firstOrNull { it.source == active.ref }
            // Read is always first. Without a shelf entry the only other item is keep on phone.
            // With one, the menu shows a kept toggle, download again only when downloads.newer
            // reports a newer remote copy, and remove.
            TextMenu(active.title, listOf(
                MenuItem(label = stringResource(R.string.read), action = { BookList_open(app, scope, nav, pending, failed, settings, active) })
            ) + if (entry == null) listOf(MenuItem(label = stringResource(R.string.keep_on_phone), secondary = stringResource(R.string.keep_on_phone_hint), action = { app.downloads.keep(settings.value, active) })) else (listOf(
                MenuItem(label = stringResource(if (entry.kept) R.string.unkeep else R.string.keep_on_phone), action = { app.library.setKept(entry.id, !entry.kept) })
            ) + (if (app.downloads.newer(entry, active)) listOf(MenuItem(label = stringResource(R.string.download_again), secondary = stringResource(R.string.download_again_hint), action = { app.downloads.keep(settings.value, active, true) })) else listOf<MenuItem>()) +
                listOf(MenuItem(label = stringResource(R.string.remove), secondary = stringResource(R.string.remove_copy_hint), action = { app.library.remove(entry.id) }))),
                { bookMenu.value = null })
        }
    }
}
