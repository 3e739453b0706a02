package com.syvefen.readersbooks.ui

import androidx.compose.runtime.MutableState
import com.syvefen.readersbooks.App
import com.syvefen.readersbooks.remote.Folder

/**
 * The tap on a folder of the library folders screen. Checks run in order. An out folder opens its
 * menu, a chosen one is removed, and otherwise it is added only when it is not part of a chosen
 * folder (inTicked is null).
 */
internal fun folderToggle(
    brokenOnThisSide: Boolean,
    f: Folder,
    ticked: Boolean,
    app: App,
    chosen: List<String>,
    inTicked: String?,
    folderMenu: MutableState<String?>
) {
    if (brokenOnThisSide) folderMenu.value = f.path
    else if (ticked) app.prefs.setLibraryFolders(chosen - f.path)
    else if (inTicked == null) app.prefs.setLibraryFolders(chosen + f.path)
}
