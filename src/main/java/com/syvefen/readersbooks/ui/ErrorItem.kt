/*
 * Shows a failure as a row of small text, at most four lines: a failed fetch through fetchError,
 * or, with listing set, a failed library listing through errorText.
 */
package com.syvefen.readersbooks.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * The error message row of a list.
 */
internal class ErrorItem(
    private val error: Throwable,
    private val listing: Boolean = false,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Allows up to four lines, twice EmptyItem's limit.
        Small(
            if (listing) errorText(error) else fetchError(error),
            Modifier.padding(horizontal = rowPadH, vertical = rowPadV),
            maxLines = 4
        )
    }
}
