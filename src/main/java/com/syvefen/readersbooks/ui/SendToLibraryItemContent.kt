/*
 * Draws one row of the folder list for sending a book to the library, and runs as a composable
 * item body for a LazyItemScope. It takes the folder at the given index and shows it as a
 * clickable TextRow. Clicking the row calls sendToLibrary with the shared sending, done and failed
 * state holders.
 */
package com.syvefen.readersbooks.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.res.pluralStringResource

import com.syvefen.readersbooks.App
import com.syvefen.readersbooks.R
import com.syvefen.readersbooks.books.Entry
import com.syvefen.readersbooks.data.Settings

import kotlinx.coroutines.CoroutineScope

class SendToLibraryItemContent(
private val items: List<String>,
private val counts: Map<String, Int>,
private val lastTime: String,
private val scope: CoroutineScope,
private val app: App,
private val settings: State<Settings>,
private val entry: Entry,
private val rootFolder: String,
private val sending: MutableState<Boolean>,
private val done: MutableState<String?>,
private val failed: MutableState<Throwable?>,
) : @Composable (LazyItemScope, Int) -> Unit {
@Composable
override operator fun invoke(
itemScope: LazyItemScope,
index: kotlin.Int,
) {
      // An empty string stands for the root folder, so the label falls back to rootFolder.
      val folder = items[index]
      val count = counts[folder]
      // Meta joins the plural book count and, only for the current sendFolder, lastTime with " ·
      // ". For example, 3 books in the send folder gives both parts. A folder with no count that
      // is not the send folder gives an empty string, which ifEmpty turns into null.
      TextRow(
        text = if (folder.isEmpty()) rootFolder else folder,
        small = listOfNotNull(
          count?.let { pluralStringResource(R.plurals.n_books, it, it) },
          if (folder == settings.value.sendFolder) lastTime else null,
        ).joinToString(" · ").ifEmpty { null },
        onClick = remember(scope, app, settings, entry, folder) {
              {
                // The lambda is remembered per folder and its captured inputs, so the same click
                // handler is reused across recompositions.
                sendToLibrary(
                  folder = folder,
                  scope = scope,
                  sending = sending,
                  done = done,
                  failed = failed,
                  app = app,
                  entry = entry,
                  settings = settings,
                )
              }
            },
      )
    }

}
