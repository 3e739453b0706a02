/*
 * Renders one folder row of a lazy list from the folder at the given index, building a subtitle
 * from its counts and optional date and wiring menu and open actions to the shared state.
 */
package com.syvefen.readersbooks.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import com.syvefen.readersbooks.R
import com.syvefen.readersbooks.data.FolderSort
import com.syvefen.readersbooks.data.Settings
import com.syvefen.readersbooks.remote.Folder

class FolderItemContent(
    private val items: List<Folder>,
    private val nav: Nav,
    private val settings: State<Settings>,
    private val folderMenu: MutableState<String?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(it: LazyItemScope, index: Int) {
        val f = items[index]
        // listOfNotNull drops skipped parts: 3 books, 1 subfolder, sort not newest gives just the
        // book count, since subfolders show from 2 up; parts join with a middle dot.
        val info = listOfNotNull(
            pluralStringResource(R.plurals.n_books, f.count, f.count),
            if (f.subfolders > 1) pluralStringResource(R.plurals.n_folders, f.subfolders, f.subfolders) else null,
            // The date is only shown when sorting newest first.
            if (settings.value.folderSort == FolderSort.NEWEST && f.modified > 0) dateLabel(f.modified) else null,
        ).joinToString(" · ")
        // An empty path is the root folder: it gets a localized name and no menu.
        TextRow(
            text = f.path.ifEmpty { stringResource(R.string.root_folder) },
            small = info,
            onMenu = if (f.path.isEmpty()) null else FolderMenuAction(f, folderMenu),
            onClick = OpenFolderAction(nav, f, settings),
        )
    }
}
