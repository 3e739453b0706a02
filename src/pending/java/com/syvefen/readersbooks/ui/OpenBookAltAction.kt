/*
 * Matches OpenBookAction field for field: a no-argument callback that opens the captured book
 * through openBookList.
 */
package com.syvefen.readersbooks.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.syvefen.readersbooks.App
import com.syvefen.readersbooks.data.Settings
import com.syvefen.readersbooks.remote.RemoteBook
import kotlinx.coroutines.CoroutineScope

internal class OpenBookAltAction(
    private val book: RemoteBook,
    private val app: App,
    private val scope: CoroutineScope,
    private val pending: State<List<String>>,
    private val failed: MutableState<Throwable?>,
    private val nav: Nav,
    private val settings: State<Settings>
) : Function0<Unit> {
    /**
     * Makes the same call as OpenBookAction, so both give the same result for the same captured
     * values. A change to one is not reflected in the other.
     */
    override operator fun invoke(): Unit = openBookList(app, scope, pending, failed, nav, settings, book)
}
