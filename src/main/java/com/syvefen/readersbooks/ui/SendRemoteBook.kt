/*
 * Uploads the entry's library file into the given remote folder, under the name from sendName, and
 * returns the RemoteBook that app.remote.send produces.
 */
package com.syvefen.readersbooks.ui

import androidx.compose.runtime.State
import com.syvefen.readersbooks.App
import com.syvefen.readersbooks.books.Entry
import com.syvefen.readersbooks.data.Settings
import com.syvefen.readersbooks.remote.RemoteBook
import kotlinx.coroutines.CoroutineScope

/**
 * Uploads [entry]'s file into [folder] of the remote library, under the name from sendName.
 * settings.value is read at call time, so it uses the settings in force when the upload runs.
 */
internal suspend fun sendRemoteBook(app: App, folder: String, entry: Entry, settings: State<Settings>): RemoteBook =
    app.remote.send(settings.value, folder, sendName(entry), app.library.file(entry))
