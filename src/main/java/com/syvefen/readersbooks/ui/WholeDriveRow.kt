/*
 * Shows a row for the whole drive, selected when no library folders are chosen.
 */
package com.syvefen.readersbooks.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.syvefen.readersbooks.App
import com.syvefen.readersbooks.R

@Composable
internal fun LibraryFoldersHeader(chosen: List<String>, app: App) {
    // Clicking clears the chosen folders, and does nothing when none are chosen.
    TextRow(
        text = stringResource(R.string.whole_drive),
        selected = chosen.isEmpty(),
        onClick = { if (chosen.isNotEmpty()) app.prefs.setLibraryFolders(emptyList()) }
    )
}
