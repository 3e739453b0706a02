package com.syvefen.readersbooks.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.syvefen.readersbooks.R
import com.syvefen.readersbooks.books.Entry

// Shelf row: tap opens the entry, long press opens its menu.
internal class ShelfEntryItem(
    private val items: List<Entry>,
    private val nav: Nav,
    private val bookMenuState: MutableState<Entry?>,
    private val typography: ReaderTypography,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val entry = items[index]
        // Vertical padding is 70% of rowPadV, so 10 gives 7.dp.
        // Magazines open their chapter list and other entries open directly. Long press only
        // records the entry in bookMenuState.
        Column(Modifier.fillMaxWidth().pressable(
            { nav.push(if (entry.magazine) Screen.Chapters(entry.id) else Screen.Book(entry.id)) },
            onLongPress = { bookMenuState.value = entry }
        ).padding(horizontal = rowPadH, vertical = rowPadV * 0.7f)) {
            T(entry.title, size = typography.title, maxLines = 2)
            // Progress shows only once opened is above zero. Empty parts, such as the blank for an
            // unkept entry, are dropped so no stray separators appear.
            val meta = listOf(
                if (entry.opened > 0) "${entry.progress}%" else stringResource(R.string.not_started),
                whenLabel(entry.opened, stringResource(R.string.yesterday)),
                entry.format.name.lowercase(),
                sizeLabel(entry.size),
                if (entry.kept) stringResource(R.string.kept) else ""
            ).filter { it.isNotEmpty() }
            Small(meta.joinToString(" · "), maxLines = 1)
        }
    }
}
