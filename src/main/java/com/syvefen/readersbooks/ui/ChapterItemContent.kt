package com.syvefen.readersbooks.ui

import androidx.compose.runtime.Composable

import com.syvefen.readersbooks.App
import com.syvefen.readersbooks.books.Book
import com.syvefen.readersbooks.books.Entry

/**
 * One row of the chapter list: shows the chapter title, highlights the current
 * chapter and opens the book at that chapter when clicked. Called from a LazyColumn's
 * `items(count) { ChapterItemContent(...)(it) }`.
 */
internal class ChapterItemContent(
    private val items: List<IndexedValue<Book.Chapter>>,
    private val currentChapter: Int?,
    private val app: App,
    private val entry: Entry,
    private val nav: Nav,
    private val id: String,
) {
    @Composable
    operator fun invoke(idx: Int) {
        // i is the chapter's index in the book, and idx is only the row position. They differ when
        // items skips chapters.
        val (i, ch) = items[idx]
        // A null currentChapter matches no index, so no row is highlighted.
        val current = currentChapter == i
        TextRow(
            text = ch.title,
            selected = current,
            style = LocalTypo.current.title,
            onClick = {
                // store the chapter start as the reading position, then open the book
                app.library.savePosition(entry.id, i, 0, entry.progress)
                nav.home()
                nav.push(Screen.Book(id))
            },
        )
    }
}
