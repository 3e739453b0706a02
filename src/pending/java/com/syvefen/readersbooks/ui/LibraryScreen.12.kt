/*
 * Sends an entry to a remote library folder. sendToLibrary shares sending, done and failed state
 * with its caller and updates it from a coroutine.
 */
package com.syvefen.readersbooks.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.syvefen.readersbooks.App
import com.syvefen.readersbooks.books.Entry
import com.syvefen.readersbooks.data.Settings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Sends the entry to the library folder once; ignored while sending or after a successful send.
private fun sendToLibrary(
  scope: CoroutineScope,
  sending: MutableState<Boolean>,
  done: MutableState<String?>,
  failed: MutableState<Throwable?>,
  app: App,
  entry: Entry,
  settings: State<Settings>,
  folder: String,
) {
  if (sending.value || done.value != null) return
  // Set before the coroutine starts, so a second call made at once is turned away by the guard
  // above.
  sending.value = true
  // Clears the error from an earlier attempt, so a retry starts with no failure shown.
  failed.value = null
  scope.launch {
    val result = runCatching { withContext(Dispatchers.IO) { entry.sendRemoteBook(app, folder, settings.value) } }
    // Reset on success and failure alike; after a failure done stays null, so the send can be
    // tried again.
    sending.value = false
    result
      .onSuccess { book ->
        app.library.link(entry.id, book.ref, book.name)
        app.prefs.sendFolder = folder
        app.highlights.place(entry.id)
        // Set last, so done only becomes non-null after the link, the folder and the highlights
        // are stored.
        done.value = folder
      }.onFailure { failed.value = it }
  }
}
