/*
 * Holds five fixed item bodies for the library screen's lazy lists. Each lambda reads only shared
 * padding values and string resources, so one instance can serve every use. Four of them draw a
 * localized message with Small, and one draws a section label. The two hints stack their padding
 * and allow more lines.
 */
package com.syvefen.readersbooks.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.syvefen.readersbooks.R

/**
 * Uses the same padding as the folders hint but allows up to twelve lines before the text is
 * truncated.
 */
@Composable
internal fun SendingHint() {
        Small(
            text = stringResource(R.string.send_to_library_hint),
            modifier = Modifier
                .padding(horizontal = rowPadH)
                .padding(top = 8.dp, bottom = 4.dp),
            maxLines = 12,
        )
}

/**
 * Capped at one line, so this message row keeps a single line's height.
 */
@Composable
internal fun SendingProgress() {
        Small(
            text = stringResource(R.string.sending_book),
            modifier = Modifier.padding(horizontal = rowPadH, vertical = rowPadV),
            maxLines = 1,
        )
}
