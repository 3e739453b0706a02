/*
 * Shows the library UI: a row for one followed remote folder and a screen listing the books in a
 * library folder. Both read app state flows (settings, remote index, library shelf) with
 * collectAsState. They cache derived values with remember keyed on those flows, so a change in any
 * of them recomputes the results. The row picks its status line from fetch progress, fetch failure
 * or the last check time, and its action launches fetchFollowed in a scope tied to the
 * composition. The folder screen sorts remote books using a per-source map of opened times taken
 * from the shelf.
 */
package com.syvefen.readersbooks.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import com.syvefen.readersbooks.App
import com.syvefen.readersbooks.R
import com.syvefen.readersbooks.books.Entry
import com.syvefen.readersbooks.data.BookSort
import com.syvefen.readersbooks.remote.Folders
import com.syvefen.readersbooks.remote.Followed
import kotlinx.coroutines.launch

/** The row for one followed folder. Tapping opens it; the action starts a fetch unless one is
 *  already running. The sub line shows the fetch's progress, its error, or when it last
 *  found nothing new. */
@Composable
private fun FollowedRow(nav: Nav, app: App, followed: Followed, onOpen: () -> Unit) {
    val settings by app.prefs.settings.collectAsState()
    val catalog by app.remote.index.collectAsState()
    val shelf by app.library.books.collectAsState()
    val fetching by app.following.fetching.collectAsState()
    val failed by app.following.failed.collectAsState()
    val scope = rememberCoroutineScope()
    // The new-book list is recomputed only when the catalog, the shelf or the followed folder
    // changes.
    val fresh = remember(catalog, shelf, followed) {
        app.following.fresh(followed, catalog.books, shelf)
    }
    val now = fetching[followed.folder]
    val error = failed[followed.folder]
    val status = when {
        // A total of zero means the fetch hasn't yet counted its items, so a searching message is
        // shown instead of a count.
        now != null && now.total == 0 -> stringResource(R.string.follow_looking)
        // Shows the item being fetched as one-based and capped at the total: done=2, total=5 shows
        // 3 of 5, and done=5 stays at 5 of 5.
        now != null -> stringResource(
            R.string.follow_fetching, (now.done + 1).coerceAtMost(now.total), now.total
        )
        error != null -> fetchError(error)
        // Empty with a known check time: nothing new was found at the last check.
        fresh.isEmpty() && followed.checkedAt > 0 -> stringResource(
            R.string.follow_nothing_new, whenLabel(followed.checkedAt, stringResource(R.string.yesterday))
        )
        else -> stringResource(R.string.follow_tap)
    }
    // Only the last path segment is shown: "a/b" gives "b", and a folder without '/' shows whole.
    val name = followed.folder.substringAfterLast('/')
    // The action does nothing while a fetch for this folder is in progress, judged by the progress
    // value read at composition.
    TextRow(
        text = if (fresh.isEmpty()) name
            else name + " · " + pluralStringResource(R.plurals.n_new, fresh.size, fresh.size),
        small = status,
        onClick = onOpen,
        onAction = {
            if (now == null) scope.launch { fetchFollowed(app, followed, settings, nav) }
        },
    )
}

/** Books in a library folder, optionally including its subfolders, in the library's sort
 *  order. */
@Composable
fun FolderScreen(nav: Nav, app: App, path: String, recursive: Boolean = false) {
    val settings by app.prefs.settings.collectAsState()
    val catalog by app.remote.index.collectAsState()
    val shelf by app.library.books.collectAsState()
    // Re-derive the opened map only when the shelf changes.
    val opens = remember(shelf) { openedOnShelf(shelf) }
    // A recursive screen always includes subfolders, whatever the setting says.
    val withSubs = recursive || settings.librarySubfolders
    // Whether the folder has subfolders decides if the subfolder toggle is offered.
    val scanned = remember(catalog, settings.libraryFolders, settings.libraryExcluded) {
        app.remote.hasSubfolders(settings, path)
    }
    // The opened map is a key, so the order under the opened sort follows shelf changes.
    val entries = remember(catalog, opens, settings.librarySort, settings.libraryFolders, settings.libraryExcluded, withSubs) {
        Folders.sortBooks(app.remote.books(settings, path, withSubs), settings.librarySort, opens)
    }
    val gateTitle = stringResource(R.string.with_subfolders)
    // A recursive screen titles itself with the full path; otherwise the last segment is used, and
    // an empty path falls back to the root label.
    val title = if (recursive) path else path.substringAfterLast('/').ifEmpty { stringResource(R.string.root_folder) }
    // The subfolder label joins the sort label only when subfolders are included and some exist.
    val sub = listOfNotNull(
        bookSortLabel(settings.librarySort),
        gateTitle.takeIf { withSubs && scanned },
    ).joinToString(" · ")
    // Remembered per app so BookList receives the same setter on every recomposition.
    val setSort = remember(app) { { s: BookSort -> app.prefs.librarySort = s } }
    BookList(nav, app, title, entries, sub, bookOrders(setSort),
        // The subfolder toggle is offered only when the folder has subfolders and the screen
        // isn't forced to include them.
        if (recursive || !scanned) emptyList()
        else listOf(MenuItem(stringResource(
            if (withSubs) R.string.this_folder_only else R.string.with_subfolders
        )) { app.prefs.librarySubfolders = !withSubs }),
        withSubs, path, opened = if (settings.librarySort == BookSort.OPENED) opens else null)
}

/** Maps each shelf entry's source to the later of its opened and added times. */
private fun openedOnShelf(shelf: List<Entry>): Map<String, Long> =
    shelf.filter { it.source != null }.associate { it.source!! to maxOf(it.opened, it.added) }
