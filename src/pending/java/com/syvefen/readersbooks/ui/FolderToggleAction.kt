package com.syvefen.readersbooks.ui

import androidx.compose.runtime.MutableState
import com.syvefen.readersbooks.App
import com.syvefen.readersbooks.remote.Folder

/**
 * The tap on a folder of the library folders screen. Checks run in order. An out folder opens its
 * menu, a chosen one is removed, and otherwise it is added only when part is null.
 */
internal fun folderToggle(
    isOut: Boolean,
    folder: Folder,
    isChosen: Boolean,
    app: App,
    chosen: List<String>,
    part: String?,
    folderMenu: MutableState<String?>
) {
        if (isOut) folderMenu.value = folder.path
        else if (isChosen) app.prefs.setLibraryFolders(chosen - folder.path)
        else if (part == null) app.prefs.setLibraryFolders(chosen + folder.path)
}
