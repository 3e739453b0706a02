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

/** Uploads [entry]'s file into [folder] of the remote library. */
internal class SendRemoteBook(
  private val app: App,
  private val folder: String,
  private val entry: Entry,
  private val settings: State<Settings>,
) : suspend (CoroutineScope) -> RemoteBook {
/**
 * The scope argument is unused. settings.value is read at call time, so it uses the settings in
 * force when the upload runs.
 */
override suspend fun invoke(
    scope: CoroutineScope,
  ): RemoteBook = app.remote.send(settings.value, folder, sendName(entry), app.library.file(entry))
}
