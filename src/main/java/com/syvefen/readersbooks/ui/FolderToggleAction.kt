/*
 * Handles a tap on a folder row by opening its menu or adding or removing its path in the saved
 * library folders.
 */
package com.syvefen.readersbooks.ui

import androidx.compose.runtime.MutableState
import com.syvefen.readersbooks.App
import com.syvefen.readersbooks.remote.Folder

internal class FolderToggleAction(
    private val isOut: Boolean,
    private val folder: Folder,
    private val isChosen: Boolean,
    private val app: App,
    private val chosen: List<String>,
    private val part: String?,
    private val folderMenu: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // isOut takes precedence; an unchosen folder is added only when part is null, otherwise
        // nothing happens.
        if (isOut) folderMenu.value = folder.path
        else if (isChosen) app.prefs.setLibraryFolders(chosen - folder.path)
        else if (part == null) app.prefs.setLibraryFolders(chosen + folder.path)
    }
}
