/*
 * Draws the library screen from the state flows of preferences, the remote index, scan progress,
 * errors and followed folders, and recomputes derived lists only when their inputs change. Until a
 * library is configured it shows account setup rows. After that it lists tools, rows for resuming
 * a scan, a news shelf, the shown folders and every folder in the chosen order. Every scan goes
 * through the local scan function, which on newer Android versions first asks for the notification
 * permission and hands the scan request on to the permission result. Menus are overlays driven by
 * local state: a null or false value hides each one, and its dismiss callback resets it.
 */
package com.syvefen.readersbooks.ui

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.syvefen.readersbooks.App
import com.syvefen.readersbooks.R
import com.syvefen.readersbooks.data.FolderSort
import com.syvefen.readersbooks.remote.Folders

/**
 * Recomposes whenever any collected flow emits. The local menu and prompt state is held with
 * remember, so it survives recomposition but starts empty again when the screen leaves
 * composition.
 */
@Composable
fun LibraryScreen(nav: Nav, app: App) {
    val settings by app.prefs.settings.collectAsState()
    val index by app.remote.index.collectAsState()
    val progress by app.remote.progress.collectAsState()
    val error by app.remote.error.collectAsState()
    var menu by remember { mutableStateOf(false) }
    var ordering by remember { mutableStateOf(false) }
    // Holds the path of the folder whose row menu is open, and following holds the folder reported
    // by homeRows; null means no menu is shown.
    var foldering by remember { mutableStateOf<String?>(null) }
    var following by remember { mutableStateOf<String?>(null) }
    val folders by app.following.folders.collectAsState()
    // Set by LibraryAccountRows and handed to LibraryAccountPrompt, which clears it again through
    // its callback.
    var promptSoon by remember { mutableStateOf<String?>(null) }
    val context = LocalContext.current
    // The same export state is shared by CredentialsRows, which starts an export, and
    // CredentialsExportMenu, which shows it.
    val export = rememberCredentialsExport()
    // Carries the again flag across the permission dialog; null means no scan is waiting for an
    // answer.
    var pendingScan by remember { mutableStateOf<Boolean?>(null) }
    // The scan is requested whether or not the permission was granted.
    val askNotice = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) {
        pendingScan?.let { app.remote.requestScan(settings, it) }
        // Cleared after use so a later permission result with nothing pending requests no scan.
        pendingScan = null
    }

    // Asks for the notification permission first where it is missing; the scan is
    // then requested from the permission result.
    fun scan(again: Boolean) {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions request
        // the scan at once. For example, on API 34 without the grant, scan(true) stores true,
        // opens the dialog, and the result callback then requests the scan with again set to true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            pendingScan = again
            askNotice.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            app.remote.requestScan(settings, again)
        }
    }

    // Pops only away from home; at home, back is left to the system.
    BackHandler(enabled = !nav.atHome) { nav.pop() }
    // Keyed only on the account fields, so it reruns when they change and not on other settings
    // updates. It does nothing while unconfigured or while a scan runs. When the remote does not
    // match the settings it starts a full rescan, otherwise it only refreshes the folder.
    LaunchedEffect(settings.url, settings.username, settings.password) {
        if (!settings.libraryConfigured || progress != null) return@LaunchedEffect
        if (!app.remote.matches(settings)) scan(true)
        else app.remote.refreshFolder(settings)
    }

    Page {
        Column(Modifier.fillMaxSize()) {
            // The back action is null at home, and the ⋯ menu label appears only once a library is
            // configured.
            ScreenTitle(
                stringResource(R.string.library),
                if (nav.atHome) null else { { nav.pop() } },
                if (settings.libraryConfigured) "⋯" else null,
                { menu = true },
            )
            if (!settings.libraryConfigured) {
                // Account setup until a library is configured.
                Column(
                    Modifier.weight(1f).verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Small(
                        stringResource(R.string.library_hint),
                        Modifier.padding(horizontal = rowPadH).padding(top = 16.dp, bottom = 4.dp),
                        maxLines = 12,
                    )
                    LibraryAccountRows(settings) { promptSoon = it }
                    Rule(Modifier.padding(vertical = 8.dp))
                    CredentialsRows(app, settings, export)
                }
            } else {
                // The keys name every setting the folder list depends on, so changing the chosen
                // folders, exclusions, grouping or sort rebuilds it; otherwise the list is reused
                // across recompositions.
                val allFolders = remember(index, settings.libraryFolders, settings.libraryExcluded, settings.libraryTopFolders, settings.folderSort) {
                    app.remote.folders(settings)
                }
                val allShown = remember(index, settings.libraryFolders, settings.libraryExcluded) {
                    app.remote.shown(settings)
                }
                // Known folders with a non-empty path; their count decides whether the
                // folder-picking offer appears.
                val shared = remember(index) { app.remote.knownFolders().filter { it.path.isNotEmpty() } }
                val readKinds by app.remote.kinds.collectAsState()
                val order by app.remote.sorting.collectAsState()
                val bookmarked by app.library.books.collectAsState()
                // Also keyed on readKinds, because the feed is filtered by them.
                val feed = remember(index, readKinds, settings.libraryFolders, settings.libraryExcluded) {
                    app.remote.news(settings, readKinds)
                }
                // Re-matches bookmarked books against the index whenever the index or progress
                // changes; bookmarked is not a key, so a change to the books alone does not rerun
                // it.
                LaunchedEffect(index, progress) {
                    app.library.matchRemote(index, settings, bookmarked)
                }
                LazyColumn(
                    Modifier.weight(1f),
                    contentPadding = PaddingValues(top = 6.dp, bottom = 16.dp),
                ) {
                    // homeRows reports a folder through the callback, which opens the
                    // followed-folder menu.
                    homeRows(nav, app) { following = it }
                    item("tools") {
                        LibraryTools(
                            progress = progress,
                            index = index,
                            shown = allShown,
                            onSearch = { nav.push(Screen.Search) },
                            onScan = { scan(false) },
                            onStop = { app.remote.cancel() },
                        )
                    }
                    // Falls back to toString for an exception that has no message.
                    error?.let { e ->
                        item { Hint(e.message ?: e.toString()) }
                    }
                    // Offers picking library folders once a finished scan found several.
                    if (progress == null && index.complete && index.scannedAt > 0L &&
                        !settings.libraryFoldersAsked && settings.libraryFolders.isEmpty() && shared.size > 1
                    ) {
                        item {
                            // Marks the question as asked before navigating, so this row does not
                            // come back.
                            LibraryRow(
                                label = stringResource(R.string.library_folders),
                                details = shared.size.toString(),
                                onClick = {
                                    app.prefs.setLibraryFoldersAsked(true)
                                    nav.push(Screen.LibraryFolders)
                                },
                            )
                        }
                    }
                    // An interrupted scan: one ran before but the index is not complete. It shows
                    // the books found so far, and scan(false) continues rather than restarting.
                    if (progress == null && !index.complete && index.scannedAt > 0L) {
                        item {
                            LibraryRow(
                                label = stringResource(R.string.continue_scan),
                                details = index.books.size.toString(),
                                onClick = { scan(false) },
                            )
                        }
                    }
                    // A finished scan that left failures; the row shows how many failed and
                    // retries without a full rescan.
                    if (progress == null && index.complete && index.failed.isNotEmpty()) {
                        item {
                            LibraryRow(
                                label = stringResource(R.string.continue_scan),
                                details = index.failed.size.toString(),
                                onClick = { scan(false) },
                            )
                        }
                    }
                    // The empty hint needs a finished earlier scan, no running scan and no shown
                    // error, so it never appears before the first scan or during one.
                    if (allFolders.isEmpty() && progress == null && error == null &&
                        index.complete && index.scannedAt > 0L
                    ) {
                        item { Hint(stringResource(R.string.no_books_found)) }
                    }
                    if (allShown.isNotEmpty()) {
                        item("drive") { Rule(Modifier.padding(vertical = 8.dp)) }
                    }
                    if (feed.isNotEmpty()) {
                        item { NewsShelf(app, nav, feed, readKinds, order) }
                    }
                    if (allShown.isNotEmpty()) {
                        item { ShownFolders(allShown, nav) }
                    }
                    // Keyed by path so rows keep their identity when the order changes; LazyColumn
                    // requires these keys to be unique.
                    items(allFolders, key = { it.path }) { folder ->
                        LibraryRow(
                            label = folder.path,
                            onClick = { nav.push(Screen.Folder(folder.path, settings.libraryTopFolders)) },
                            onMenu = { foldering = folder.path },
                        )
                    }
                }
            }
            // Reserves the navigation bar inset below the content.
            Box(Modifier.windowInsetsPadding(WindowInsets.navigationBars))
        }
        // Offers follow or unfollow depending on whether any followed entry has exactly this
        // folder path.
        foldering?.let { folder ->
            val follows = folders.any { it.folder == folder }
            val rows = mutableListOf<MenuItem>()
            if (follows) rows += MenuItem(stringResource(R.string.unfollow_folder), action = { app.following.unfollow(folder) })
            else rows += MenuItem(stringResource(R.string.follow_folder), stringResource(R.string.follow_folder_hint), { app.following.follow(folder) })
            // Leaving a folder out takes no confirmation.
            rows += MenuItem(stringResource(R.string.leave_out), stringResource(R.string.leave_out_hint)) {
                // Adds the folder to the exclusions; that setting is a key of allFolders and
                // allShown, so the folder drops out of both. The menu is then closed explicitly.
                app.prefs.setLibraryExcluded(settings.libraryExcluded + folder)
                foldering = null
            }
            TextMenu(folder, rows, { foldering = null })
        }
        // The callback closes the menu; each item only navigates or unfollows.
        following?.let { folder ->
            TextMenu(
                folder,
                listOf(
                    MenuItem(stringResource(R.string.issues_on_phone), action = {
                        nav.push(Screen.Issues(folder = folder))
                    }),
                    // Opens grouped when grouping is on and the folder is a top folder.
                    MenuItem(stringResource(R.string.whole_folder), action = {
                        nav.push(Screen.Folder(folder, settings.libraryTopFolders && Folders.top(folder) == folder))
                    }),
                    MenuItem(stringResource(R.string.unfollow_folder), action = {
                        app.following.unfollow(folder)
                    }),
                ),
                { following = null },
            )
        }
        // listOfNotNull drops the conditional entries. The scan item becomes a stop action while
        // progress is non-null, and search is offered only when the index has books.
        if (menu) TextMenu(
            null,
            listOfNotNull(
                // Only when no scan runs and the index is unfinished or has failures.
                if (progress == null && (!index.complete || index.failed.isNotEmpty())) MenuItem(stringResource(R.string.continue_scan), action = { scan(false) }) else null,
                if (progress == null) MenuItem(stringResource(R.string.scan_again), action = { scan(true) })
                else MenuItem(stringResource(R.string.stop_scan), action = { app.remote.cancel() }),
                MenuItem(
                    stringResource(if (settings.libraryTopFolders) R.string.every_folder else R.string.group_top),
                    stringResource(if (settings.libraryTopFolders) R.string.every_folder_hint else R.string.group_top_hint),
                    { app.prefs.setLibraryTopFolders(!settings.libraryTopFolders) },
                ),
                MenuItem(stringResource(R.string.order), folderSortLabel(settings.folderSort), { ordering = true }),
                if (index.books.isNotEmpty()) MenuItem(stringResource(R.string.search), action = { nav.push(Screen.Search) }) else null,
                MenuItem(stringResource(R.string.library_folders), action = { nav.push(Screen.LibraryFolders) }),
                MenuItem(stringResource(R.string.settings), action = { nav.push(Screen.Settings) }),
            ),
            { menu = false },
        )
        // One entry per FolderSort value; choosing one sets the sort, which is a key of
        // allFolders, so the list reorders.
        if (ordering) TextMenu(
            stringResource(R.string.order),
            FolderSort.entries.map { sort -> MenuItem(folderSortLabel(sort), action = { app.prefs.setFolderSort(sort) }) },
            { ordering = false },
        )
        // Always composed; it receives promptSoon and clears it through the callback.
        LibraryAccountPrompt(app, settings, promptSoon) { promptSoon = null }
        CredentialsExportMenu(export)
    }
}
