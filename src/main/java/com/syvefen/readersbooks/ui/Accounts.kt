/*
 * The account rows of the settings and the library: each account row shows the stored value, or a
 * label when empty, and passes a fixed key such as "notes_url" to onEdit. The caller hands that key
 * back as field to LibraryAccountPrompt, whose when branches use the same keys to pick the title,
 * the starting text and the setter.
 *
 * Compose rows move the library credentials into and out of a JSON file chosen through the system
 * document pickers. Import reads the picked file, stores any notes account, merges any library
 * account into prefs, and turns every outcome into one feedback string shown under the import row.
 * Export builds the file from the current settings and stores the result of the save in the shared
 * CredentialsExport. CredentialsExportMenu watches that saved flag to offer sharing, and
 * dismissing the menu clears it.
 */
package com.syvefen.readersbooks.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.syvefen.readersbooks.App
import com.syvefen.readersbooks.R
import com.syvefen.readersbooks.data.Credentials
import com.syvefen.readersbooks.data.CredentialsShare
import com.syvefen.readersbooks.data.Settings

/** Offers to share the credentials file once it has been saved. */
@Composable
fun CredentialsExportMenu(export: CredentialsExport) {
    // Nothing is shown until an export succeeds, and the menu disappears once saved goes false
    // again.
    if (!export.saved) return
    val context = LocalContext.current
    val share = stringResource(R.string.share_export)
    val name = "readers-books-credentials.json"
    // The lambda is remembered against context and label, so recomposition keeps the same
    // callback; it shares the file under the name the export wrote.
    val items = listOf(MenuItem(share, action = remember(context, share) {
        { CredentialsShare.share(context, name, "application/json", share) }
    }))
    val text = stringResource(R.string.export_saved, "readers-books-credentials.json")
    // Dismissing clears saved, which removes this menu on the next composition.
    TextMenu(text, items, onDismiss = remember(export) { { export.saved = false } })
}

/** Rows to export the library credentials to a file and to import them from one. */
@Composable
fun CredentialsRows(app: App, settings: Settings, export: CredentialsExport) {
    val context = LocalContext.current
    // Holds the last import outcome; blank means no description appears under the import row.
    var feedback by remember { mutableStateOf("") }
    val notCredentials = stringResource(R.string.credentials_not_a_file)
    val importDone = stringResource(R.string.credentials_imported)
    val importPartial = stringResource(R.string.credentials_imported_from)
    val nothing = stringResource(R.string.credentials_nothing, stringResource(R.string.app_name))
    val importAny = ActivityResultContracts.OpenDocument()
    val importer = rememberLauncherForActivityResult(importAny) { uri ->
        if (uri != null) {
            // Every outcome, success or failure, ends up as a single string here.
            feedback = try {
                val text = CredentialsShare.readText(context, uri)
                // A file may also carry the notes account.
                val notes = Credentials.readNotes(text)?.also { notes ->
                    app.prefs.setNotes(notes.url, notes.username, notes.password)
                }
                // Notes are already stored at this point, so a notes-only file updates them even
                // when no credentials follow.
                val imported = try {
                    Credentials.read(text)
                } catch (it: Credentials.NothingForUs) {
                    // Only a file carrying notes may come without credentials.
                    if (notes == null) throw it
                    // A null result means the file held only notes, so the message below uses
                    // importPartial.
                    null
                }
                // Missing parts of the account keep their current values.
                if (imported != null) imported.account?.let { account ->
                    app.prefs.setLibrary(
                        url = account.url ?: settings.url,
                        username = account.username ?: settings.username,
                        password = account.password ?: settings.password,
                    )
                    // Reached only when the file carried an account, after the merged values are
                    // written.
                    app.remote.accountChanged()
                }
                // Fallback credentials get their own message.
                if (imported == null || imported.fromFallback) importPartial else importDone
            } catch (it: Credentials.NotCredentials) {
                notCredentials
            } catch (it: Credentials.NothingForUs) {
                nothing
            } catch (it: Exception) {
                // Other failures show their message inside the unreadable text; a failure without
                // a message falls back to notCredentials.
                it.message?.let { message -> context.getString(R.string.credentials_unreadable, message) }
                    ?: notCredentials
            }
        }
    }
    val exportDocument = ActivityResultContracts.CreateDocument("application/json")
    val exporter = rememberLauncherForActivityResult(exportDocument) { uri ->
        if (uri != null) {
            // Reads prefs at the moment a file is picked rather than the settings passed in, so
            // the values that are written are the newest ones.
            val current = app.prefs.settings.value
            // saved takes the result of the save, so a failed save hides the share menu.
            export.saved = CredentialsShare.save(
                context, uri, "readers-books-credentials.json",
                Credentials.build(
                    current.url, current.username, current.password,
                    notes = Credentials.Notes(current.notesUrl, current.notesUsername, current.notesPassword),
                )
            )
        }
    }
    // Only offered once the library is in use.
    if (settings.libraryStarted) TextRow(
        stringResource(R.string.export_credentials),
        small = stringResource(R.string.export_credentials_hint),
        onClick = { runCatching { exporter.launch("readers-books-credentials.json") } },
    )
    // Unlike export, import is always offered, even before the library has started.
    TextRow(
        stringResource(R.string.import_credentials),
        small = feedback.ifBlank { null },
        onClick = {
            feedback = ""
            // Any file may be picked; its content is checked after reading.
            importer.launch(
                arrayOf("application/json", "text/plain", "application/octet-stream", "*/*")
            )
        },
    )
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
