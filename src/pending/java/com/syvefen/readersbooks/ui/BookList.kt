/*
 * Draws a book listing screen in Compose: a title bar whose back action pops navigation and whose
 * "⋯" action opens an order menu, then an optional header, then a lazy list of books. All data
 * arrives through the constructor. The State values pending, background, shelf and settings are
 * read during composition, so changes to them recompose the screen. A long press stores a book in
 * bookMenu, which makes the per-book menu at the end of invoke appear. Dismissing either menu
 * clears its MutableState, which hides it again.
 */
package com.syvefen.readersbooks.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.syvefen.readersbooks.App
import com.syvefen.readersbooks.R
import com.syvefen.readersbooks.books.Entry
import com.syvefen.readersbooks.data.Settings
import com.syvefen.readersbooks.remote.RemoteBook
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import kotlinx.coroutines.launch

/*
 * Renders a library page of remote books: a title bar whose back action pops navigation and whose
 * "⋯" action opens an order menu, then an optional header, then a lazy list of books. The book
 * status is read from app state flows for settings, library contents, pending downloads and failed
 * downloads, so changes to them recompose the page. Tapping a row starts the open in a coroutine,
 * and any failure lands in local state that is shown above the rows. A long press stores a book in
 * bookMenu, which makes the per-book menu appear. Dismissing either menu clears its state, which
 * hides it again.
 */

/**
 * Only the books passed in are shown, in the order given. [order] is the line above the rows and
 * [orders] the order menu, followed by [footer] and, when [searchable], Search. [showFolder] adds
 * each book's folder relative to [base]; [opened] gives the times books were opened on the phone.
 * [dated], [titled] and [masthead] give an issue's date, title and periodical name.
 */
@Composable
internal fun BookList(
    nav: Nav,
    app: App,
    title: String,
    books: List<RemoteBook>,
    order: String,
    orders: List<MenuItem>,
    footer: List<MenuItem> = emptyList(),
    showFolder: Boolean = false,
    base: String = "",
    opened: Map<String, Long>? = null,
    searchable: Boolean = false,
    empty: String? = null,
    topPadding: Boolean = true,
    header: (@Composable () -> Unit)? = null,
    dated: (RemoteBook) -> Long? = { null },
    titled: (RemoteBook) -> String = { it.title },
    masthead: ((RemoteBook) -> String?)? = null,
) {
    val settings by app.prefs.settings.collectAsState()
    // This is the whole library, not just the rows shown; it tells which books are on the shelf.
    val shelf by app.library.books.collectAsState()
    val pending by app.downloads.pending.collectAsState()
    val background by app.downloads.failed.collectAsState()
    val scope = rememberCoroutineScope()
    var menu by remember { mutableStateOf(false) }
    var bookMenu by remember { mutableStateOf<RemoteBook?>(null) }
    // Holds the failure from the most recent open attempt, so only one error shows at a time.
    var error by remember { mutableStateOf<Throwable?>(null) }
    // Folder name and date labels for the rows.
    val root = stringResource(R.string.root_folder)
    val yesterday = stringResource(R.string.yesterday)
    // Back pops this page.
    BackHandler { nav.pop() }

    // Opens a book unless it is still pending download and not yet in the library.
    fun open(book: RemoteBook) {
        // The library is checked first, so a book already stored opens even while its ref is also
        // pending.
        if (app.library.bySource(book.ref) == null && book.ref in pending) return
        // Cleared before each attempt so an earlier failure does not stay on screen while the new
        // one runs.
        error = null
        scope.launch {
            // Uses the settings value current at the moment of the tap.
            openIssue(nav, app, settings, book).onFailure { error = it }
        }
    }

    Page {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            ScreenTitle(
                title, {
                    nav.pop()
                }, "⋯", { menu = true }
            )

            header?.invoke()

            // weight(1f) gives the list all height left after the title and header, so the inset
            // Box below stays at the bottom.
            LazyColumn(
                modifier = Modifier
                    .weight(1f),
                contentPadding = PaddingValues(
                    start = 0.dp,
                    end = 0.dp,
                    bottom = 16.dp,
                    top = if (topPadding) 6.dp else 0.dp,
                ),
            ) {
                // Status rows come before the book rows, in this order: the order label, the empty
                // text, the failure, then the background fetch.
                if (order.isNotEmpty()) {
                    item { Small(order, Modifier.padding(horizontal = rowPadH, vertical = 4.dp), maxLines = 2) }
                }
                // The empty message appears only when both conditions hold; with no books and a
                // null message the list shows nothing at all.
                if (books.isEmpty() && empty != null) {
                    item {
                        Small(empty, Modifier.padding(horizontal = rowPadH, vertical = rowPadV), maxLines = 4)
                    }
                }
                // The error stays until the next open attempt.
                error?.let { e ->
                    item {
                        Small(fetchError(e), Modifier.padding(horizontal = rowPadH, vertical = rowPadV), maxLines = 4)
                    }
                }
                // first is the book being fetched in the background and second is its error; a
                // tap marks it seen, which removes the row.
                background?.let { (first, second) ->
                    item {
                        Small(
                            first.title + " · " + fetchError(second),
                            Modifier.fillMaxWidth().noRippleClickable { app.downloads.seen() }
                                .padding(horizontal = rowPadH, vertical = rowPadV),
                            maxLines = 4,
                        )
                    }
                }
                // Rows are keyed by ref, so refs must be unique within books because LazyColumn
                // rejects duplicate keys.
                items(books.size, key = { books[it].ref }) {
                    BookListItem(books[it], opened, shelf, pending, app, showFolder, base, root, yesterday,
                        dated, masthead, titled, { open(books[it]) }, { bookMenu = books[it] })
                }
            }
            // The empty Box takes the navigation bar inset as padding, which keeps the list clear
            // of the system bar.
            Box(
                Modifier
                    .windowInsetsPadding(WindowInsets.navigationBars)
            )
        }
        // Resolved in composable scope because the menu item's label must be a plain string.
        val search = stringResource(R.string.search)

        // The menu lists the order choices. Its footer gets a Search entry appended only when
        // searchable; listOfNotNull drops the null otherwise.
        if (menu)
            TextMenu(
                stringResource(R.string.order), orders, { menu = false },
                footer + listOfNotNull(
                    if (searchable) MenuItem(
                        search,
                        action = { nav.push(Screen.Search) }
                    ) else null
                )
            )

        // entry is the first shelf entry whose source equals this book's ref, or null when the
        // book is not on the shelf.
        bookMenu?.let { item ->
            val entry = shelf.firstOrNull { it.source == item.ref }
            TextMenu(
                item.title,
                buildList {
                    // Read is always the first item, whatever the shelf state.
                    add(MenuItem(stringResource(R.string.read), action = { open(item) }))
                    if (entry == null) {
                        // A book not on the shelf can only be kept, which hands the current
                        // settings and the book to downloads.
                        add(MenuItem(stringResource(R.string.keep_on_phone), stringResource(R.string.keep_on_phone_hint)) { app.downloads.keep(settings, item) })
                    } else {
                        // The label follows the current kept flag, and the action stores the
                        // opposite value for that entry id.
                        add(MenuItem(stringResource(if (entry.kept) R.string.unkeep else R.string.keep_on_phone), action = { app.library.setKept(entry.id, !entry.kept) }))
                        // Download again is offered only when newer reports true; it calls keep
                        // with a third argument of true.
                        if (app.downloads.newer(entry, item))
                            add(MenuItem(stringResource(R.string.download_again), stringResource(R.string.download_again_hint)) { app.downloads.keep(settings, item, true) })
                        // Remove acts on the shelf entry by id, not on the remote book.
                        add(MenuItem(
                            stringResource(R.string.remove),
                            stringResource(R.string.remove_copy_hint)
                        ) { app.library.remove(entry.id) })
                    }
                },
                { bookMenu = null }
            )
        }
    }
}
