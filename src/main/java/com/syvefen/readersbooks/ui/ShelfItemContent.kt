/*
 * Draws one row of a lazy shelf list. The item at the given index is either a book entry, shown
 * through ShelfBook with open and menu callbacks, or a magazine line whose issues are summed up in
 * a single pressable card. Because an instance is a composable function of LazyItemScope and an
 * index, it can be passed straight to a lazy list as item content, with the items fixed at
 * construction.
 */
package com.syvefen.readersbooks.ui

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.pluralStringResource

import com.syvefen.readersbooks.R
import com.syvefen.readersbooks.books.Entry
import com.syvefen.readersbooks.books.Magazines

internal class ShelfItemContent(
    private val items: List<Any>,
    private val nav: Nav,
    private val bookMenu: MutableState<Entry?>,
    private val typo: ReaderTypography,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val it = items[index]
        // Any item that is not an Entry is cast to MagazineLine, so the list must hold only these
        // two kinds.
        when (it) {
            is Entry -> ShelfBook(
                it,
                it.title,
                remember(nav, it) { { openBook(nav, it) } },
                remember(it) { { bookMenu.value = it } },
            )

            else -> {
                val (name, list) = it as MagazineLine
                // The first issue stands for the whole magazine: the card opens it and describes
                // it. The list must therefore not be empty.
                val top = list.first()
                // One interaction source is handed to both rowSurface and pressable, so both work
                // from the same press state.
                val interaction = remember { MutableInteractionSource() }
                // The first callback opens the top issue, and the second opens the magazine by
                // name.
                val card = Modifier.fillMaxWidth()
                    .tileCard(rowSurface(interaction))
                    .pressable(
                        remember(nav, top) { { openBook(nav, top) } },
                        remember(nav, name) { { nav.openMagazine(name) } },
                        interaction
                    )
                    .padding(horizontal = rowInset(), vertical = rowPadV * 0.7f)
                Column(card, Arrangement.Top, Alignment.Start) {
                    // Title line with the magazine name and a plural count. For example, three
                    // issues pick the n_issues form for 3.
                    T(
                        "${Magazines.name(top.title)} · ${
                            pluralStringResource(
                                R.plurals.n_issues,
                                list.size,
                                list.size
                            )
                        }",
                        size = typo.title,
                        maxLines = 2
                    )
                    val last = Magazines.issue(top.title)
                    // When opened is 0 or less, the not_started text is shown in place of a
                    // percentage.
                    val prog = if (top.opened > 0) "${top.progress}%" else stringResource(R.string.not_started)
                    Small("$last · $prog", maxLines = 1)
                }
            }
        }
    }
}
