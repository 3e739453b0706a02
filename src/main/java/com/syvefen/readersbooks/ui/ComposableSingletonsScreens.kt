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

internal object `ComposableSingletons$ScreensKt` {

    /**
     * A literal ellipsis, not a string resource, so it is the same in every locale. maxLines is
     * left at Small's default.
     */
    internal val `lambda-1`: @Composable LazyItemScope.() -> Unit = {
        Small(
            text = "…",
            modifier = Modifier.padding(horizontal = rowPadH, vertical = rowPadV),
        )
    }

    internal val `lambda-2`: @Composable LazyItemScope.() -> Unit = {
        Small(
            text = stringResource(R.string.reader_unsupported),
            modifier = Modifier.padding(horizontal = rowPadH, vertical = rowPadV),
        )
    }

    /**
     * Allows up to four lines, like the library screen's empty message, so the text wraps before
     * it is cut.
     */
    internal val `lambda-3`: @Composable LazyItemScope.() -> Unit = {
        Small(
            text = stringResource(R.string.empty_shelf),
            modifier = Modifier.padding(horizontal = rowPadH, vertical = rowPadV),
            maxLines = 4,
        )
    }
}
