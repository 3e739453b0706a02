/*
 * Renders one issue row of a lazy list by index. It turns the entry into a ShelfBook whose first
 * callback opens the issue through nav and whose second callback records it in bookMenuState.
 */
package com.syvefen.readersbooks.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.syvefen.readersbooks.books.Entry
import com.syvefen.readersbooks.books.Magazines

@Composable
internal fun LazyItemScope.IssuesItemContent(
    issuesList: List<Entry>,
    magazine: String?,
    nav: Nav,
    bookMenuState: MutableState<Entry?>,
    index: Int,
) {
    val issue = issuesList[index]
    // For a magazine, label each entry by its issue instead of the full title.
    val showTitle = if (magazine != null) Magazines.issue(issue.title) else issue.title
    // Writing bookMenuState shares the pressed issue with every composable that reads that
    // state and makes them recompose.
    ShelfBook(issue, showTitle, { openBook(nav, issue) }, { bookMenuState.value = issue })
}
