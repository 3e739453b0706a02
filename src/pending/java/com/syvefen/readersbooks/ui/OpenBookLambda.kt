/*
 * Binds a RemoteBook and the UI objects needed to open it into a no-argument callback that runs
 * openBook.
 */
package com.syvefen.readersbooks.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.syvefen.readersbooks.App
import com.syvefen.readersbooks.remote.RemoteBook
import kotlinx.coroutines.CoroutineScope

class OpenBookLambda(
    private val book: RemoteBook,
    private val context: App,
    private val scope: CoroutineScope,
    private val pending: State<*>,
    private val error: MutableState<*>,
    private val nav: Nav,
    private val settings: State<*>
) : Function0<Unit> {
    /**
     * The App fills openBook's context position. Error is the only MutableState here, so it is the
     * one value openBook receives with write access.
     */
    override operator fun invoke(): Unit = openBook(book, context, scope, pending, error, nav, settings)
}
