/*
 * Saves through app.library whenever the entry, chapter or page changes; the layout is not a key,
 * so a new layout alone triggers no save. For example, 1200 characters before the chapter plus a
 * page start of 300, in a 6000-character book, saves 25 percent.
 */
package com.syvefen.readersbooks.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue

import com.syvefen.readersbooks.App
import com.syvefen.readersbooks.books.Book
import com.syvefen.readersbooks.books.Entry

import kotlin.ranges.coerceAtLeast

/** Saves the position: the chapter, the first character of the shown page, and how far through
 *  the book that is (%). Only while the shown page lies within the layout. */
@Composable
fun SaveReaderPosition(
app: App,
layout: ChapterLayout,
entry: Entry,
chapterState: MutableState<Int>,
pageState: MutableState<Int>,
article: Int?,
book: Book,
) {
val chapterNow by chapterState
val pageNow by pageState
LaunchedEffect(entry.id, chapterNow, pageNow) {
// Skipping an empty layout or a page index outside it keeps pageStartChar within this layout's
// pages.
if (layout.pageCount <= 0 || pageNow !in 0..<layout.pageCount) return@LaunchedEffect
val chars = book.charsBefore(chapterNow) + layout.pageStartChar(pageNow)
val percent = ((chars.toFloat() / book.totalLength.coerceAtLeast(1)) * 100).toInt()
app.library.savePosition(entry.id, chapterNow, layout.pageStartChar(pageNow), percent, article = article)
}
}
