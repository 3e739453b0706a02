/*
 * The news shelf of the library home: a row that leads to the News screen once some shown books
 * are known to be news issues.
 */
package com.syvefen.readersbooks.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import com.syvefen.readersbooks.App
import com.syvefen.readersbooks.R
import com.syvefen.readersbooks.data.Settings
import com.syvefen.readersbooks.remote.Index
import com.syvefen.readersbooks.remote.Kind
import com.syvefen.readersbooks.remote.RemoteBook

/**
 * The news shelf of the library home: LibraryScreen shows it between "On the drive" and the
 * all-books row. Nothing shows until some shown book is known to be a news issue.
 */
@Composable
internal fun LibraryNews(app: App, nav: Nav, settings: Settings, index: Index) {
    val readKinds by app.remote.kinds.collectAsState()
    val order by app.remote.sorting.collectAsState()
    // Also keyed on readKinds, because the feed is filtered by them.
    val feed = remember(index, readKinds, settings.libraryFolders, settings.libraryExcluded) {
        app.remote.news(settings, readKinds)
    }
    if (feed.isNotEmpty()) {
        NewsShelf(app, nav, feed, readKinds, order)
    }
}

/**
 * The way into the news: one row naming how many issues [feed] (newest first) holds and the date
 * of the latest, and while the books are being sorted ([order] is then done to total), that new
 * issues are being looked for. A tap opens the News screen.
 */
@Composable
fun NewsShelf(app: App, nav: Nav, feed: List<RemoteBook>, kinds: Map<String, Kind>, order: Pair<Int, Int>?) {
    val latest = feed.firstOrNull()?.let { app.remote.issueDate(it, kinds) } ?: 0L
    val parts = listOfNotNull(
        pluralStringResource(R.plurals.n_issues, feed.size, feed.size),
        dateLabel(latest).takeIf { it.isNotEmpty() }?.let { stringResource(R.string.latest_issue, it) },
        order?.let { (done, total) -> stringResource(R.string.looking_for_issues) + " $done/$total" },
    )
    TextRow(
        text = stringResource(R.string.news),
        small = parts.joinToString(" · "),
        style = LocalTypo.current.title,
        onClick = { nav.push(Screen.News) },
    )
}
