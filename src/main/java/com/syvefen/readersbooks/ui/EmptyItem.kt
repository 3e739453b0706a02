/*
 * Renders the empty-list message as a padded small-text row in a lazy list.
 */
package com.syvefen.readersbooks.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * The text shown when the list is empty.
 */
internal class EmptyItem(
    private val empty: String
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Uses the same rowPadH and rowPadV padding as ErrorItem and BookTitleItem, with the text
        // limited to two lines.
        Small(
            empty,
            Modifier.padding(horizontal = rowPadH, vertical = rowPadV),
            maxLines = 2
        )
    }
}
