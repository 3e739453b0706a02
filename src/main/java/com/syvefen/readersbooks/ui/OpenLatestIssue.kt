/*
 * Opens the given book through openIssue with its headline and path, and records any failure in
 * the shared failed state.
 */
package com.syvefen.readersbooks.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.syvefen.readersbooks.App
import com.syvefen.readersbooks.data.Settings
import com.syvefen.readersbooks.remote.RemoteBook
import kotlinx.coroutines.CoroutineScope

internal class OpenLatestIssue(
    private val nav: Nav,
    private val app: App,
    private val latest: RemoteBook,
    private val headline: String,
    private val path: String?,
    private val settings: State<Settings>,
    private val failed: MutableState<Throwable?>
) {

    /**
     * settings.value is read at call time, not at construction, so the current settings apply.
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        openIssue(
            nav,
            app,
            settings.value,
            latest,
            headline,
            path
        )
            .onFailure { failed.value = it }
    }
}
