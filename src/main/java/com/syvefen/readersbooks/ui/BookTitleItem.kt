/*
 * Renders a row that pairs a book's title with its download error, made clickable without a ripple
 * effect.
 */
package com.syvefen.readersbooks.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.syvefen.readersbooks.App
import com.syvefen.readersbooks.remote.RemoteBook

/**
 * A book's title with its download error; a tap marks the download as seen.
 */
internal class BookTitleItem(
    private val book: RemoteBook,
    private val error: Throwable,
    private val app: App
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The text is the title, an em dash, then the message fetchError derives from the error.
        // For a title "Emma", the row reads "Emma — " followed by that message.
        Small(
            "${book.title} \u2014 ${fetchError(error)}",
            Modifier
                .noRippleClickable { app.downloads.seen() }
                .padding(horizontal = rowPadH, vertical = rowPadV),
            maxLines = 4
        )
    }
}
