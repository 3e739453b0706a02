/*
 * Shows a failed fetch as a row of small text, turning the Throwable into a message through
 * fetchError.
 */
package com.syvefen.readersbooks.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Pesan kesalahan saat pengambilan daftar gagal.
 */
internal class ErrorItem(
    private val error: Throwable
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Allows up to four lines, twice EmptyItem's limit.
        Small(
            fetchError(error),
            Modifier.padding(horizontal = RowPadH, vertical = RowPadV),
            maxLines = 4
        )
    }
}
