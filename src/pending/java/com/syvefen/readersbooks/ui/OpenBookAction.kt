/*
 * Captures a RemoteBook together with the app, scope, pending-list state, failure state, navigator
 * and settings state, and runs openBookList for that book when invoked with no arguments.
 */
package com.syvefen.readersbooks.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.syvefen.readersbooks.App
import com.syvefen.readersbooks.data.Settings
import com.syvefen.readersbooks.remote.RemoteBook
import kotlinx.coroutines.CoroutineScope

internal class OpenBookAction(
    private val book: RemoteBook,
    private val app: App,
    private val scope: CoroutineScope,
    private val pending: State<List<String>>,
    private val failed: MutableState<Throwable?>,
    private val nav: Nav,
    private val settings: State<Settings>
) : Function0<Unit> {
    /**
     * The book goes last among openBookList's arguments, unlike OpenBookLambda, which passes it
     * first to openBook. No headline or detail is passed.
     */
    override operator fun invoke(): Unit = openBookList(app, scope, pending, failed, nav, settings, book)
}
