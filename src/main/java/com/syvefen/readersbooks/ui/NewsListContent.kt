/*
 * Holds everything the news list needs and, when invoked with a LazyListScope, forwards it all to
 * newsScreenItems to add the list's items. As a plain function object it can be passed wherever
 * list content of that type is expected.
 */
package com.syvefen.readersbooks.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.syvefen.readersbooks.App
import com.syvefen.readersbooks.data.Settings
import com.syvefen.readersbooks.remote.Periodical
import kotlinx.coroutines.CoroutineScope

class NewsListContent(
    private val periodicals: List<Periodical>,
    private val looking: String,
    private val failed: MutableState<Throwable?>,
    private val app: App,
    private val nav: Nav,
    private val settings: State<Settings>,
    private val scope: CoroutineScope,
    private val loadingState: State<List<String>>
) : (LazyListScope) -> Unit {

    /**
     * Arguments keep constructor order, with the list scope last.
     */
    override fun invoke(listScope: LazyListScope) =

        newsScreenItems(
            periodicals,
            looking,
            failed,
            app,
            nav,
            settings,
            scope,
            loadingState,
            listScope
        )
}
