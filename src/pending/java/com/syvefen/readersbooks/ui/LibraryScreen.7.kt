/*
 * Compose screens for lists of remote books, plus the suspend routine that opens a single issue.
 * PeriodicalScreen picks one periodical by key and hands its issues to BookList, with a menu item
 * that switches newsstand mode. AllBooksScreen sorts the shown remote books and passes the shelf
 * opening times to BookList. Both screens collect settings and remote state as Compose state, and
 * their remember keys decide when the derived lists are rebuilt. openIssue prefers the shelf copy
 * over a fetch, can look up a chapter on the IO dispatcher, and then either opens the book plainly
 * or saves a position and pushes the book screen.
 */
package com.syvefen.readersbooks.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import com.syvefen.readersbooks.App
import com.syvefen.readersbooks.R
import com.syvefen.readersbooks.books.Entry
import com.syvefen.readersbooks.data.BookSort
import com.syvefen.readersbooks.data.Settings
import com.syvefen.readersbooks.remote.Folders
import com.syvefen.readersbooks.remote.Periodicals
import com.syvefen.readersbooks.remote.RemoteBook
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun PeriodicalScreen(nav: Nav, app: App, key: String) {
    val prefs by app.prefs.settings.collectAsState()
    val index by app.remote.index.collectAsState()
    val kinds by app.remote.kinds.collectAsState()
    // The periodical is rebuilt when the index, the kinds, the folder settings or the key change.
    // It is null when no periodical has this key, and then the issue list is empty and the heading
    // falls back to the news string.
    val periodical = remember(index, kinds, prefs.libraryFolders, prefs.libraryExcluded, key) {
        app.remote.periodicals(prefs, kinds).firstOrNull { it.key == key }
    }
    val issues = periodical?.issues.orEmpty()
    val heading = periodical?.name ?: stringResource(R.string.news)
    // The issue count both selects the plural form and fills it in, and the newest-first label is
    // joined after a dot separator.
    val sub = pluralStringResource(R.plurals.n_issues, issues.size, issues.size) + " · " +
        stringResource(R.string.newest_first)
    val menu = listOf(kioskToggle(app, prefs))
    BookList(
        nav, app, heading, issues, sub, menu,
        issueDate = { b: RemoteBook -> app.remote.issueDate(b, kinds) },
        issueTitle = { b: RemoteBook -> Periodicals.issueTitle(b, app.remote.issueTitle(b, kinds)) },
        // In newsstand mode every issue is titled by its periodical's name, else by its own title
        kioskTitle = if (prefs.newsKiosk) ({ b: RemoteBook ->
            periodical?.name ?: b.title
        }) else null,
    )
}

/** Opens an issue: its shelf copy when it has one, else the book is fetched. Returns the
 *  fetch result as is when it failed. When [headline] is given, the reader opens on the
 *  chapter found for it at [path]; when none is found, the book opens plainly. */
suspend fun openIssue(
    nav: Nav, app: App, s: Settings, b: RemoteBook,
    headline: String? = null, path: String? = null,
): Result<Entry> {
    val book = app.library.bySource(b.ref)
    val entry = book?.let { Result.success(it) } ?: app.downloads.fetch(s, b)
    // A failed fetch is returned unchanged, so no chapter lookup or navigation happens.
    val e = entry.getOrNull() ?: return entry
    // Any exception from the chapter lookup becomes null, so a failed lookup opens the book
    // plainly instead of failing.
    val chapter = if (headline == null) null else withContext(Dispatchers.IO) {
        runCatching { app.library.book(e).chapterOf(path, headline) }.getOrNull()
    }
    // Without a matched chapter the book opens normally; otherwise the position is saved
    // at that chapter before the reader opens.
    if (chapter == null) openBook(nav, e) else {
        // A stored place for the chapter supplies both chapter and offset; without one, the
        // chapter value itself is used with offset 0. Progress is kept, and article is set
        // only for magazine entries.
        app.library.savePosition(
            e.id,
            e.places[chapter]?.chapter ?: chapter,
            e.places[chapter]?.charOffset ?: 0,
            e.progress,
            article = if (e.magazine) chapter else null,
        )
        nav.push(Screen.Book(e.id))
    }
    return entry
}

/**
 * The label and hint name the mode a tap switches to, and a tap stores the negation of the current
 * newsKiosk value.
 */
@Composable
private fun kioskToggle(app: App, prefs: Settings) = MenuItem(
    stringResource(if (prefs.newsKiosk) R.string.plain_list else R.string.newsstand),
    stringResource(if (prefs.newsKiosk) R.string.plain_list_hint else R.string.newsstand_hint),
) { app.prefs.setNewsKiosk(!prefs.newsKiosk) }

/** All shown remote books under the all-books sort. */
@Composable
fun AllBooksScreen(nav: Nav, app: App) {
    val prefs by app.prefs.settings.collectAsState()
    val index by app.remote.index.collectAsState()
    val shelf by app.library.books.collectAsState()
    // Opening times of the shelf books, recomputed when the shelf changes
    val opened = remember(shelf) { openedOnShelf(shelf) }
    // Because opened is a key, a change on the shelf re-sorts the list even when the index is
    // unchanged.
    val remote = remember(index, opened, prefs.allBooksSort, prefs.libraryFolders, prefs.libraryExcluded) {
        Folders.sortBooks(app.remote.shown(prefs), prefs.allBooksSort, opened)
    }
    BookList(nav, app, stringResource(R.string.all_books), remote,
        subtitle = bookSortLabel(prefs.allBooksSort),
        menu = bookOrders { app.prefs.setAllBooksSort(it) }, showAll = true,
        // opening times only when the list sorts by them
        openedOnShelf = if (prefs.allBooksSort == BookSort.OPENED) opened else null)
}
