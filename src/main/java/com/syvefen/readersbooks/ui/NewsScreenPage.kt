/*
 * Lays out the news screen by periodical: a title bar, a scrolling list of the periodicals, and an
 * optional text menu. Opening an issue from a front page is handed to OpenLatestIssue along with
 * the caller's failed state, and a non-null failed value adds an error line above the list.
 */
package com.syvefen.readersbooks.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.syvefen.readersbooks.App
import com.syvefen.readersbooks.R
import com.syvefen.readersbooks.data.Settings
import com.syvefen.readersbooks.remote.Periodical
import kotlinx.coroutines.CoroutineScope

/**
 * Lays out the news screen by periodical: a title bar, a line with the periodicals' count (and
 * [looking] while a refresh runs), the last failure to open an issue, then one row per periodical
 * (NewsItemContent), and, while [menu] is set, the menu of [toggle] items (closing it calls
 * [onMenu] with false; the title's "⋯" with true).
 */
@Composable
internal fun NewsScreenPage(
    toggle: List<MenuItem>,
    nav: Nav,
    periodicals: List<Periodical>,
    looking: String,
    settings: State<Settings>,
    app: App,
    pending: State<List<String>>,
    scope: CoroutineScope,
    menu: Boolean,
    onMenu: (Boolean) -> Unit,
    failed: MutableState<Throwable?>,
) {
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        ScreenTitle(
            stringResource(R.string.news),
            onBack = { nav.pop() },
            menuLabel = "⋯",
            onMenu = { onMenu(true) },
        )
        // weight(1f) gives the list all the height left between the title bar and the
        // navigation-bar spacer, so the list scrolls rather than pushing the spacer off screen.
        LazyColumn(modifier = Modifier.weight(1f), contentPadding = PaddingValues(top = 6.dp, bottom = 16.dp)) {
            NewsListContent(periodicals, looking, failed, app, nav, settings, scope, pending)(this)
        }
        // An empty box sized by the navigation-bar inset keeps the last rows clear of the system
        // bar.
        Box(Modifier.windowInsetsPadding(WindowInsets.navigationBars))
    }
    // Shows the caller's toggle items plus a Search entry that pushes Screen.Search, and
    // dismissing the menu sets menu back to false.
    if (menu) TextMenu(stringResource(R.string.news), toggle, { onMenu(false) }, listOf(MenuItem(stringResource(R.string.search)) { nav.push(Screen.Search) }))
}

/** The items of the news list: the summary line, the last failure, then the periodicals. */
internal fun newsScreenItems(
    periodicals: List<Periodical>,
    looking: String,
    failed: MutableState<Throwable?>,
    app: App,
    nav: Nav,
    settings: State<Settings>,
    scope: CoroutineScope,
    pending: State<List<String>>,
    listScope: LazyListScope,
) = with(listScope) {
    if (periodicals.isNotEmpty()) item("summary", content = PeriodicalsSummary(periodicals, looking))
    item {
        // The item is always emitted but draws the looking text only while periodicals is
        // empty: an empty list shows it, and a single entry hides it.
        if (periodicals.isEmpty()) Small(looking, Modifier.padding(horizontal = rowPadH, vertical = rowPadV))
    }
    // Falls back to the exception's class simple name when the message is null, so the
    // line is never blank.
    failed.value?.let { e -> item { Small(e.message ?: e.javaClass.simpleName, Modifier.padding(horizontal = rowPadH, vertical = rowPadV)) } }
    // Periodical.key must be unique within the list for Compose.
    items(periodicals.size, key = { periodicals[it].key }) {
        NewsItemContent(periodicals, app, nav, pending, scope, settings, failed, it)
    }
}
