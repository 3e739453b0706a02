/*
 * Builds the row for the folder at an index, with a subtitle joined from its book count, subfolder
 * count and date, and remembered open and menu actions so recompositions reuse the same objects.
 */
package com.syvefen.readersbooks.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import com.syvefen.readersbooks.R
import com.syvefen.readersbooks.data.FolderSort
import com.syvefen.readersbooks.data.Settings
import com.syvefen.readersbooks.remote.Folder

/** A folder of the library: its path, or the root label for the root, then the count of books,
 *  of subfolders when grouped, and its newest date when sorted newest first. */
@Composable
internal fun LibraryRow(folder: Folder, settings: Settings, onClick: () -> Unit, onMenu: (() -> Unit)?) {
    val count = pluralStringResource(R.plurals.n_books, folder.count, folder.count)
    val subfolders = if (folder.subfolders > 1)
        pluralStringResource(R.plurals.n_folders, folder.subfolders, folder.subfolders)
    else null
    val modified =
        if (settings.folderSort == FolderSort.NEWEST && folder.modified > 0L)
            dateLabel(folder.modified)
        else null

    TextRow(
        text = folder.path.ifEmpty { stringResource(R.string.root_folder) },
        small = listOfNotNull(count, subfolders, modified).joinToString(" · "),
        onMenu = onMenu,
        onClick = onClick,
    )
}
