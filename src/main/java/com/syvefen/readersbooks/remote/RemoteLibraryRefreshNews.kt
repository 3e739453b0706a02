/*
 * Runs a news refresh by relisting folders and then sorting, and always clears _newsRefreshing
 * afterwards.
 */
package com.syvefen.readersbooks.remote

import com.syvefen.readersbooks.data.Settings

/** Relists each of [folders], then re-sorts the books; the news-refreshing flag is cleared either way. */
suspend fun RemoteLibrary.refreshNewsFolders(folders: List<String>, settings: Settings, known: Map<String, Boolean>) {
    try {
        // Folders are relisted one after another, so sortBooks sees all of them; if relist throws,
        // sorting is skipped.
        for (folder in folders) relist(settings, folder)
        sortBooks(settings, known)
    } finally {
        _newsRefreshing.value = false
    }
}
