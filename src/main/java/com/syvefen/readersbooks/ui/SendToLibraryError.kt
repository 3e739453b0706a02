/*
 * Builds the lazy-list row that reports a failed send, using the thrown exception.
 */
package com.syvefen.readersbooks.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.syvefen.readersbooks.R
import com.syvefen.readersbooks.remote.Unauthorized

/** Error line for a failed send; a rejected login gets its own message. */
class SendToLibraryError(private val e: Throwable) {
    /**
     * An Unauthorized error shows only the wrong_login text. Any other error fills send_failed
     * with its message, or with its class simple name when the message is null.
     */
    operator fun invoke(): @Composable LazyItemScope.() -> Unit = {
        Small(if (e is Unauthorized) stringResource(R.string.wrong_login) else stringResource(R.string.send_failed, e.message ?: e.javaClass.simpleName), Modifier.padding(horizontal = rowPadH, vertical = rowPadV), maxLines = 4)
    }
}
