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

private class IssuesCountLabel(private val issues: List<Entry>) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(p1: LazyItemScope) {
        Small(
            if (issues.isEmpty()) stringResource(R.string.no_issues)
            else pluralStringResource(R.plurals.n_issues, issues.size, issues.size),
            Modifier.padding(horizontal = rowPadH).padding(top = 8.dp, bottom = 4.dp),
            maxLines = 3,
        )
    }
}
