/*
 * Draws a book listing screen in Compose: a title bar whose back action pops navigation and whose
 * "⋯" action opens an order menu, then an optional header, then a lazy list of books. BookList
 * gathers the state and hands it to BookListPage, which draws it. The State values pending, background, shelf and settings are
 * read during composition, so changes to them recompose the screen. A long press stores a book in
 * bookMenu, which makes the per-book menu at the end of invoke appear. Dismissing either menu
 * clears its MutableState, which hides it again.
 */
package com.syvefen.readersbooks.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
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
import kotlinx.coroutines.launch
import androidx.activity.compose.BackHandler
import androidx.compose.material3.ListItemDefaults
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.syvefen.readersbooks.remote.Folders
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * A screen listing remote books, the one list of the folder, all-books, search, news and
 * periodical screens. Only the books passed in are shown, in the order given: [order] is the line
 * above them, [orders] the order menu, followed by [footer] and, when [searchable], Search.
 * [showFolder] adds each book's folder relative to [base]; [opened] gives the times books were
 * last opened on the phone. [dated], [titled] and [masthead] give an issue's date, title and
 * periodical name; the masthead shows at the row's end, or with [fronts] a book with a masthead
 * shows as its front page (IssueCard), whose headlines open it at their article. A tap opens a
 * book (downloading it first when it is not on the phone, then the reader); a long press opens
 * its menu: read, keep on the phone, download a newer copy again, remove the copy. Pending
 * downloads show a spinner in their rows; a failed background download and a failed open show
 * above the rows.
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
    header: (@Composable () -> Unit)? = null,
    dated: (RemoteBook) -> Long? = { null },
    titled: (RemoteBook) -> String = { it.title },
    masthead: ((RemoteBook) -> String?)? = null,
    fronts: Boolean = false,
) {
    val settings = app.prefs.settings.collectAsState()
    // This is the whole library, not just the rows shown; it tells which books are on the phone.
    val shelf = app.library.books.collectAsState()
    val pending = app.downloads.pending.collectAsState()
    val background = app.downloads.failed.collectAsState()
    val scope = rememberCoroutineScope()
    val menu = remember { mutableStateOf(false) }
    // Holds the failure from the most recent open attempt, so only one error shows at a time.
    val failed = remember { mutableStateOf<Throwable?>(null) }
    val bookMenu = remember { mutableStateOf<RemoteBook?>(null) }
    // Folder name for the rows at the top of the drive.
    val root = stringResource(R.string.root_folder)
    // Back pops this page.
    BackHandler { nav.pop() }
    Page {
        BookListPage(
            orders, footer, searchable, nav, title, header, order, books, empty, background, app, shelf,
            opened.orEmpty(), LocalDate.now().minusDays(1).toString(), pending, showFolder, base, root,
            dated, masthead ?: { null }, settings, scope, titled, menu, failed, fronts, bookMenu,
        )()
    }
}

/** Content of the book list: title bar, optional header, the list itself and its menus. */
internal class BookListPage(
    val orders: List<MenuItem>,
    val footer: List<MenuItem>,
    val searchable: Boolean,
    val nav: Nav,
    val title: String,
    val header: (@Composable () -> Unit)?,
    val order: String,
    val books: List<RemoteBook>,
    val empty: String?,
    val background: State<Pair<RemoteBook, Throwable?>?>,
    val app: App,
    val shelf: State<List<Entry>>,
    val opened: Map<String, Long>,
    val yesterday: String,
    val pending: State<List<String>>,
    val showFolder: Boolean,
    val base: String,
    val rootFolder: String,
    val dated: (RemoteBook) -> Long?,
    val masthead: (RemoteBook) -> String?,
    val settings: State<Settings>,
    val scope: CoroutineScope,
    val titled: (RemoteBook) -> String,
    val menu: MutableState<Boolean>,
    val failed: MutableState<Throwable?>,
    val fronts: Boolean,
    val bookMenu: MutableState<RemoteBook?>
) {
    /**
     * Declared as operator invoke, so a caller draws the screen by calling the instance like a
     * function from inside composition.
     */
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            ScreenTitle(
                title, {
                    nav.pop()
                }, "⋯", { menu.value = true }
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
                    top = 6.dp,
                ),
            ) {
                // Status rows come before the book rows, in this order: the order label, the empty
                // text, the failure, then the background fetch.
                if (order.isNotEmpty()) {
                    item { Text(order, Modifier.padding(horizontal = rowPadH), color = LocalColors.current.dim) }
                }
                // The empty message appears only when both conditions hold; with no books and a
                // null message the list shows nothing at all.
                if (books.isEmpty() && empty != null) {
                    item {
                        Text(empty, Modifier.padding(horizontal = rowPadH), color = LocalColors.current.dim)
                    }
                }

                // localizedMessage can be null, so orEmpty still renders a blank row rather than
                // none.
                failed.value?.apply {
                    item {
                        Text(fetchError(this@apply), Modifier.padding(horizontal = rowPadH), color = LocalColors.current.dim)
                    }
                }
                // first is the book whose download (keep on the phone) failed and second is its
                // error; a tap marks it seen, which removes the row.
                background.value?.apply {
                    item {
                        Text(
                            first.title + " · " + (second?.let { fetchError(it) } ?: ""),
                            Modifier.padding(horizontal = rowPadH).clickable { app.downloads.seen() },
                            color = LocalColors.current.dim,
                        )
                    }
                }
                // Rows are keyed by ref, so refs must be unique within books because LazyColumn
                // rejects duplicate keys. Stable keys also let animateItem animate insertions and
                // moves.
                items(books.size, key = { books[it].ref }) {
                  // With fronts, an issue with a masthead shows as its front page (Kiosk.kt): the
                  // masthead, its date and a downloading note; a headline opens it at its article.
                  val mast = if (fronts) masthead(books[it]) else null
                  if (mast != null) {
                    val book = books[it]
                    val line = listOfNotNull(
                        dated(book)?.let { d -> dateLabel(d) },
                        if (book.ref in pending.value) stringResource(R.string.downloading) else null,
                    ).filter { s -> s.isNotEmpty() }.joinToString(" · ")
                    IssueCard(app, settings.value, book, mast, line,
                        onClick = { openBook(app, scope, pending, failed, nav, settings, book) },
                        onLongPress = { bookMenu.value = book },
                        onArticle = { headline, path -> openBook(app, scope, pending, failed, nav, settings, book, headline, path) })
                  } else {
                    // A formatter is built on every row composition, using the pattern in
                    // Constants.FORMAT.
                    val fmt = SimpleDateFormat(Constants.FORMAT)

                    // A tap opens the book with the same arguments as the Read menu item, and a
                    // long press only selects the book for the menu. The leading dot compares two
                    // strings, so the test is lexicographic against yesterday.
                    @OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class) ListItem(
                        modifier = Modifier.combinedClickable(
                            onLongClick = { bookMenu.value = books[it] },
                            onClick = { openBook(app, scope, pending, failed, nav, settings, books[it]) },
                            onClickLabel = titled(books[it])
                        ).animateItem(),
                        colors = ListItemDefaults.colors(
                            containerColor = Color.Transparent,
                            headlineColor = LocalColors.current.fg,
                            supportingColor = LocalColors.current.dim,
                        ),
                        leadingContent = {
                            if (openedDay(opened, books[it].ref) > yesterday)
                                Text(text = "•")
                        },
                        headlineContent = {
                            Text(
                                text = titled(books[it]),
                                modifier = Modifier
                            )
                        },
                        supportingContent = {
                            if (showFolder)
                                Text(
                                    color = sourceColor(base, books[it]),
                                    text = niceFolder(books[it].folder),
                                )
                        },
                        trailingContent = {
                            Column(
                                horizontalAlignment = Alignment.End,
                                verticalArrangement = Arrangement.Center,
                            ) {
                                // dated may return null, which hides the date. Otherwise the value
                                // is read as milliseconds since the epoch by Date. Inside also, it
                                // is that value, not the row index.
                                dated(books[it])?.also {
                                    Text(
                                        text = fmt.format(
                                            Date(it)
                                        ),
                                        color = Color.Gray,
                                    )
                                }
                                masthead(books[it])?.also {
                                    Text(
                                        text = it,
                                        color = LocalColors.current.accent,
                                        fontWeight = FontWeight.Bold
                                    )
                                }
                                // The spinner shows for as long as this book's ref is listed in
                                // pending.
                                if (books[it].ref in pending.value)
                                    Spinner()
                            }
                        },
                    )
                  }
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
        if (menu.value)
            TextMenu(
                stringResource(R.string.order), orders, { menu.value = false },
                footer + listOfNotNull(
                    if (searchable) MenuItem(
                        search,
                        action = { nav.push(Screen.Search) }
                    ) else null
                )
            )

        // entry is the first shelf entry whose source equals this book's ref, or null when the
        // book is not on the shelf.
        bookMenu.value?.let { item ->
            val entry = shelf.value.firstOrNull { it.source == item.ref }
            TextMenu(
                item.title,
                buildList {
                    // Read is always the first item, whatever the shelf state.
                    add(MenuItem(stringResource(R.string.read), action = { openBook(app, scope, pending, failed, nav, settings, item) }))
                    if (entry == null) {
                        // A book not on the shelf can only be kept, which hands the current
                        // settings and the book to downloads.
                        add(MenuItem(stringResource(R.string.keep_on_phone), stringResource(R.string.keep_on_phone_hint)) { app.downloads.keep(settings.value, item) })
                    } else {
                        // The label follows the current kept flag, and the action stores the
                        // opposite value for that entry id.
                        add(MenuItem(stringResource(if (entry.kept) R.string.unkeep else R.string.keep_on_phone), action = { app.library.setKept(entry.id, !entry.kept) }))
                        // Download again is offered only when newer reports true; it calls keep
                        // with a third argument of true.
                        if (app.downloads.newer(entry, item))
                            add(MenuItem(stringResource(R.string.download_again), stringResource(R.string.download_again_hint)) { app.downloads.keep(settings.value, item, true) })
                        // Remove acts on the shelf entry by id, not on the remote book.
                        add(MenuItem(
                            stringResource(R.string.remove),
                            stringResource(R.string.remove_copy_hint)
                        ) { app.library.remove(entry.id) })
                    }
                },
                { bookMenu.value = null }
            )
        }
    }

    /** Where a book sits, relative to the list's base; the root label at the top, none in the base folder. */
    private fun niceFolder(folder: String): String =
        Folders.relative(base, folder).ifEmpty { if (base.isEmpty()) rootFolder else "" }

    /** The folder line's colour: dim, like other secondary text. */
    @Composable
    private fun sourceColor(base: String, book: RemoteBook): Color = LocalColors.current.dim

    /** The day (ISO, so later days sort later) a book was last opened on the phone; "" when never. */
    private fun openedDay(opened: Map<String, Long>, ref: String): String =
        opened[ref]?.takeIf { it > 0 }?.let { Instant.ofEpochMilli(it).atZone(ZoneId.systemDefault()).toLocalDate().toString() }
            .orEmpty()

    /** Opens a book unless it is still pending download and not yet in the library. */
    private fun openBook(
        app: App, scope: CoroutineScope, pending: State<List<String>>, failed: MutableState<Throwable?>,
        nav: Nav, settings: State<Settings>, book: RemoteBook,
        headline: String? = null, path: String? = null,
    ) {
        // The library is checked first, so a book already stored opens even while its ref is also
        // pending.
        if (app.library.bySource(book.ref) == null && book.ref in pending.value) return
        // Cleared before each attempt so an earlier failure does not stay on screen while the new
        // one runs.
        failed.value = null
        scope.launch {
            // Uses the settings value current at the moment of the tap.
            openIssue(nav, app, settings.value, book, headline, path).onFailure { failed.value = it }
        }
    }
}

/** The date format of the rows. */
private object Constants {
    const val FORMAT = "d MMM yyyy"
}
