/*
 * Kept out of the build: another BookList, of one library page, which none of the book lists' callers
 * matches and whose parts (ActionBar, LibraryRows, Status, ErrorLine, openable, downloadedRefs,
 * failedRefs) are missing; BookList.kt is the list they use.
 *
 * Renders a single library page of remote books, with an action bar, an optional header, an
 * optional filter line, the book rows and an error line. The book status is read from app state
 * flows for settings, library contents, pending downloads and failed downloads. Each change to
 * those flows recomposes the page and recomputes the status of every row. Tapping a row starts the
 * open in a coroutine, and any failure lands in local state that is shown under the rows.
 */
package com.syvefen.readersbooks.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syvefen.readersbooks.App
import com.syvefen.readersbooks.R
import com.syvefen.readersbooks.remote.RemoteBook
import kotlinx.coroutines.launch

/**
 * Only the books passed in are shown. By default rows sort by modified time, newest first, and are
 * labelled by title.
 */
@Composable
private fun BookList(
    nav: Nav,
    app: App,
    title: String,
    books: List<RemoteBook>,
    filter: String,
    topMenu: List<MenuItem>,
    bottomMenu: List<MenuItem> = emptyList(),
    selectionMode: Boolean = false,
    folder: String = "",
    progress: Map<String, Long>? = null,
    selectedRef: String? = null,
    showHeader: Boolean = true,
    header: @Composable (() -> Unit)? = null,
    sortKey: (RemoteBook) -> Long = { it.modified },
    titleOf: (RemoteBook) -> String = { it.title },
    subtitleOf: ((RemoteBook) -> String?)? = null,
) {
    val settings by app.prefs.settings.collectAsState()
    // This is the whole library, not just the rows shown; it is used only to work out which refs
    // are already downloaded.
    val shelf by app.library.books.collectAsState()
    val pending by app.downloads.pending.collectAsState()
    val failed by app.downloads.failed.collectAsState()
    val scope = rememberCoroutineScope()
    var showRename by remember { mutableStateOf(false) }
    var renaming by remember { mutableStateOf<RemoteBook?>(null) }
    // Holds the failure from the most recent open attempt, so only one error shows at a time.
    var error by remember { mutableStateOf<Throwable?>(null) }
    // Folder name and date labels for the rows.
    val root = stringResource(R.string.root_folder)
    val yesterday = stringResource(R.string.yesterday)
    // Back pops this page.
    BackHandler { nav.pop() }

    // Opens a book unless it is still pending download and not yet in the library.
    fun open(book: RemoteBook, preferredTitle: String? = null, cachePath: String? = null) {
        // The library is checked first, so a book already stored opens even while its ref is also
        // pending.
        if (app.library.bySource(book.ref) == null && book.ref in pending) return
        // Cleared before each attempt so an earlier failure does not stay on screen while the new
        // one runs.
        error = null
        scope.launch {
            // Uses the settings value current at the moment of the tap.
            openIssue(nav, app, settings, book, preferredTitle, cachePath).onFailure { error = it }
        }
    }

    Page {
    Column(modifier = Modifier.fillMaxSize()) {
        ActionBar(menu = topMenu, bottomMenu = bottomMenu, showHeader = showHeader)
        if (header != null) header()
        Column(modifier = Modifier.padding(14.dp)) {
            // A blank filter draws neither the text nor its spacer.
            filter.takeIf { it.isNotBlank() }?.let {
                Text(it, color = Ink.copy(alpha = 0.65f), fontSize = 13.sp)
                Spacer(Modifier.height(8.dp))
            }
            LibraryRows(
                nav = nav,
                books = books,
                newestFirst = true,
                onOpen = { book -> open(book) },
                onHeader = {},
                statusOf = { book ->
                    when {
                        // Order matters: a book that can be opened shows no status even if its ref
                        // is also among the failed ones. Otherwise failed wins over downloading.
                        openable(book, downloadedRefs(app, shelf), pending, failedRefs(failed)) -> Status.None
                        book.ref in failedRefs(failed) -> Status.Failed
                        else -> Status.Downloading
                    }
                },
                onLongPress = {},
                hidePage = true,
                pageProgress = progress,
                selectionMode = selectionMode,
                moving = folder,
                restRoot = root,
                yesterday = yesterday,
                sortKey = sortKey,
                titleOf = titleOf,
                subtitleOf = subtitleOf,
            )
            // The error is shown below the rows and stays until the next open attempt.
            error?.let { ErrorLine(it) }
        }
    }
    }
}
