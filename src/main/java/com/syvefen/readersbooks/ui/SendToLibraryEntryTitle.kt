/*
 * Renders an entry's title as a heading row in a lazy list.
 */
package com.syvefen.readersbooks.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.syvefen.readersbooks.books.Entry

/** The entry's title as a heading above the send options. */
class SendToLibraryEntryTitle(private val entry: Entry) {
    /**
     * Returns a LazyItemScope lambda to hand straight to item. The title gets 8dp extra top space
     * and is cut at two lines.
     */
    operator fun invoke(): @Composable LazyItemScope.() -> Unit = {
        T(entry.title, Modifier.padding(horizontal = rowPadH).padding(top = 8.dp), LocalTypo.current.title, maxLines = 2)
    }
}
