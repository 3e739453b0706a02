/*
 * Shows a send-to-library screen for the book with the given id, listing candidate folders and the
 * sending state. Settings, the remote index and the book list are collected as Compose state. The
 * folder list is rebuilt only when the index or the relevant settings change. Three remembered
 * states (sending, failed, done) and the coroutine scope are handed to every folder row, and the
 * screen redraws from those states.
 */
package com.syvefen.readersbooks.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.syvefen.readersbooks.App
import com.syvefen.readersbooks.R
import com.syvefen.readersbooks.remote.Folders

// Lists the library folders a book can be sent to and shows the sending state.
@Composable
fun SendToLibraryScreen(nav: Nav, app: App, id: String) {
  val settings by app.prefs.settings.collectAsState()
  val index by app.remote.index.collectAsState()
  val books by app.library.books.collectAsState()
  val entry = books.firstOrNull { it.id == id }
  val scope = rememberCoroutineScope()
  val sending = remember { mutableStateOf(false) }
  val failed = remember { mutableStateOf<Throwable?>(null) }
  val done = remember { mutableStateOf<String?>(null) }
  val rootLabel = stringResource(R.string.root_folder)
  val fallback = stringResource(R.string.last_time)
  // Maps each known remote folder path to its count, recomputed only when the index changes.
  val counts = remember(index) { app.remote.knownFolders().associate { it.path to it.count } }
  // Candidates are the known remote paths, the configured library folders and the empty path. Only
  // those Folders.inLibrary accepts are kept, and anything under transcriptions is dropped. The
  // saved send folder sorts first, because false orders before true, and the rest sort
  // case-insensitively. For example, sendFolder "b" with ["C", "a", "b"] gives b, a, C.
  val folders = remember(index, settings.libraryFolders, settings.libraryExcluded, settings.sendFolder) {
    (counts.keys + settings.libraryFolders + "").filter {
          Folders.inLibrary(settings.libraryFolders, it, settings.libraryExcluded) && !Folders.under("transcriptions", it)
      }.distinct().sortedWith(compareBy({ it != settings.sendFolder }, { it.lowercase() }))
  }
  BackHandler { nav.pop() }
  // If the book is no longer in the library, the screen pops and draws nothing.
  if (entry == null) {
    nav.pop()
    return
  }
  Page {
      Column(Modifier.fillMaxSize()) {
          ScreenTitle(title = stringResource(R.string.send_to_library), onBack = { nav.pop() })
          LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(top = 6.dp, bottom = 16.dp)) {
              item { entryHeader(entry) }
              // Once done is set, the completion message replaces the hint and the folder rows,
              // while any error stays visible.
              done.value?.let { d -> item { doneMessage(entry, d, rootLabel) } }
              if (done.value == null) item { sendingHint() }
              if (sending.value) item { sendingProgress() }
              failed.value?.let { f -> item { errorMessage(f) } }
              if (done.value == null) {
                  // Paths are used as item keys, which must be unique, so the distinct() call
                  // above is required.
                  items(folders, key = { it }) { folder ->
                      sendFolderItem(folder, counts, fallback, scope, app, settings, entry, rootLabel, sending, done, failed)
                  }
              }
          }
          // Keeps the list clear of the navigation bar.
          Box(Modifier.windowInsetsPadding(WindowInsets.navigationBars))
      }
  }
}
