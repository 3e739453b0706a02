/*
 * A lazy-list item showing the fetch error text for e in small type, padded like other rows and
 * cut off after four lines.
 */
package com.syvefen.readersbooks.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal fun FetchErrorItem(e: Throwable): @Composable LazyItemScope.() -> Unit = {

    Small(
        text = fetchError(e),
        modifier = Modifier.padding(horizontal = rowPadH, vertical = rowPadV),
        maxLines = 4
    )
}
