/*
 * Draws one periodical from the list at a given index, in one of two layouts chosen by the
 * newsKiosk setting. In kiosk mode it shows an issue card for the periodical's first issue, with a
 * combined caption and a download action. Otherwise it shows a plain text row. In both layouts,
 * tapping opens the periodical's screen.
 *
 * The download action is the card's headlines: each one fetches the issue when it is not on the
 * phone yet and opens it at that headline's article.
 */
package com.syvefen.readersbooks.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import com.syvefen.readersbooks.App
import com.syvefen.readersbooks.R
import com.syvefen.readersbooks.data.Settings
import com.syvefen.readersbooks.remote.Periodical
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun LazyItemScope.NewsItemContent(
    items: List<Periodical>,
    app: App,
    nav: Nav,
    pending: State<List<String>>,
    coroutineScope: CoroutineScope,
    settingsState: State<Settings>,
    failed: MutableState<Throwable?>,
    index: Int,
) {
    val p = items[index]
    // first() throws on an empty list, so every periodical in items must carry at least one
    // issue.
    val issue = p.issues.first()
    if (settingsState.value.newsKiosk) {
        val settings = settingsState.value
        val title = p.name
        val issueCount = pluralStringResource(R.plurals.n_issues, p.issues.size, p.issues.size)
        val latestIssue = stringResource(R.string.latest_issue, dateLabel(p.latest))
        val downloading =
            if (issue.ref in pending.value) stringResource(R.string.downloading) else null
        // Null or empty parts are dropped before joining, so with no pending download only the
        // issue count and latest-issue parts appear, with a single separator between them.
        val caption = listOf(issueCount, latestIssue, downloading)
            .filterNot { it.isNullOrEmpty() }.joinToString(" · ")

        // Each remembered lambda keeps the same instance across recompositions until one of
        // its keys changes.
        val onOpen = remember(nav, p) { OpenPeriodical(nav, p) }
        val onRead = remember { {} }
        val onDownload = remember(app, issue, pending, coroutineScope, nav, settingsState) {
            {
                    headline: String, path: String? ->
                // An issue still downloading is left alone, unless it is already on the shelf.
                if (app.library.bySource(issue.ref) != null || issue.ref !in pending.value) {
                    // The previous failure is cleared before a new attempt, so an old error
                    // isn't shown for this download.
                    failed.value = null
                    coroutineScope.launch { OpenLatestIssue(nav, app, issue, headline, path, settingsState, failed)(this) }
                }
            }
        }
        // A long press does nothing here.
        IssueCard(
            app,
            settings,
            issue,
            title,
            caption,
            onOpen,
            onRead,
            onDownload
        )
    } else {
        val title = p.name
        // This layout always shows both caption parts and never shows download progress.
        val caption = (pluralStringResource(R.plurals.n_issues, p.issues.size, p.issues.size) +
                " · " + stringResource(R.string.latest_issue, dateLabel(p.latest)))

        val typo = LocalTypo.current
        val onClick = remember(nav, p) { { nav.push(Screen.Periodical(p.key)) } }
        TextRow(
            text = title,
            small = caption,
            style = typo.title,
            onClick = onClick
        )
    }
}
