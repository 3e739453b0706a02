package com.syvefen.readersbooks.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Header row showing the room name above its entries.
internal class RoomHeader(private val room: String) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // One line keeps the header height fixed, and the larger top padding sets it apart from
        // the row above.
        Small(room, Modifier.padding(horizontal = rowPadH).padding(top = 8.dp, bottom = 4.dp), maxLines = 1)
    }
}
