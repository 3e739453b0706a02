/*
 * Turns failures, dates and sort options into display text for the library screens.
 * Errors are sorted first by login rejection, then by the connection exception types in offline,
 * and otherwise shown with their own message. Sort enums map to string resources, and bookOrders
 * builds one menu item per BookSort value.
 */
package com.syvefen.readersbooks.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.syvefen.readersbooks.App
import com.syvefen.readersbooks.R
import com.syvefen.readersbooks.books.BookFormat
import com.syvefen.readersbooks.books.Entry
import com.syvefen.readersbooks.data.BookSort
import com.syvefen.readersbooks.data.Credentials
import com.syvefen.readersbooks.data.CredentialsShare
import com.syvefen.readersbooks.data.FolderSort
import com.syvefen.readersbooks.data.Settings
import com.syvefen.readersbooks.remote.BOOK_EXTENSIONS
import com.syvefen.readersbooks.remote.Folders
import com.syvefen.readersbooks.remote.Followed
import com.syvefen.readersbooks.remote.Periodicals
import com.syvefen.readersbooks.remote.RemoteBook
import com.syvefen.readersbooks.remote.Unauthorized
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.foundation.text.KeyboardOptions

/**
 * True when the throwable means the host could not be reached at all,
 * as opposed to the server rejecting the request.
 */
fun offline(e: Throwable) =
    e is UnknownHostException || e is ConnectException ||
        e is NoRouteToHostException || e is SocketTimeoutException

/**
 * Message for a failed library listing: wrong login, no connection
 * (see [offline]), or the underlying error.
 */
@Composable
internal fun errorText(e: Throwable): String = when {
    // Checked before offline, so a login rejection always gets the login message.
    e is Unauthorized -> stringResource(R.string.wrong_login)
    offline(e) -> stringResource(R.string.offline_list)
    else -> stringResource(R.string.library_error, e.message ?: e.javaClass.simpleName)
}

/**
 * Message for a failed download: wrong login, no connection (see [offline]),
 * or the underlying error message.
 */
@Composable
internal fun fetchError(e: Throwable): String = when {
    e is Unauthorized -> stringResource(R.string.wrong_login)
    // Offline uses its own download string; other errors fall back to the reader_unsupported text
    // when the message is null, where errorText uses the class name.
    offline(e) -> stringResource(R.string.offline_drive)
    else -> stringResource(R.string.download_failed, e.message ?: stringResource(R.string.reader_unsupported))
}

/** Short readable date starting from epoch millis. */
internal fun dateLabel(millis: Long): String = if (millis == 0L) "" else
    Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault())
        .format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM))

/**
 * Exhaustive over the enum, so a new FolderSort value needs a label here to compile.
 */
@Composable private fun folderSortLabel(sort: FolderSort) = when (sort) {
    FolderSort.NAME -> stringResource(R.string.sort_name)
    FolderSort.NEWEST -> stringResource(R.string.sort_newest)
    FolderSort.COUNT -> stringResource(R.string.sort_count)
}

@Composable private fun bookSortLabel(sort: BookSort) = when (sort) {
    BookSort.NEWEST -> stringResource(R.string.sort_newest)
    BookSort.OLDEST -> stringResource(R.string.sort_oldest)
    BookSort.NAME -> stringResource(R.string.sort_name)
    BookSort.AUTHOR -> stringResource(R.string.sort_author)
    BookSort.OPENED -> stringResource(R.string.sort_opened)
}

/**
 * Menu order follows BookSort.entries, and each item passes its own value to onSet.
 */
@Composable private fun bookOrders(onSet: (BookSort) -> Unit) = BookSort.entries.map {
    MenuItem(bookSortLabel(it)) { onSet(it) }
}

/*
 * Draws the library screen from the state flows of preferences, the remote index, scan progress,
 * errors and followed folders, and recomputes derived lists only when their inputs change. Until a
 * library is configured it shows account setup rows. After that it lists tools, rows for resuming
 * a scan, a news shelf, the shown folders and every folder in the chosen order. Every scan goes
 * through the local scan function, which on newer Android versions first asks for the notification
 * permission and hands the scan request on to the permission result. Menus are overlays driven by
 * local state: a null or false value hides each one, and its dismiss callback resets it.
 */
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
    // The same values as State, for the rows that read them when they are drawn or tapped.
    val settingsState = rememberUpdatedState(settings)
    val indexState = rememberUpdatedState(index)
    val progressState = rememberUpdatedState(progress)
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
    val pendingScanState = remember { mutableStateOf<Boolean?>(null) }
    var pendingScan by pendingScanState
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
        requestLibraryScan(context, askNotice, app, pendingScanState, settingsState, again)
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
                val bookmarked by app.library.books.collectAsState()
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
                        ScanStatusItem(
                            progressState, indexState, allShown, nav, context, askNotice, app, settingsState, pendingScanState,
                        ).Content()
                    }
                    // A wrong login, no connection, or the error's own message.
                    error?.let { e ->
                        item { Hint(errorText(e)) }
                    }
                    // Offers picking library folders once a finished scan found several.
                    if (progress == null && index.complete && index.scannedAt > 0L &&
                        !settings.libraryFoldersAsked && settings.libraryFolders.isEmpty() && shared.size > 1
                    ) {
                        item { FoldersOfferItem(shared, app, nav).Content() }
                    }
                    // An interrupted scan: one ran before but the index is not complete. It shows
                    // the books found so far, and scan(false) continues rather than restarting.
                    if (progress == null && !index.complete && index.scannedAt > 0L) {
                        item { ContinueScanItem(context, askNotice, app, settingsState, indexState, pendingScanState).Content() }
                    }
                    // A finished scan that left failures; the row shows how many failed and
                    // retries without a full rescan.
                    if (progress == null && index.complete && index.failed.isNotEmpty()) {
                        item { FoldersUnreadItem(context, askNotice, app, settingsState, indexState, pendingScanState).Content() }
                    }
                    // The empty hint needs a finished earlier scan, no running scan and no shown
                    // error, so it never appears before the first scan or during one.
                    if (allFolders.isEmpty() && progress == null && error == null &&
                        index.complete && index.scannedAt > 0L
                    ) {
                        item { NoBooksFound() }
                    }
                    if (allShown.isNotEmpty()) {
                        item("drive") { OnTheDrive() }
                    }
                    // The news shelf (NewsScreens.kt), once some shown books are known to be issues.
                    if (allShown.isNotEmpty()) {
                        item("news") { LibraryNews(app, nav, settings, index) }
                    }
                    if (allShown.isNotEmpty()) {
                        item { AllBooksRow(allShown, nav) }
                    }
                    // Keyed by path so rows keep their identity when the order changes; LazyColumn
                    // requires these keys to be unique.
                    items(allFolders, key = { it.path }) { folder ->
                        LibraryRow(
                            folder, settings,
                            onClick = {
                                // Grouped when top folders are on, except for the root.
                                nav.push(Screen.Folder(folder.path, settings.libraryTopFolders && folder.path.isNotEmpty()))
                            },
                            onMenu = if (folder.path.isEmpty()) null else { { foldering = folder.path } },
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

/*
 * Builds pieces of the library screen: a helper that starts a library scan, and two composables
 * for rows of tools. The scan helper either calls the remote scan at once or, on Android 13+
 * without notification permission, stores the force flag in shared state and opens the permission
 * prompt instead. ToolButtons and ToolNote read the theme from LocalColors and LocalTypo, so they
 * must sit under providers for those locals.
 */
// Requests a library scan. On Android 13+ without notification permission, it
// first remembers the force flag and asks for the permission instead.
internal fun requestLibraryScan(
    context: Context,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    app: App,
    pendingRequested: MutableState<Boolean?>,
    latestSettings: State<Settings>,
    force: Boolean,
) {
    // The version check runs first and short-circuits, so POST_NOTIFICATIONS is only checked on
    // API 33+, where it is a runtime permission.
    val needAsk = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
    if (needAsk) {
        // The flag is stored before launching, so the caller's state already holds it when the
        // permission result comes back.
        pendingRequested.value = force
        launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
    } else {
        // Settings are read through State at call time, so the newest values are sent rather than
        // ones captured earlier.
        app.remote.requestScan(latestSettings.value, force)
    }
}

// A row of equal-width utility buttons: filled tiles when the theme uses tiles,
// otherwise a bordered box. Fills the width and shares it evenly.
@Composable
internal fun ToolButtons(items: List<Pair<String, () -> Unit>>) {
    // The tiles flag picks the outer padding, corner radius, fill and outline together.
    val c = LocalColors.current
    // Non-tile rows inset less than normal rows: if rowPadH were 20dp, the inset would be 14dp.
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = if (c.tiles) tileGap else (rowPadH - 6.dp)),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Each item gets its own interaction source, so pressing one button changes only that
        // button's fill; remember here is tied to the item's place in the loop.
        items.forEach { (label, onClick) ->
            val interactionSource = remember { MutableInteractionSource() }
            val isPressed by interactionSource.collectIsPressedAsState()
            val corner = if (c.tiles) tileCorner else 10.dp
            // weight(1f) splits the width left after the 10dp gaps: three buttons lose 20dp to
            // gaps, and each takes a third of the rest.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(corner))
                    .background(
                        if (c.tiles) {
                            if (isPressed) c.press else c.tile   // pressed color while held
                        } else {
                            Color.Transparent
                        },
                    )
                    .then(
                        if (c.tiles) {
                            // No outline with tiles: the fill alone separates the
                            // buttons, and it changes while held for feedback.
                            Modifier
                        } else {
                            Modifier.border(1.dp, c.rule, RoundedCornerShape(corner))
                        },
                    )
                    .clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
                    .padding(vertical = 14.dp),
                contentAlignment = Alignment.Center,
            ) {
                // Slightly larger than the small text.
                T(label, size = LocalTypo.current.small * 1.15f, align = TextAlign.Center, maxLines = 1)
            }
        }
    }
}

// A tappable note row: a "›"-prefixed line with a hint below it.
@Composable
internal fun ToolNote(text: String, hint: String, onClick: () -> Unit) {
    // The click is applied before the padding, so the padded area responds to taps too.
    Column(
        modifier = Modifier.fillMaxWidth().noRippleClickable(onClick = onClick).padding(horizontal = rowPadH, vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The note and its hint are each capped at two lines, which bounds the row's height.
        T("› $text", size = LocalTypo.current.small * 1.1f, align = TextAlign.Start, maxLines = 2)
        Small(hint, maxLines = 2, align = TextAlign.Start)
    }
}




/*
 * Builds the library home list: a section header composable plus an extension that adds three
 * keyed rows to a lazy list. Each row collects its own app state flow, so a change to books or
 * followed folders recomposes only the rows that read it.
 */
@Composable
internal fun SectionLabel(text: String) {
    Column(Modifier.fillMaxWidth().padding(top = 18.dp, bottom = 2.dp)) {
        Rule(Modifier.padding(horizontal = rowPadH))
        // Uppercasing with Locale.ROOT keeps labels the same on every device locale, such as
        // Turkish, where default casing maps "i" differently.
        Small(
            text.uppercase(Locale.ROOT),
            Modifier.padding(horizontal = rowPadH).padding(top = 10.dp),
            maxLines = 1,
            align = TextAlign.Start
        )
    }
}



private fun LazyListScope.homeRows(nav: Nav, app: App, onFollowMenu: (String) -> Unit) {
    // Continue reading: the most recently opened book, if any was opened.
    item("home-continue") {
        val books by app.library.books.collectAsState()
        // Books with opened 0 are never picked. With opened values 0, 5 and 9 the row shows the
        // book at 9. No opened book gives null, and the row is skipped.
        val cur = remember(books) { books.filter { it.opened > 0 }.maxByOrNull { it.opened } }
        if (cur != null) {
            val title = cur.title
            val tail = "${stringResource(R.string.continue_reading)} · ${cur.progress}%"
            // The lambda is remembered per book, so the row gets the same click handler until the
            // book changes.
            val open = remember(nav, cur) { { openBook(nav, cur) } }
            TextRow(text = title, small = tail, onClick = open)
        }
    }
    item("home-followed") {
        val folders by app.following.folders.collectAsState()
        Column {
            // Every folder is composed at once inside this single lazy item, not lazily.
            folders.forEach { f ->
                val onFollow = remember(onFollowMenu, f) { { onFollowMenu(f.folder) } }
                FollowedRow(nav, app, f, onFollow)
            }
        }
    }
    item("home-shelf") {
        val books by app.library.books.collectAsState()
        val label = stringResource(R.string.on_this_phone)
        // books.size is passed as the plural quantity and again as the format argument.
        val tail = pluralStringResource(R.plurals.n_books, books.size, books.size)
        val open = remember(nav) { { nav.push(Screen.Shelf) } }
        TextRow(text = label, small = tail, onClick = open)
    }
}

/*
 * Shows the library UI: a row for one followed remote folder and a screen listing the books in a
 * library folder. Both read app state flows (settings, remote index, library shelf) with
 * collectAsState. They cache derived values with remember keyed on those flows, so a change in any
 * of them recomputes the results. The row picks its status line from fetch progress, fetch failure
 * or the last check time, and its action launches fetchFollowed in a scope tied to the
 * composition. The folder screen sorts remote books using a per-source map of opened times taken
 * from the shelf.
 */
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
        withSubs, path, opened = if (settings.librarySort == BookSort.OPENED) opens else null,
        searchable = true)
}

/** Maps each shelf entry's source to the later of its opened and added times. */
private fun openedOnShelf(shelf: List<Entry>): Map<String, Long> =
    shelf.filter { it.source != null }.associate { it.source!! to maxOf(it.opened, it.added) }

/*
 * Compose screens for lists of remote books, plus the suspend routine that opens a single issue.
 * PeriodicalScreen picks one periodical by key and hands its issues to BookList, with a menu item
 * that switches newsstand mode. AllBooksScreen sorts the shown remote books and passes the shelf
 * opening times to BookList. Both screens collect settings and remote state as Compose state, and
 * their remember keys decide when the derived lists are rebuilt. openIssue prefers the shelf copy
 * over a fetch, can look up a chapter on the IO dispatcher, and then either opens the book plainly
 * or saves a position and pushes the book screen.
 */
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
        order = bookSortLabel(prefs.allBooksSort),
        orders = bookOrders { app.prefs.setAllBooksSort(it) }, showFolder = true, searchable = true,
        // opening times only when the list sorts by them
        opened = if (prefs.allBooksSort == BookSort.OPENED) opened else null)
}

/*
 * Builds the book search screen by combining three state flows (settings, the remote index and the
 * local shelf) into one filtered and sorted list. It hands that list to the shared BookList, with
 * the query field as its header. Picking a sort order stores it through prefs; the new settings
 * value then flows back and re-runs the search.
 */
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
        books = results,
        order = if (query.isBlank()) "" else
            pluralStringResource(R.plurals.n_books, results.size, results.size) + " · " +
                bookSortLabel(settings.allBooksSort),
        orders = bookOrders { app.prefs.setAllBooksSort(it) },
        showFolder = true,
        opened = if (settings.allBooksSort == BookSort.OPENED) opened else null,
        empty = if (query.isBlank()) null
        else stringResource(R.string.no_book_matches),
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

/** A one-line text field in the palette, with [hint] while it is empty; [keyboard] names the
 *  keyboard's action key. */
@Composable
private fun ReaderTextField(
    value: String,
    onValueChange: (String) -> Unit,
    hint: String,
    modifier: Modifier = Modifier,
    keyboard: ImeAction = ImeAction.Default,
) {
    val colors = LocalColors.current
    val typo = LocalTypo.current
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        singleLine = true,
        textStyle = TextStyle(color = colors.fg, fontFamily = typo.family, fontSize = typo.tile),
        cursorBrush = SolidColor(colors.accent),
        keyboardOptions = KeyboardOptions(imeAction = keyboard),
        modifier = modifier.border(1.dp, colors.rule, RoundedCornerShape(6.dp)).padding(10.dp),
        decorationBox = { field ->
            Box {
                if (value.isEmpty()) Small(hint, maxLines = 1)
                field()
            }
        },
    )
}



/*
 * Shows the remote folders as rows that can be toggled into the library selection or, through a
 * per-folder menu, left out. Each change is written straight to app.prefs, and the rows update
 * when the settings flow emits the new values. Leaving the screen, by the system back gesture or
 * the title's back button, compares the current selection with the one captured when the screen
 * opened and syncs quietly only if they differ. A helper below builds the file name a sent book
 * gets.
 */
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
    val rootLabel = stringResource(R.string.root_folder)
    val leftOutLabel = stringResource(R.string.left_out)
    // Both exits go through the same function, so neither path can skip the change check.
    BackHandler { leaveLibraryFolders(settings, opened, app, nav) }

    Page {
        Column(Modifier.fillMaxSize()) {
            ScreenTitle(stringResource(R.string.library_folders), onBack = { leaveLibraryFolders(settings, opened, app, nav) })
            LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(top = 6.dp, bottom = 16.dp)) {
                item { LibraryFoldersHint() }
                item { LibraryFoldersHeader(savedFolders, app) }
                // Keying rows by path keeps each row's state attached to its folder when the list
                // changes.
                items(folders.size, key = { folders[it].path }) { i ->
                    with(FolderListItem(folders, savedFolders, savedExcluded, leftOutLabel, app, rootLabel, menuFor)) {
                        Content(i)
                    }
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
    val extension = shared?.substringAfterLast('.') ?: e.format.name.lowercase()
    // Forbidden and control characters become spaces, then runs of whitespace collapse, e.g. "A/B:
    // C?" becomes "A B C". The result is cut to 120 characters, and an empty result falls back to
    // "book".
    val base = (shared?.substringBeforeLast('.') ?: e.title)
        .replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]"), " ")
        .trim().replace(Regex("\\s+"), " ").take(120).ifEmpty { "book" }
    return "$base.$extension"
}

/*
 * Shows a send-to-library screen for the book with the given id, listing candidate folders and the
 * sending state. Settings, the remote index and the book list are collected as Compose state. The
 * folder list is rebuilt only when the index or the relevant settings change. Three remembered
 * states (sending, failed, done) and the coroutine scope are handed to every folder row, and the
 * screen redraws from those states.
 */
// Lists the library folders a book can be sent to and shows the sending state.
@Composable
fun SendToLibraryScreen(nav: Nav, app: App, id: String) {
  val settings by app.prefs.settings.collectAsState()
  val settingsState = rememberUpdatedState(settings)
  val index by app.remote.index.collectAsState()
  val books by app.library.books.collectAsState()
  val entry = books.firstOrNull { it.id == id }
  val scope = rememberCoroutineScope()
  val sending = remember { mutableStateOf(false) }
  val failed = remember { mutableStateOf<Throwable?>(null) }
  val done = remember { mutableStateOf<String?>(null) }
  val rootLabel = stringResource(R.string.root_folder)
  val fallback = stringResource(R.string.last_time)
  // Maps each known remote folder path to its count, recomputed only when the index changes.
  val counts = remember(index) { app.remote.knownFolders().associate { it.path to it.count } }
  // Candidates are the known remote paths, the configured library folders and the empty path. Only
  // those Folders.inLibrary accepts are kept, and anything under transcriptions is dropped. The
  // saved send folder sorts first, because false orders before true, and the rest sort
  // case-insensitively. For example, sendFolder "b" with ["C", "a", "b"] gives b, a, C.
  val folders = remember(index, settings.libraryFolders, settings.libraryExcluded, settings.sendFolder) {
    (counts.keys + settings.libraryFolders + "").filter {
          Folders.inLibrary(settings.libraryFolders, it, settings.libraryExcluded) && !Folders.under("transcriptions", it)
      }.distinct().sortedWith(compareBy({ it != settings.sendFolder }, { it.lowercase() }))
  }
  BackHandler { nav.pop() }
  // If the book is no longer in the library, the screen pops and draws nothing.
  LaunchedEffect(entry == null) { if (entry == null) nav.pop() }
  if (entry == null) return
  Page {
      Column(Modifier.fillMaxSize()) {
          ScreenTitle(title = stringResource(R.string.send_to_library), onBack = { nav.pop() })
          LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(top = 6.dp, bottom = 16.dp)) {
              item { entryHeader(entry) }
              // Once done is set, the completion message replaces the hint and the folder rows,
              // while any error stays visible.
              done.value?.let { d -> item { doneMessage(entry, d, rootLabel) } }
              if (done.value == null) item { sendingHint() }
              if (sending.value) item { sendingProgress() }
              failed.value?.let { f -> item { errorMessage(f) } }
              if (done.value == null) {
                  // Paths are used as item keys, which must be unique, so the distinct() call
                  // above is required.
                  items(folders.size, key = { folders[it] }) { i ->
                      with(SendToLibraryScreenItem(folders, counts, fallback, scope, app, settingsState, entry, rootLabel, sending, done, failed)) {
                          Content(i)
                      }
                  }
              }
          }
          // Keeps the list clear of the navigation bar.
          Box(Modifier.windowInsetsPadding(WindowInsets.navigationBars))
      }
  }
}







/*
 * Sends an entry to a remote library folder. sendToLibrary shares sending, done and failed state
 * with its caller and updates it from a coroutine.
 */
// Sends the entry to the library folder once; ignored while sending or after a successful send.
internal fun sendToLibrary(
  folder: String,
  scope: CoroutineScope,
  sending: MutableState<Boolean>,
  done: MutableState<String?>,
  failed: MutableState<Throwable?>,
  app: App,
  entry: Entry,
  settings: State<Settings>,
) {
  if (sending.value || done.value != null) return
  // Set before the coroutine starts, so a second call made at once is turned away by the guard
  // above.
  sending.value = true
  // Clears the error from an earlier attempt, so a retry starts with no failure shown.
  failed.value = null
  scope.launch {
    val result = runCatching { withContext(Dispatchers.IO) { SendRemoteBook(app, folder, entry, settings)(this) } }
    // Reset on success and failure alike; after a failure done stays null, so the send can be
    // tried again.
    sending.value = false
    result
      .onSuccess { book ->
        app.library.link(entry.id, book.ref, book.name)
        app.prefs.sendFolder = folder
        app.highlights.place(entry.id)
        // Set last, so done only becomes non-null after the link, the folder and the highlights
        // are stored.
        done.value = folder
      }.onFailure { failed.value = it }
  }
}
