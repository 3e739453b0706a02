/*
 * Renders one folder row in a lazy list. The row's subtitle is built from the folder's book count
 * and its relation to the chosen and excluded path lists. Content reads the folder at index i and
 * works out the ticked flag, the leftOut flag and the first chosen or excluded ancestor through
 * the Folders helpers. It passes the subtitle and a FolderToggleAction built from those values to
 * TextRow. The row's menu writes the folder's path into the shared folderMenu state.
 */
package com.syvefen.readersbooks.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource

import com.syvefen.readersbooks.App
import com.syvefen.readersbooks.R
import com.syvefen.readersbooks.remote.Folder
import com.syvefen.readersbooks.remote.Folders

internal class FolderListItem(
    private val items: List<Folder>,
    private val chosen: List<String>,
    private val excluded: List<String>,
    private val leftOutLabel: String,
    private val app: App,
    private val rootFolder: String,
    private val folderMenu: MutableState<String?>,
) {
    @Composable
    fun LazyItemScope.Content(i: Int) {
        // i must be a valid index into items, or the lookup throws.
        val f = items[i]
        val ticked = f.path in chosen
        val leftOut = Folders.leftOut(excluded, f.path)
        // Skips the folder's own entry, which leftOut already covers, and names only
        // another excluded path.
        val leftOutParent = excluded.firstOrNull {
            it != f.path && Folders.under(it, f.path)
        }
        // A chosen folder this one lies inside, other than itself.
        val chosenParent = Folders.partOf(chosen, f.path)?.takeIf { it != f.path }
        val books = pluralStringResource(R.plurals.n_books, f.count, f.count)
        // The branch order sets precedence: an excluded ancestor wins over the folder's own
        // exclusion, which wins over a chosen ancestor. So a folder that is both under an excluded
        // path and under a chosen one names the excluded path.
        val lead = when {
            leftOutParent != null -> {
                "$books · $leftOutLabel · ${stringResource(R.string.in_folder, leftOutParent)}"
            }
            leftOut -> "$books · $leftOutLabel"
            chosenParent != null -> {
                "$books · ${
                    stringResource(
                        R.string.in_folder,
                        chosenParent.ifEmpty { rootFolder },
                    )
                }"
            }
            else -> books
        }
        TextRow(
            text = f.path,
            selected = chosen.isNotEmpty() &&
                Folders.inLibrary(chosen, f.path, excluded),
            small = lead,
            onMenu = { folderMenu.value = f.path },
            onClick = FolderToggleAction(
                isOut = leftOut,
                folder = f,
                isChosen = ticked,
                app = app,
                chosen = chosen,
                part = chosenParent,
                folderMenu = folderMenu,
            ),
        )
    }
}
