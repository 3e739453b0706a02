/*
 * Builds the account settings rows and their edit prompt, and sends an entry to a remote library
 * folder. Each row shows the stored value, or a label when empty, and passes a fixed key such as
 * "notes_url" to onEdit. The caller hands that key back as field to LibraryAccountPrompt, whose
 * when branches use the same keys to pick the title, the starting text and the setter.
 * sendToLibrary shares sending, done and failed state with its caller and updates it from a
 * coroutine.
 */
package com.syvefen.readersbooks.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.syvefen.readersbooks.App
import com.syvefen.readersbooks.R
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

@Composable
fun LibraryAccountRows(
  s: Settings,
  onEdit: (String) -> Unit,
) {
  TextRow(
    if (s.url.isBlank()) stringResource(R.string.webdav_url) else s.url,
    contentDescription = stringResource(R.string.webdav_url),
    onClick = { onEdit("url") },
  )
  TextRow(
    if (s.username.isBlank()) stringResource(R.string.username) else s.username,
    contentDescription = stringResource(R.string.username),
    onClick = { onEdit("username") },
  )
  TextRow(
    if (s.password.isEmpty()) stringResource(R.string.password) else "••••••••",
    contentDescription = stringResource(R.string.password),
    onClick = { onEdit("password") },
  )
}

@Composable
fun NotesAccountRows(
  s: Settings,
  onEdit: (String) -> Unit,
) {
  TextRow(
    if (s.notesUrl.isBlank()) stringResource(R.string.notes_folder) else s.notesUrl,
    contentDescription = stringResource(R.string.notes_folder),
    onClick = { onEdit("notes_url") },
  )
  TextRow(
    if (s.notesUsername.isBlank()) stringResource(R.string.same_as_library) else s.notesUsername,
    contentDescription = stringResource(R.string.notes_username),
    onClick = { onEdit("notes_username") },
  )
  TextRow(
    if (s.notesPassword.isEmpty()) stringResource(R.string.same_as_library) else "••••••••",
    contentDescription = stringResource(R.string.notes_password),
    onClick = { onEdit("notes_password") },
  )
}

@Composable
fun LibraryAccountPrompt(
  app: App,
  s: Settings,
  field: String?,
  onClose: () -> Unit,
) {
  // A null field means no prompt is open, so nothing is drawn.
  val editing = field ?: return
  TextPrompt(
    title = stringResource(
      when (editing) {
        "url" -> R.string.webdav_url
        "username" -> R.string.username
        "notes_password" -> R.string.notes_password
        "notes_url" -> R.string.notes_folder
        "notes_username" -> R.string.notes_username
        else -> R.string.password
      },
    ),
    initial = when (editing) {
      "url" -> s.url
      "username" -> s.username
      "notes_url" -> s.notesUrl
      "notes_username" -> s.notesUsername
      else -> ""
    },
    masked = editing.endsWith("password"),
    onSave = { value ->
      when (editing) {
        "url" -> app.prefs.setLibrary(value, s.username, s.password)
        "username" -> app.prefs.setLibrary(s.url, value, s.password)
        "notes_password" -> app.prefs.setNotes(s.notesUrl, s.notesUsername, value)
        "notes_url" -> app.prefs.setNotes(value, s.notesUsername, s.notesPassword)
        "notes_username" -> app.prefs.setNotes(s.notesUrl, value, s.notesPassword)
        else -> app.prefs.setLibrary(s.url, s.username, value)
      }
      app.remote.accountChanged()
      onClose()
    },
    onClose = onClose,
  )
}

@Composable
fun rememberCredentialsExport(): CredentialsExport = remember { CredentialsExport() }
