/*
 * The menu of an issue on the phone, opened by a long press in the list of issues.
 */
package com.syvefen.readersbooks.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.syvefen.readersbooks.App
import com.syvefen.readersbooks.R
import com.syvefen.readersbooks.books.Entry

/** An issue's menu: read it, its contents, keep it on the phone or not, remove it. */
@Composable
internal fun IssueMenu(nav: Nav, app: App, issue: Entry, onDismiss: () -> Unit) {
    val items = buildList {
        add(MenuItem(stringResource(R.string.read), action = OpenLatestAction(nav, issue)))
        add(MenuItem(stringResource(if (issue.magazine) R.string.contents else R.string.chapters)) {
            nav.push(Screen.Chapters(issue.id))
        })
        if (issue.fromLibrary) {
            add(MenuItem(stringResource(if (issue.kept) R.string.unkeep else R.string.keep_on_phone)) {
                app.library.setKept(issue.id, !issue.kept)
            })
        }
        add(MenuItem(stringResource(R.string.remove), if (issue.fromLibrary) stringResource(R.string.remove_copy_hint) else null) {
            app.library.remove(issue.id)
        })
    }
    TextMenu(issue.title, items, onDismiss)
}
