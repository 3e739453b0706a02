package com.syvefen.readersbooks.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import com.syvefen.readersbooks.books.Book
import com.syvefen.readersbooks.books.Entry
import com.syvefen.readersbooks.books.Highlight
import com.syvefen.readersbooks.books.Magazine

/** Follow taps and swipes of one reader session. */
internal suspend fun PointerInputScope.awaitReaderGestures(
	magazine: Magazine,
	previousArticle: Int?,
	nextArticle: Int?,
	onContents: () -> Unit,
	onMenu: () -> Unit,
	tick: () -> Unit,
	headerBottom: MutableState<Float>,
	outerPos: MutableState<Offset>,
	entry: Entry,
	book: Book,
	turns: MutableState<Int>,
	lastTurn: MutableState<Long>,
	chapter: MutableState<Int>,
	wantedChar: MutableState<Int>,
	pageDef: PageDef,
	canvasPos: MutableState<Offset>,
	shown: List<Highlight>,
	opened: MutableState<Highlight?>,
	layout: ChapterLayout?,
	page: MutableState<Int>,
	viewing: MutableState<String?>,
	selecting: MutableState<Pair<Int, Int>?>,
	chapterText: String,
	chosen: MutableState<Pair<Int, Int>?>,
) = awaitEachGesture(readerGestureHandler(
	magazine, previousArticle, nextArticle, onContents, onMenu,
	tick, headerBottom, outerPos, entry, book, turns, lastTurn,
	chapter, wantedChar, pageDef, canvasPos, shown, opened,
	layout, page, viewing, selecting, chapterText, chosen))
