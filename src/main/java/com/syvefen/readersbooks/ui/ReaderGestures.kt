package com.syvefen.readersbooks.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

import com.syvefen.readersbooks.books.Book
import com.syvefen.readersbooks.books.Highlight

/**
 * Runs handlePointerGestures once for each gesture and starts again after all
 * pointers lift. It loops until the pointer input is cancelled. Plain values such as layout, shown
 * and chapterText stay fixed for the whole loop; only the MutableState arguments see later
 * changes.
 */
internal suspend fun PointerInputScope.readerGestures(
    onMenu: () -> Unit,
    tick: () -> Unit,
    selectable: Boolean,
    pageDef: PageDef,
    canvasPos: MutableState<Offset>,
    outerPos: MutableState<Offset>,
    shown: List<Highlight>,
    chapter: MutableState<Int>,
    opened: MutableState<Highlight?>,
    layout: ChapterLayout,
    turns: MutableState<Int>,
    lastTurn: MutableState<Long>,
    page: MutableState<Int>,
    wantedChar: MutableState<Int>,
    book: Book,
    widthPx: Int,
    viewing: MutableState<String?>,
    selecting: MutableState<Pair<Int, Int>?>,
    chapterText: String,
    chosen: MutableState<Pair<Int, Int>?>,
) = awaitEachGesture {
    handlePointerGestures(
        onMenu = onMenu,
        tick = tick,
        selectable = selectable,
        pageDef = pageDef,
        canvasPos = canvasPos,
        outerPos = outerPos,
        shown = shown,
        chapter = chapter,
        opened = opened,
        layout = layout,
        turns = turns,
        lastTurn = lastTurn,
        page = page,
        wantedChar = wantedChar,
        book = book,
        widthPx = widthPx,
        viewing = viewing,
        selecting = selecting,
        chapterText = chapterText,
        chosen = chosen,
    )
}
