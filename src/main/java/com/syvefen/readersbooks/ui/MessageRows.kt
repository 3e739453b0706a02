/*
 * Holds three fixed lazy-list item bodies, each a padded row of Small text at the standard row
 * insets. Because the lambdas capture nothing, the same instance is reused wherever the row
 * appears.
 */
package com.syvefen.readersbooks.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.syvefen.readersbooks.R

internal object MessageRows {

    /**
     * A literal ellipsis, not a string resource, so it is the same in every locale. maxLines is
     * left at Small's default.
     */
    internal val ellipsis: @Composable LazyItemScope.() -> Unit = {
        Small(
            text = "…",
            modifier = Modifier.padding(horizontal = rowPadH, vertical = rowPadV),
        )
    }

    internal val unsupported: @Composable LazyItemScope.() -> Unit = {
        Small(
            text = stringResource(R.string.reader_unsupported),
            modifier = Modifier.padding(horizontal = rowPadH, vertical = rowPadV),
        )
    }

    /**
     * Allows up to four lines, like the library screen's empty message, so the text wraps before
     * it is cut.
     */
    internal val emptyShelf: @Composable LazyItemScope.() -> Unit = {
        Small(
            text = stringResource(R.string.empty_shelf),
            modifier = Modifier.padding(horizontal = rowPadH, vertical = rowPadV),
            maxLines = 4,
        )
    }
}
