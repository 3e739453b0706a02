/*
 * Re-runs whenever the layout or wanted character changes, writing pageFor's result into pageState
 * clamped to 0..pageCount-1; for example, pageFor giving 12 in a 10-page layout sets page 9.
 */
package com.syvefen.readersbooks.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

import kotlin.ranges.coerceIn

/** Moves to the page holding the wanted character, kept within the layout's pages. */
@Composable
fun ClampReaderPage(
layout: ChapterLayout,
wantedCharState: MutableState<Int>,
pageState: MutableState<Int>,
) {
val toChar by wantedCharState
var page by pageState
LaunchedEffect(layout, toChar) {
page = layout.pageFor(toChar).coerceIn(0, layout.pageCount - 1)
}
}
