/*
 * Builds the lazy-list row that reports a successful send, naming the entry title and the target
 * folder.
 */
package com.syvefen.readersbooks.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.syvefen.readersbooks.R
import com.syvefen.readersbooks.books.Entry

/** Success line naming the entry and the target folder (the library root when [f] is empty). */
class SendToLibrarySentText(
    private val entry: Entry,
    private val f: String,
    private val rootFolder: String,
) {
    /**
     * An empty f falls back to rootFolder, so f = "" names rootFolder while f = "Novels" names
     * Novels. The text may wrap to six lines.
     */
    operator fun invoke(): @Composable LazyItemScope.() -> Unit = {
            Small(stringResource(R.string.sent_to_library, entry.title, f.ifEmpty { rootFolder }), Modifier.padding(horizontal = rowPadH, vertical = rowPadV), maxLines = 6)
    }
}
