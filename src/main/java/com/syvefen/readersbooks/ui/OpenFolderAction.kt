package com.syvefen.readersbooks.ui

import androidx.compose.runtime.State
import com.syvefen.readersbooks.data.Settings
import com.syvefen.readersbooks.remote.Folder

internal class OpenFolderAction(
    private val nav: Nav,
    private val folder: Folder,
    private val settings: State<Settings>,
) : () -> Unit {
    override fun invoke() {
        // recursive is set only when top-folder mode is on and the path is not empty, the root.
        nav.push(Screen.Folder(folder.path, recursive = settings.value.libraryTopFolders && folder.path.isNotEmpty()))
    }
}
