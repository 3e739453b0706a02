package com.syvefen.readersbooks.ui

import androidx.compose.runtime.MutableState

/** Points the page at the one that holds the wanted character position. */
private fun syncPageToWantedChar(
    layout: ChapterLayout,
    wantedCharState: MutableState<Int>,
    pageState: MutableState<Int>,
) {
    // Clamps to a real page; pageCount must be at least 1 or coerceIn throws.
    val page = layout.pageFor(wantedCharState.value).coerceIn(0, layout.pageCount - 1)
    pageState.value = page
}
