/*
 * The shelf screen's body (ShelfScreen in Screens.kt gathers its state): the title with the main
 * menu, the books in the chosen order with magazines of two or more issues gathered on one card,
 * the import status, the "open a book" and library rows, and the menus for the order, for one
 * book and for confirming a removal. Also the ways a shelf book opens and a picked file arrives.
 */
package com.syvefen.readersbooks.ui

import android.net.Uri
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.syvefen.readersbooks.App
import com.syvefen.readersbooks.R
import com.syvefen.readersbooks.books.BookFormat
import com.syvefen.readersbooks.books.Entry
import com.syvefen.readersbooks.books.Magazines
import com.syvefen.readersbooks.data.Settings
import com.syvefen.readersbooks.data.ShelfSort
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Opens a shelf book: a magazine on its contents, any other book in the reader. */
fun openBook(nav: Nav, e: Entry) {
    nav.push(if (e.magazine) Screen.Chapters(e.id) else Screen.Book(e.id))
}

/** Opens the list of a magazine's issues; [key] is the magazine's [Magazines.key]. */
fun Nav.openMagazine(key: String) {
    push(Screen.Issues(magazine = key))
}

/**
 * Imports the picked document on the IO dispatcher, then ends the importing state, records
 * whether the import failed and opens the book if it succeeded (see [openBook]).
 */
internal suspend fun importPicked(nav: Nav, app: App, uri: Uri) {
    val r = withContext(Dispatchers.IO) { app.library.import(uri) }
    // The flags are set before navigating, so success and failure both end the importing state.
    nav.importing = false
    nav.importFailed = r.isFailure
    r.getOrNull()?.let { openBook(nav, it) }
}

/** Can this book be sent as it is? */
fun canSend(s: Settings, e: Entry): Boolean =
    s.libraryConfigured && e.format != BookFormat.TXT &&
        e.source?.let { it.startsWith("http://") || it.startsWith("https://") } != true

/**
 * The shelf's body. [books] is the whole shelf, [entries] the same books in the chosen order,
 * [subtitle] the line over them and [sortName] the name of the order. [bookMenu] holds the book
 * whose menu is open, [confirmRemove] the book whose removal waits for its confirmation. [pick]
 * opens the document picker.
 */
@Composable
internal fun ShelfContent(
    nav: Nav,
    app: App,
    books: List<Entry>,
    entries: List<Entry>,
    subtitle: String,
    sortName: String,
    colors: ReaderColors,
    typo: ReaderTypography,
    settings: Settings,
    bookMenu: MutableState<Entry?>,
    confirmRemove: MutableState<Entry?>,
    pick: () -> Unit,
) {
    var menu by remember { mutableStateOf(false) }
    var orderMenu by remember { mutableStateOf(false) }
    // Magazines with two or more issues on the shelf take one card, at the place of their first
    // issue in the chosen order; lone issues stay plain rows.
    val rows = remember(entries) {
        val groups = Magazines.groups(entries)
        val seen = HashSet<String>()
        buildList<Any> {
            for (e in entries) {
                val key = if (e.magazine) Magazines.key(e.title) else null
                val issues = key?.let { groups[it] }
                if (key == null || issues == null) add(e)
                else if (seen.add(key)) add(MagazineLine(key, issues))
            }
        }
    }
    Column(Modifier.fillMaxSize(), Arrangement.Top, Alignment.Start) {
        // The "⋯" action in the title opens the main menu.
        ScreenTitle(stringResource(R.string.shelf), null, "⋯", { menu = true })
        // weight(1f) gives the list all the height left over, which keeps the rule and the
        // action rows pinned at the bottom however long the shelf is.
        LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(0.dp, 6.dp, 0.dp, 16.dp)) {
            // Status line while an import runs or after it failed.
            if (nav.importing) {
                item("importing") { Hint(stringResource(R.string.importing)) }
            } else if (nav.importFailed) {
                item("import-failed") { Hint(stringResource(R.string.import_failed)) }
            }
            // The empty message checks the full book list, and is held back during an import so
            // the first book isn't preceded by a brief "empty" flash. Otherwise the count line.
            if (books.isEmpty()) {
                if (!nav.importing) item("empty") {
                    Small(
                        stringResource(R.string.empty_shelf),
                        Modifier.padding(horizontal = rowPadH, vertical = rowPadV),
                        maxLines = 4,
                    )
                }
            } else {
                item("room") {
                    Small(subtitle, Modifier.padding(horizontal = rowPadH).padding(top = 8.dp, bottom = 4.dp), maxLines = 1)
                }
            }
            // Rows are keyed so a re-sort moves rows rather than rebinding them.
            items(rows, key = { if (it is Entry) it.id else "magazine:" + (it as MagazineLine).key }) { row ->
                when (row) {
                    is Entry -> ShelfBook(
                        row,
                        onOpen = { openBook(nav, row) },
                        onLongPress = { bookMenu.value = row },
                    )
                    is MagazineLine -> MagazineCard(row, nav, typo)
                }
            }
        }
        Rule()
        TextRow(text = stringResource(R.string.open_book), style = typo.title, onClick = pick)
        // The Library row appears only once a library is configured.
        if (settings.libraryConfigured) {
            TextRow(text = stringResource(R.string.library), style = typo.title, onClick = { nav.push(Screen.Library) })
        }
        // This empty box takes the navigation bar inset, so the last action row sits above the
        // system bar instead of under it.
        Box(Modifier.windowInsetsPadding(WindowInsets.navigationBars))
    }
    if (menu) {
        TextMenu(
            title = null,
            items = listOf(
                MenuItem(stringResource(R.string.open_book), action = pick),
                MenuItem(stringResource(R.string.library)) { nav.push(Screen.Library) },
                MenuItem(stringResource(R.string.order), sortName) { orderMenu = true },
            ),
            onDismiss = { menu = false },
            footer = listOf(
                // Offers the theme opposite to the current one.
                MenuItem(stringResource(if (colors.isDark) R.string.theme_light else R.string.theme_dark)) {
                    app.prefs.toggleTheme(currentlyDark = colors.isDark)
                },
                MenuItem(stringResource(R.string.settings)) { nav.push(Screen.Settings) },
            ),
        )
    }
    if (orderMenu) {
        // One item per ShelfSort value, in declaration order.
        TextMenu(
            title = stringResource(R.string.order),
            items = ShelfSort.entries.map { sort ->
                MenuItem(shelfSortLabel(sort)) { app.prefs.setShelfSort(sort = sort) }
            },
            onDismiss = { orderMenu = false },
        )
    }
    // The per-book menu stays open while bookMenu holds a book; dismissing it clears the value.
    bookMenu.value?.let { book ->
        val items = buildList {
            add(MenuItem(stringResource(R.string.read)) { openBook(nav, book) })
            add(
                MenuItem(stringResource(if (book.magazine) R.string.contents else R.string.chapters)) {
                    nav.push(Screen.Chapters(book.id))
                }
            )
            // Keeping a copy on the phone only applies to books that came from the library.
            if (book.fromLibrary) {
                add(
                    MenuItem(stringResource(if (book.kept) R.string.unkeep else R.string.keep_on_phone)) {
                        app.library.setKept(book.id, !book.kept)
                    }
                )
            }
            // Removing asks first (below).
            add(MenuItem(stringResource(R.string.remove)) { confirmRemove.value = book })
            if (canSend(settings, book)) {
                add(MenuItem(stringResource(R.string.send_to_library)) { nav.push(Screen.SendToLibrary(book.id)) })
            }
        }
        TextMenu(title = book.title, items = items, onDismiss = { bookMenu.value = null })
    }
    // The confirmation of a removal: remove, or cancel.
    confirmRemove.value?.let { book ->
        TextMenu(
            title = book.title,
            items = listOf(
                MenuItem(
                    stringResource(R.string.remove),
                    if (book.fromLibrary) stringResource(R.string.remove_copy_hint) else null,
                ) { app.library.remove(book.id) },
            ),
            onDismiss = { confirmRemove.value = null },
            footer = listOf(MenuItem(stringResource(R.string.action_cancel)) {}),
        )
    }
}

/**
 * A shelf book's row: [title] (the book's own by default) and a line with its progress, when it
 * was last opened, its format, its size and whether it is kept. A tap calls [onOpen], a long press
 * [onLongPress].
 */
@Composable
fun ShelfBook(
    entry: Entry,
    title: String = entry.title,
    onOpen: () -> Unit,
    onLongPress: () -> Unit,
) {
    val typo = LocalTypo.current
    val interaction = remember { MutableInteractionSource() }
    Column(
        Modifier
            .fillMaxWidth()
            .tileCard(rowSurface(interaction))
            .pressable(onOpen, onLongPress, interaction)
            // Vertical padding is 70% of rowPadV.
            .padding(horizontal = rowInset(), vertical = rowPadV * 0.7f),
    ) {
        T(title, size = typo.title, maxLines = 2)
        // Progress shows only once the book has been opened. Empty parts, such as the blank for
        // an unkept entry, are dropped so no stray separators appear.
        val meta = listOf(
            if (entry.opened > 0) "${entry.progress}%" else stringResource(R.string.not_started),
            whenLabel(entry.opened, stringResource(R.string.yesterday)),
            entry.format.name.lowercase(),
            sizeLabel(entry.size),
            if (entry.kept) stringResource(R.string.kept) else "",
        ).filter { it.isNotEmpty() }
        Small(meta.joinToString(" · "), maxLines = 1)
    }
}

/**
 * A magazine's card on the shelf: its name and number of issues, then the newest issue and how
 * far it is read. A tap opens the newest issue, a long press the list of issues.
 */
@Composable
private fun MagazineCard(line: MagazineLine, nav: Nav, typo: ReaderTypography) {
    // The first issue stands for the whole magazine; groups are never empty.
    val top = line.issues.first()
    // One interaction source feeds both rowSurface and pressable, so both see the same presses.
    val interaction = remember { MutableInteractionSource() }
    Column(
        Modifier
            .fillMaxWidth()
            .tileCard(rowSurface(interaction))
            .pressable({ openBook(nav, top) }, { nav.openMagazine(line.key) }, interaction)
            .padding(horizontal = rowInset(), vertical = rowPadV * 0.7f),
        Arrangement.Top,
        Alignment.Start,
    ) {
        val count = pluralStringResource(R.plurals.n_issues, line.issues.size, line.issues.size)
        T("${Magazines.name(top.title)} · $count", size = typo.title, maxLines = 2)
        // When the issue hasn't been opened, not_started stands in place of a percentage.
        val prog = if (top.opened > 0) "${top.progress}%" else stringResource(R.string.not_started)
        Small("${Magazines.issue(top.title)} · $prog", maxLines = 1)
    }
}
