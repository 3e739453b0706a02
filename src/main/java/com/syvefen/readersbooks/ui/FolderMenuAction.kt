/*
 * Click handler that writes this folder's path into the shared folderMenu state, replacing
 * whatever path was stored there.
 */
package com.syvefen.readersbooks.ui

import androidx.compose.runtime.MutableState
import com.syvefen.readersbooks.remote.Folder

// Opens the menu for this folder.
internal class FolderMenuAction(
    private val folder: Folder,
    private val folderMenu: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        folderMenu.value = folder.path
    }
}
