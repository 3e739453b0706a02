/*
 * The reader and the chapter list. BookScreen loads the entry's book off the main thread, keeps the
 * reading state (chapter, wanted character, page, turns) and hosts the page body, ReaderPage, in
 * a BoxWithConstraints; it adds keeping the screen on, the reader's menu and back (the page body
 * publishes the highlights after page turns and on leaving). BookChaptersScreen lists a
 * book's chapters, or a magazine's articles under their category headings, and opens the reader at
 * the one tapped.
 */
package com.syvefen.readersbooks.ui

import android.view.HapticFeedbackConstants
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import com.syvefen.readersbooks.App
import com.syvefen.readersbooks.R
import com.syvefen.readersbooks.books.Book
import com.syvefen.readersbooks.books.Entry
import com.syvefen.readersbooks.books.Magazine

/** The entry with [bookId]; when the library no longer has it, the screen closes. */
@Composable
private fun entryOf(nav: Nav, app: App, bookId: String): Entry? {
    val books by app.library.books.collectAsState()
    val entry = books.firstOrNull { it.id == bookId }
    if (entry == null) LaunchedEffect(bookId) { nav.pop() }
    return entry
}

/**
 * The entry's book, loaded on the IO dispatcher: null while it loads, a failure when no reader
 * could open it (or it has no chapters).
 */
@Composable
private fun bookOf(app: App, entry: Entry): Result<Book>? {
    return loadedOnIo(entry.fileName) {
        loadBookResult(app, entry).mapCatching {
            if (it.chapters.isEmpty()) throw IllegalStateException("no chapters") else it
        }
    }
}

/** The row shown while the book loads, or in its place when it can't be read. */
@Composable
private fun BookStatus(result: Result<Book>?) {
    Small(
        text = if (result == null) "…" else stringResource(R.string.reader_unsupported),
        modifier = Modifier.padding(horizontal = rowPadH, vertical = rowPadV),
        maxLines = 4,
    )
}

/** The reader of the library book with [bookId]. */
@Composable
fun BookScreen(nav: Nav, app: App, bookId: String) {
    BackHandler { nav.pop() }
    val entry = entryOf(nav, app, bookId) ?: return
    val result = bookOf(app, entry)
    val book = result?.getOrNull()
    if (book == null) {
        Page {
            Column {
                ScreenTitle(entry.title, onBack = { nav.pop() })
                BookStatus(result)
            }
        }
        return
    }
    Reader(nav, app, entry, book)
}

@Composable
private fun Reader(nav: Nav, app: App, entry: Entry, book: Book) {
    val settingsState = app.prefs.settings.collectAsState()
    val settings = settingsState.value
    val colors = LocalColors.current
    val density = LocalDensity.current

    val chapterState = remember(entry.id) { mutableStateOf(entry.chapter.coerceIn(0, book.chapters.lastIndex)) }
    val wantedCharState = remember(entry.id) { mutableStateOf(entry.charOffset) }
    val pageState = remember(entry.id) { mutableStateOf(0) }
    val turnsState = remember(entry.id) { mutableStateOf(0) }
    val jumpsState = remember(entry.id) { mutableStateOf(0) }
    val lastTurnState = remember(entry.id) { mutableStateOf(0L) }
    val readerSp = settings.readerSp.takeIf { it > 0 } ?: defaultReaderSp()
    var menu by remember { mutableStateOf(false) }

    val view = LocalView.current
    val tick: () -> Unit = {
        if (settingsState.value.haptics) view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
    }

    // Keeps the screen on while reading when the setting asks for it.
    val window = LocalContext.current.findActivity()?.window
    DisposableEffect(settings.keepScreenOn, window) {
        if (settings.keepScreenOn) window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        ClearKeepScreenOn(window)
    }

    Box(Modifier.fillMaxSize().background(colors.bg)) {
        BoxWithConstraints(Modifier.fillMaxSize()) {
            ReaderPage(
                density, colors, entry, readerSp, book, pageState, wantedCharState, chapterState, app,
                turnsState, jumpsState, { menu = true }, tick, settingsState, lastTurnState,
            )(this)
        }
    }

    if (menu) {
        val items = listOf(
            MenuItem(stringResource(if (book.magazine != null) R.string.contents else R.string.chapters)) {
                nav.push(Screen.Chapters(entry.id))
            },
            MenuItem(stringResource(R.string.settings)) { nav.push(Screen.Settings) },
        )
        TextMenu(book.title, items, { menu = false })
    }
}

/** The chapters of the library book with [bookId], or a magazine's articles; a tap reads it. */
@Composable
fun BookChaptersScreen(nav: Nav, app: App, bookId: String) {
    BackHandler { nav.pop() }
    val entry = entryOf(nav, app, bookId) ?: return
    val result = bookOf(app, entry)
    val book = result?.getOrNull()
    val colors = LocalColors.current
    val typo = LocalTypo.current
    Page {
        Column(Modifier.fillMaxSize()) {
            ScreenTitle(book?.title ?: entry.title, onBack = { nav.pop() })
            if (book == null) {
                BookStatus(result)
                return@Column
            }
            val magazine = book.magazine
            // The current chapter is marked only once the book has been opened.
            val current = if (entry.opened > 0) entry.chapter else null
            LazyColumn(Modifier.fillMaxSize()) {
                if (magazine != null && magazine.articles.isNotEmpty()) {
                    val articles = magazine.articles
                    val rows = contentsRows(articles)
                    val images = app.library.images(entry)
                    val open = articles.firstOrNull { it.chapter == current }
                    items(rows.size) { i ->
                        MagazineItemContent(
                            i, rows, articles, open, colors,
                            onOpen = { a -> openArticle(nav, app, entry, a) },
                            withPictures = true, images = images, typo = typo,
                        )
                    }
                } else {
                    val chapters = book.chapters.withIndex().toList()
                    val row = ChapterItemContent(chapters, current, app, entry, nav, bookId)
                    items(chapters.size) { row(it) }
                }
            }
        }
    }
}

/**
 * The rows of a magazine's contents: a heading ("s") where the category changes, then the article
 * ("a"); both carry the article's index.
 */
internal fun contentsRows(articles: List<Magazine.Article>): List<Pair<String, Int>> = buildList {
    var last: String? = null
    articles.forEachIndexed { i, a ->
        if (a.category.isNotBlank() && a.category != last) add("s" to i)
        last = a.category
        add("a" to i)
    }
}

/**
 * Reads [a]: the position goes to the place kept for that article (or its start), then the reader
 * opens; when the contents were opened from the reader, that reader is the one shown again.
 */
private fun openArticle(nav: Nav, app: App, e: Entry, a: Magazine.Article) {
    val place = e.places[a.chapter]
    app.library.savePosition(e.id, place?.chapter ?: a.chapter, place?.charOffset ?: 0, e.progress, article = a.chapter)
    // Contents opened from the shelf stay under the reader, so back returns to them.
    if (nav.below == Screen.Book(e.id)) nav.pop() else nav.push(Screen.Book(e.id))
}
