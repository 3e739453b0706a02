/*
 * Shows a note offering to choose library folders, with its hint filled with the number of known
 * folders. Tapping it records that the offer was asked, then opens the folder screen.
 */
package com.syvefen.readersbooks.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.syvefen.readersbooks.App
import com.syvefen.readersbooks.R
import com.syvefen.readersbooks.remote.Folder

// Offer to pick library folders; opening it marks the offer as seen.
internal class FoldersOfferItem(
    private val known: List<Folder>,
    private val app: App,
    private val nav: Nav,
) {
    @Composable
    fun Content() {
        val title = stringResource(R.string.folders_offer)
        val desc = stringResource(R.string.folders_offer_hint, known.size)
        ToolNote(title, desc) {
            // Runs before the push, so the asked flag is stored whatever the folder screen does
            // afterwards.
            app.prefs.setLibraryFoldersAsked()
            nav.push(Screen.LibraryFolders)
        }
    }
}
