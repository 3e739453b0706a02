package com.syvefen.readersbooks.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.syvefen.readersbooks.R
import com.syvefen.readersbooks.remote.Periodical

// Summary line above the periodicals: their count, then that the latest issue comes first.

internal fun PeriodicalsSummary(periodicals: List<Periodical>, looking: String): @Composable LazyItemScope.() -> Unit = {
    Small(
        text = pluralStringResource(R.plurals.n_periodicals, periodicals.size, periodicals.size) +
                " · " + stringResource(R.string.latest_issue_first) + looking,
        modifier = Modifier
            .padding(horizontal = rowPadH)
            .padding(top = 8.dp, bottom = 4.dp),
        maxLines = 1
    )
}
