/*
 * Shows a thrown error as a small padded text row, using the text from errorText and passing a
 * four-line limit to Small.
 */
package com.syvefen.readersbooks.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Error row: the failure text, at most four lines.
private class ErrorItem(
    private val e: Throwable,
)

@Composable
private fun ErrorItem.Content() {
    Small(errorText(e), Modifier.padding(horizontal = rowPadH, vertical = 6.dp),
        lines = 4)
}
