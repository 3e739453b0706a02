/*
 * Captures the same values as OpenBookAction, but this callback takes a headline and an optional
 * detail string and forwards both to openBookList after the book.
 */
package com.syvefen.readersbooks.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.syvefen.readersbooks.App
import com.syvefen.readersbooks.data.Settings
import com.syvefen.readersbooks.remote.RemoteBook
import kotlinx.coroutines.CoroutineScope

internal class OpenBookHeadlineAction(
    private val book: RemoteBook,
    private val app: App,
    private val scope: CoroutineScope,
    private val pending: State<List<String>>,
    private val failed: MutableState<Throwable?>,
    private val nav: Nav,
    private val settings: State<Settings>
) : Function2<String, String?, Unit> {
    /**
     * The detail may be null and is passed on without checks. Headline and detail extend the
     * seven-argument call that OpenBookAction makes.
     */
    override operator fun invoke(headline: String, detail: String?): Unit = openBookList(app, scope, pending, failed, nav, settings, book, headline, detail)
}
