/*
 * Shows the remote folders as rows that can be toggled into the library selection or, through a
 * per-folder menu, left out. Each change is written straight to app.prefs, and the rows update
 * when the settings flow emits the new values. Leaving the screen, by the system back gesture or
 * the title's back button, compares the current selection with the one captured when the screen
 * opened and syncs quietly only if they differ. Helpers below decide whether a book can be sent
 * and build the file name it gets.
 */
package com.syvefen.readersbooks.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.syvefen.readersbooks.App
import com.syvefen.readersbooks.R
import com.syvefen.readersbooks.books.Entry
import com.syvefen.readersbooks.data.Settings
import com.syvefen.readersbooks.remote.BOOK_EXTENSIONS

@Composable
fun LibraryFoldersScreen(nav: Nav, app: App) {
    val settings by app.prefs.settings.collectAsState()
    val remoteIndex by app.remote.index.collectAsState()
    // Recomputed only when the remote index emits; entries with an empty path are dropped before
    // the list is built.
    val folders = remember(remoteIndex) { app.remote.knownFolders().filter { it.path.isNotEmpty() } }
    val savedFolders = settings.libraryFolders
    val savedExcluded = settings.libraryExcluded
    // Keyless remember captures the pair once, at first composition, so later preference writes
    // leave it untouched; it is the baseline leaveLibraryFolders compares against.
    val opened = remember { settings.libraryFolders to settings.libraryExcluded }
    val menuFor = remember { mutableStateOf<String?>(null) }
    val badgeFor = remember { mutableStateOf<String?>(null) }
    val followed by app.following.folders.collectAsState()
    val rootLabel = stringResource(R.string.root_folder)
    val leftOutLabel = stringResource(R.string.left_out)
    // Both exits go through the same function, so neither path can skip the change check.
    BackHandler { leaveLibraryFolders(settings, opened, app, nav) }

    Page {
        Column(Modifier.fillMaxSize()) {
            ScreenTitle(stringResource(R.string.library_folders), onBack = { leaveLibraryFolders(settings, opened, app, nav) })
            LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(top = 6.dp, bottom = 16.dp)) {
                item {
                    Text(stringResource(R.string.library_folders_hint), style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp))
                }
                item { LibraryFoldersHeader(savedFolders, app) }
                // Keying rows by path keeps each row's state attached to its folder when the list
                // changes.
                items(folders, key = { it.path }) { folder ->
                    FolderRow(folder, folder.path in savedFolders, folder.path in savedExcluded, leftOutLabel,
                        onToggle = {
                            app.prefs.setLibraryFolders(
                                if (folder.path in savedFolders) savedFolders - folder.path else savedFolders + folder.path
                            )
                        },
                        onMore = { menuFor.value = if (folder.path.isEmpty()) rootLabel else folder.path },
                    )
                }
            }
            Box(Modifier.windowInsetsPadding(WindowInsets.navigationBars))
        }
        // The chosen path is both the menu title and the value stored in libraryExcluded.
        val chosen = menuFor.value
        if (chosen != null) {
            val leftOut = chosen in savedExcluded
            // Only one action is offered, undoing whichever state the folder is in, and both
            // actions close the menu by clearing menuFor.
            TextMenu(title = chosen, items = listOf(
                if (leftOut) MenuItem(stringResource(R.string.take_back)) {
                    app.prefs.setLibraryExcluded(savedExcluded - chosen)
                    menuFor.value = null
                } else MenuItem(stringResource(R.string.leave_out), stringResource(R.string.leave_out_hint)) {
                    app.prefs.setLibraryExcluded(savedExcluded + chosen)
                    menuFor.value = null
                },
            ), onDismiss = { menuFor.value = null })
        }
    }
}
/** Leaving the library folders screen: sync only if the selection changed. */
private fun leaveLibraryFolders(settings: Settings, opened: Pair<List<String>, List<String>>, app: App, nav: Nav) {
    // Pair equality compares the lists by content and order, so turning a folder off and on again
    // moves it to the end and still counts as a change.
    val now = settings.libraryFolders to settings.libraryExcluded
    if (now != opened) app.remote.syncQuietly(settings)
    nav.pop()
}

/** The file name a sent book gets: the shared name or the title, sanitised. */
fun sendName(e: Entry): String {
    // The shared name is used only when its extension is a book extension.
    val shared = e.sourceName?.takeIf { it.substringAfterLast('.', "").lowercase() in BOOK_EXTENSIONS }
    // A shared name keeps its own extension case; otherwise the format name is lowercased.
    val fromName = shared?.substringAfterLast('.') ?: e.format.name.lowercase()
    // Forbidden and control characters become spaces, then runs of whitespace collapse, e.g. "A/B:
    // C?" becomes "A B C". The result is cut to 120 characters, and an empty result falls back to
    // "book".
    val base = (shared?.substringBeforeLast('.') ?: e.title)
        .replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]"), " ")
        .trim().replace(Regex("\\s+"), " ").take(120).ifEmpty { "book" }
    return "$base.$fromName"
}
