/*
 * Passes the entry's title to T with the title style from LocalTypo, the shared horizontal row
 * padding plus 8 dp on top, and a limit of two lines.
 */
package com.syvefen.readersbooks.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.syvefen.readersbooks.books.Entry

// Title of the book being sent, at most two lines.
@Composable
internal fun entryHeader(entry: Entry) {
        T(
            entry.title,
            Modifier.padding(horizontal = rowPadH).padding(top = 8.dp),
            LocalTypo.current.title,
            maxLines = 2,
        )
}
