/*
 * Captures the fetcher, coroutine scope, app, followed list, state and navigator so that a
 * no-argument callback can later run refreshFollowed with exactly these values.
 */
package com.syvefen.readersbooks.ui

import androidx.compose.runtime.State
import com.syvefen.readersbooks.App
import com.syvefen.readersbooks.remote.Fetching
import com.syvefen.readersbooks.remote.Followed
import kotlinx.coroutines.CoroutineScope

class RefreshFollowedLambda(
    private val fetching: Fetching,
    private val scope: CoroutineScope,
    private val app: App,
    private val followed: Followed,
    private val state: State<*>,
    private val nav: Nav
) : Function0<Unit> {
    /**
     * Each invocation calls refreshFollowed again with the same captured objects.
     */
    override operator fun invoke(): Unit = refreshFollowed(fetching, scope, app, followed, state, nav)
}
