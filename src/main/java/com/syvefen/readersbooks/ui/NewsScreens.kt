/*
 * The News screen (by periodical it shows NewsScreenPage; PeriodicalScreen.kt shows one
 * periodical, NewsShelf.kt is the way in from the library home). With the kiosk setting
 * on, issues show as front pages (IssueCard in Kiosk.kt), whose headlines open the issue at their
 * article.
 *
 * Renders the News section from the settings, remote index and kinds flows, showing either a flat
 * issue list or a periodical page depending on newsByPeriodical. The issue list and periodicals
 * are recomputed only when their remember keys change. The menu toggles write settings through
 * app.prefs, which flow back in and recompose the screen. While a refresh runs, a progress note is
 * appended to the subtitle.
 */
package com.syvefen.readersbooks.ui

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import com.syvefen.readersbooks.App
import com.syvefen.readersbooks.R

/** The News section: every issue newest first, or grouped by periodical. */
@Composable
fun NewsScreen(nav: Nav, app: App) {
    val s = app.prefs.settings.collectAsState()
    val index = app.remote.index.collectAsState()
    val kinds = app.remote.kinds.collectAsState()
    // Other setting changes, such as switching the view mode, reuse the cached list, because only
    // these keys trigger app.remote.news again.
    val books = remember(index.value, kinds.value, s.value.libraryFolders, s.value.libraryExcluded) {
        app.remote.news(s.value, kinds.value)
    }
    val menuItems = listOf(
        MenuItem(
            stringResource(if (s.value.newsByPeriodical) R.string.every_issue else R.string.by_periodical),
            stringResource(if (s.value.newsByPeriodical) R.string.every_issue_hint else R.string.by_periodical_hint),
        ) { app.prefs.setNewsByPeriodical(!s.value.newsByPeriodical) },
        kioskToggle(app, s.value),
        MenuItem(
            stringResource(if (s.value.newsRefresh) R.string.no_refresh_on_opening else R.string.refresh_on_opening),
            stringResource(if (s.value.newsRefresh) R.string.no_refresh_on_opening_hint else R.string.refresh_on_opening_hint),
        ) { app.prefs.setNewsRefresh(!s.value.newsRefresh) },
    )
    val periodicals = remember(books, kinds.value) { app.remote.periodicals(s.value, kinds.value) }
    val refreshing = app.remote.newsRefreshing.collectAsState()
    // With the setting on, refresh the news from the downloaded books that have a source
    LaunchedEffect(s.value.newsRefresh) {
        // Keyed only on newsRefresh, so turning the setting on starts a single refresh using the
        // library as it is at that moment. If two books share a source, associate keeps the later
        // book's magazine value.
        if (s.value.newsRefresh) app.remote.refreshNews(
            s.value,
            app.library.books.value.filter { it.source != null }.associate { it.source!! to it.magazine },
        )
    }
    // Empty while idle, so the subtitle then ends with "newest first".
    val looking = if (refreshing.value) " · " + stringResource(R.string.looking_for_issues) else ""
    if (!s.value.newsByPeriodical) {
        // Name of the periodical each issue belongs to
        val kioskNames = remember(periodicals) {
            // If one ref appears under two periodicals, toMap keeps the name from the later
            // periodical.
            periodicals.flatMap { p -> p.issues.map { it.ref to p.name } }.toMap()
        }
        BookList(nav, app, stringResource(R.string.news), books,
            pluralStringResource(R.plurals.n_issues, books.size, books.size) + " · " +
                stringResource(R.string.newest_first) + looking,
            menuItems, showFolder = true,
            // In kiosk mode each issue is a front page under its periodical's name.
            masthead = if (s.value.newsKiosk) ({ b -> kioskNames[b.ref] ?: b.title }) else null,
            fronts = s.value.newsKiosk,
            dated = { app.remote.issueDate(it, kinds.value) })
    } else {
        // These remembered values belong to this branch only, so switching to the flat list and
        // back resets search and failure.
        // search is whether the menu (the toggles and Search) is open.
        var search by remember { mutableStateOf(false) }
        val pending = app.downloads.pending.collectAsState()
        val scope = rememberCoroutineScope()
        val failure = remember { mutableStateOf<Throwable?>(null) }
        BackHandler { nav.pop() }
        Page {
            NewsScreenPage(menuItems, nav, periodicals, looking, s, app, pending, scope, search, { search = it }, failure)
        }
    }
}
