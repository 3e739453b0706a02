package com.syvefen.readersbooks.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.syvefen.readersbooks.App
import com.syvefen.readersbooks.R
import com.syvefen.readersbooks.books.Entry
import com.syvefen.readersbooks.data.Settings
import com.syvefen.readersbooks.data.ShelfSort

internal class ShelfScreenContent(
    private val picker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val nav: Nav,
    private val orderLabel: String,
    private val colors: ReaderColors,
    private val app: App,
    private val books: State<List<Entry>>,
    private val room: String,
    private val shelf: List<Entry>,
    private val typo: ReaderTypography,
    private val menu: MutableState<Boolean>,
    private val bookMenu: MutableState<Entry?>,
    private val settings: State<Settings>,
    private val orderMenu: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The "⋯" action in the title opens the main menu.
            ScreenTitle(
                stringResource(R.string.shelf),
                null,
                "⋯",
                { menu.value = true },
            )
            // weight(1f) gives the list all the height left over, which keeps the rule and the
            // action rows pinned at the bottom however long the shelf is.
            LazyColumn(
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(0.dp, 6.dp, 0.dp, 16.dp),
            ) {
                // Status line while an import runs or after it failed
                if (nav.importing) {
                    item { BasicText(stringResource(R.string.importing)) }
                } else if (nav.importFailed) {
                    item { BasicText(stringResource(R.string.import_failed)) }
                }
                // The empty message checks the full book list, not the sorted shelf, and is held
                // back during an import so the first book isn't preceded by a brief "empty" flash.
                // In every other case the room line appears instead.
                if (books.value.isEmpty() && !nav.importing) {
                    item { BasicText(stringResource(R.string.empty_shelf)) }
                } else {
                    item { BasicText(room) }
                }
                // Rows are keyed by book id so a re-sort moves rows rather than rebinding them.
                // Compose requires these keys to be unique, so two entries with the same id would
                // fail here.
                items(shelf, key = { it.id }) { book ->
                    BookRow(
                        entry = book,
                        typo = typo,
                        onClick = { nav.push(screen = Screen.Book(id = book.id)) },
                        onMenu = { bookMenu.value = book },
                    )
                }
            }
            Rule()
            TextRow(
                text = stringResource(R.string.open_book),
                style = typo.title,
                onClick = { picker.launch(arrayOf("*/*")) },
            )
            // The Library row appears only once a library is configured.
            if (settings.value.libraryConfigured) {
                TextRow(
                    text = stringResource(R.string.library),
                    style = typo.title,
                    onClick = { nav.push(screen = Screen.Library) },
                )
            }
            // This empty box takes the navigation bar inset, so the last action row sits above the
            // system bar instead of under it.
            Box(
                modifier = Modifier.windowInsetsPadding(WindowInsets.navigationBars),
            )
        }
        if (menu.value) {
            val main = listOf(
                MenuItem(
                    title = stringResource(R.string.open_book),
                    onClick = { picker.launch(arrayOf("*/*")) },
                ),
                MenuItem(
                    title = stringResource(R.string.library),
                    onClick = { nav.push(screen = Screen.Library) },
                ),
                MenuItem(
                    title = stringResource(R.string.order),
                    subtitle = orderLabel,
                    onClick = { orderMenu.value = true },
                ),
            )
            val tail = listOf(
                // Offers the theme opposite to the current one
                MenuItem(
                    title = stringResource(if (colors.isDark) R.string.theme_light else R.string.theme_dark),
                    onClick = { app.prefs.toggleTheme(currentlyDark = colors.isDark) },
                ),
                MenuItem(
                    title = stringResource(R.string.settings),
                    onClick = { nav.push(screen = Screen.Settings) },
                ),
            )
            TextMenu(
                title = null,
                main = main,
                onDismiss = { menu.value = false },
                footer = tail,
            )
        }
        if (orderMenu.value) {
            // This builds one menu item per ShelfSort value, in declaration order.
            val items = ShelfSort.entries.map { sort ->
                MenuItem(
                    title = shelfSortLabel(sort),
                    onClick = { app.prefs.setShelfSort(sort = sort) },
                )
            }
            TextMenu(
                title = stringResource(R.string.order),
                main = items,
                onDismiss = { orderMenu.value = false },
            )
        }
        // The per-book menu stays open while bookMenu holds a book, and dismissing it clears the
        // value.
        bookMenu.value?.let { book ->
            val items = buildList {
                add(
                    MenuItem(
                        title = stringResource(R.string.read),
                        onClick = { openBook(nav, book) },
                    )
                )
                add(
                    MenuItem(
                        title = stringResource(if (book.magazine) R.string.contents else R.string.chapters),
                        onClick = { openChapters(nav, book) },
                    )
                )
                // Keeping a copy on the phone only applies to books that came from the library.
                if (book.fromLibrary) {
                    add(
                        MenuItem(
                            title = stringResource(if (book.kept) R.string.unkeep else R.string.keep_on_phone),
                            onClick = { app.library.setKept(book.id, !book.kept) },
                        )
                    )
                }
                add(
                    MenuItem(
                        title = stringResource(R.string.remove),
                        subtitle = if (book.fromLibrary) stringResource(R.string.remove_copy_hint) else null,
                        onClick = { app.library.remove(book.id) },
                    )
                )
                // The send option depends on both the current settings and the book, and canSend
                // decides.
                if (canSend(settings.value, book)) {
                    add(
                        MenuItem(
                            title = stringResource(R.string.send_to_library),
                            onClick = { sendToLibrary(nav, book) },
                        )
                    )
                }
            }
            TextMenu(
                title = book.title,
                main = items,
                onDismiss = {
                    bookMenu.value = null
                },
            )
        }
    }

    private fun openBook(
        nav: Nav,
        book: Entry,
    ) {
        nav.push(screen = Screen.Book(id = book.id))
    }

    private fun openChapters(
        nav: Nav,
        book: Entry,
    ) {
        nav.push(screen = Screen.Chapters(id = book.id))
    }

    private fun sendToLibrary(
        nav: Nav,
        book: Entry,
    ) {
        nav.push(screen = Screen.SendToLibrary(id = book.id))
    }
}
