/*
 * Opens a folder's menu by writing its path into the shared menu state when invoked.
 */
package com.syvefen.readersbooks.ui

import androidx.compose.runtime.MutableState
import com.syvefen.readersbooks.remote.Folder

private class FolderMenuOpenAction(
    private val folder: Folder,
    private val folderMenu: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        folderMenu.value = folder.path
    }
}
