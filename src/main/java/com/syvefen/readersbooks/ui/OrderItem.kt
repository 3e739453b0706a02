/*
 * Draws one lazy-list row showing the order label as a single line of small text.
 */
package com.syvefen.readersbooks.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The order heading above the book list.
 */
internal class OrderItem(
    private val order: String
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // rowPadH keeps it aligned with the other rows, and the vertical padding leaves more space
        // above (8dp) than below (4dp).
        Small(
            order,
            Modifier.padding(horizontal = rowPadH).padding(top = 8.dp, bottom = 4.dp),
            maxLines = 1
        )
    }
}
