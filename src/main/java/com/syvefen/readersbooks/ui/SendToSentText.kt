/*
 * Shows the sent-to-library message with the entry's title and the target folder, using the
 * rootFolder label when the folder is empty, in at most six lines.
 */
package com.syvefen.readersbooks.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.syvefen.readersbooks.R
import com.syvefen.readersbooks.books.Entry

@Composable
internal fun doneMessage(entry: Entry, folder: String, rootFolder: String) {
        Small(stringResource(R.string.sent_to_library,
            entry.title,
            folder.ifEmpty { rootFolder },
        ), Modifier.padding(horizontal = rowPadH, vertical = rowPadV), maxLines = 6)
}
