/*
 * Builds one lazy-list row for a remote book by combining shelf entries, pending downloads, open
 * times and folder settings into status text. Shelf, pending and settings are read through State,
 * so the row recomposes when any of them changes. A non-null masthead draws an issue card with a
 * short date-and-status line. Otherwise it draws a pressable title row with the full detail line.
 * Taps open the issue, and long presses store the book in bookMenu for the caller.
 */
package com.syvefen.readersbooks.ui

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import com.syvefen.readersbooks.App
import com.syvefen.readersbooks.R
import com.syvefen.readersbooks.books.Entry
import com.syvefen.readersbooks.data.Settings
import com.syvefen.readersbooks.remote.Folders
import com.syvefen.readersbooks.remote.RemoteBook
import kotlinx.coroutines.CoroutineScope

/**
 * Renders one row of the book list: a detail line built from the item's shelf, download and
 * folder state, shown either as an issue card or as a plain title row.
 */
@Composable
internal fun LazyItemScope.BookListItem(
    items: List<RemoteBook>, openedOn: Map<String, Long>?, shelf: State<List<Entry>>,
    pending: State<Set<String>>, app: App, settings: State<Settings>,
    appScope: CoroutineScope, nav: Nav, showFolder: Boolean,
    base: String, rootFolder: String, yesterday: String,
    dated: (RemoteBook) -> Long, masthead: ((RemoteBook) -> String)?, titled: (RemoteBook) -> String,
    failed: MutableState<Boolean>, bookMenu: MutableState<RemoteBook?>, index: Int,
) {
    val item = items[index]
    // The first shelf entry whose source equals the book's ref, or null when the book is not
    // shelved.
    val onShelf = shelf.value.find { it.source == item.ref }
    val since = openedOn?.get(item.ref)
    // Empty when openedOn is null or holds no time for this ref.
    val lastOpened = since?.let { stringResource(R.string.opened_on, whenLabel(it, yesterday)) } ?: ""
    val working = item.ref in pending.value
    // The order sets precedence: a pending download hides kept, and kept hides plain on-shelf.
    val status = when {
        working -> stringResource(R.string.downloading)
        onShelf?.kept == true -> stringResource(R.string.kept)
        onShelf != null -> stringResource(R.string.on_shelf)
        else -> ""
    }
    // The null check short-circuits, so newer is only asked about books already on the shelf.
    val stale = if (onShelf != null && app.downloads.newer(onShelf, item))
        stringResource(R.string.newer_on_drive) else ""
    // Folder relative to the current base; at the top the root folder's name stands in.
    val path = if (showFolder) Folders.relative(base, item.folder) else ""
    // With showFolder on, a non-empty relative path wins; an empty one shows rootFolder only when
    // base is empty, else nothing.
    val where = if (!showFolder || path.isNotEmpty()) path else if (base.isEmpty()) rootFolder else ""
    // Empty parts are dropped before joining, so a book with no status, stale or open text starts
    // at its folder with no doubled separators.
    val detail = listOf(status, stale, lastOpened, where, dateLabel(dated(item)),
        item.extension, sizeLabel(item.size)).filter { it.isNotEmpty() }.joinToString(" · ")
    // A masthead source draws each issue as a card.
    if (masthead != null) {
        // The card gets only the date and status, not the full detail line.
        val line = listOf(dateLabel(dated(item)), status)
            .filter { it.isNotEmpty() }.joinToString(" · ")
        IssueCard(app, settings.value, item, masthead(item), line,
            onClick = { openIssue(item, app, appScope, pending, failed, nav, settings) },
            onLongClick = { bookMenu.value = item },
            onAction = { action -> handleChoice(action, item, app, appScope, pending, failed, nav, settings) })
    } else {
        // Remembered so rowSurface and pressable share one interaction source across
        // recompositions.
        val interactionSource = remember { MutableInteractionSource() }
        val mod = Modifier.fillMaxWidth().tileCard(rowSurface(interactionSource))
            .pressable({ openIssue(item, app, appScope, pending, failed, nav, settings) },
                { bookMenu.value = item }, interactionSource)
        // Vertical padding is 70% of rowPadV.
        Column(mod.padding(horizontal = rowInset(), vertical = rowPadV * 0.7f)) {
            T(titled(item), size = LocalTypo.current.title, maxLines = 2)
            Small(detail, maxLines = 1)
        }
    }
}
