/*
 * Turns a send failure into a short message: Unauthorized gives the wrong-login text, and any
 * other error fills the send-failed text with its message or, when that is null, its class's
 * simple name.
 */
package com.syvefen.readersbooks.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.syvefen.readersbooks.R
import com.syvefen.readersbooks.remote.Unauthorized

@Composable
internal fun errorMessage(e: Throwable) {
        val msg = when (e) {
            is Unauthorized -> stringResource(R.string.wrong_login)
            else -> stringResource(R.string.send_failed, e.message ?: e::class.java.simpleName)
        }
        Small(msg, Modifier.padding(horizontal = rowPadH, vertical = rowPadV), maxLines = 4)
}
