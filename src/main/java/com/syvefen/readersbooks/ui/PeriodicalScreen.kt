/*
 * The issues of one periodical, newest first, as a book list; with the kiosk setting on, each issue
 * is its front page (IssueCard), whose headlines open the issue at their article. Also the menu
 * item that turns the kiosk setting on or off.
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
import com.syvefen.readersbooks.remote.Periodicals
import com.syvefen.readersbooks.remote.RemoteBook

/** The issues of one periodical, newest first. */
@Composable
fun PeriodicalScreen(nav: Nav, app: App, key: String) {
    val prefs by app.prefs.settings.collectAsState()
    val index by app.remote.index.collectAsState()
    val kinds by app.remote.kinds.collectAsState()
    // The periodical is rebuilt when the index, the kinds, the folder settings or the key change.
    // It is null when no periodical has this key, and then the issue list is empty and the heading
    // falls back to the news string.
    val periodical = remember(index, kinds, prefs.libraryFolders, prefs.libraryExcluded, key) {
        app.remote.periodicals(prefs, kinds).firstOrNull { it.key == key }
    }
    val issues = periodical?.issues.orEmpty()
    val heading = periodical?.name ?: stringResource(R.string.news)
    // The issue count both selects the plural form and fills it in, and the newest-first label is
    // joined after a dot separator.
    val sub = pluralStringResource(R.plurals.n_issues, issues.size, issues.size) + " · " +
        stringResource(R.string.newest_first)
    val menu = listOf(kioskToggle(app, prefs))
    BookList(
        nav, app, heading, issues, sub, menu,
        dated = { b: RemoteBook -> app.remote.issueDate(b, kinds) },
        titled = { b: RemoteBook -> Periodicals.issueTitle(b, app.remote.issueTitle(b, kinds)) },
        // In newsstand mode every issue is titled by its periodical's name, else by its own title
        masthead = if (prefs.newsKiosk) ({ b: RemoteBook ->
            periodical?.name ?: b.title
        }) else null,
        fronts = prefs.newsKiosk,
    )
}

/**
 * The label and hint name the mode a tap switches to, and a tap stores the negation of the current
 * newsKiosk value.
 */
@Composable
internal fun kioskToggle(app: App, prefs: Settings) = MenuItem(
    stringResource(if (prefs.newsKiosk) R.string.plain_list else R.string.newsstand),
    stringResource(if (prefs.newsKiosk) R.string.plain_list_hint else R.string.newsstand_hint),
) { app.prefs.setNewsKiosk(!prefs.newsKiosk) }
