/*
 * Supplies a lazy-list header item that shows how many issues the list holds. The text goes to
 * Small with room for up to three lines.
 */
package com.syvefen.readersbooks.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.syvefen.readersbooks.R
import com.syvefen.readersbooks.books.Entry

@Composable
internal fun LazyItemScope.IssuesCountLabel(issues: List<Entry>) {
    Small(
        if (issues.isEmpty()) stringResource(R.string.no_issues)
        else pluralStringResource(R.plurals.n_issues, issues.size, issues.size),
        Modifier.padding(horizontal = rowPadH).padding(top = 8.dp, bottom = 4.dp),
        maxLines = 3,
    )
}
