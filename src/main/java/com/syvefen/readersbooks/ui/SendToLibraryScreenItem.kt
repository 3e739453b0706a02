/*
 * Renders one row of the send-to-library folder list for index i. The row shows the folder name,
 * plus a book count when counts has an entry for it and the last-send time when the folder is the
 * settings' current send folder. A click calls sendToLibrary with the shared sending, done and
 * failed states, so the screen can follow the send.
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

// One folder row of the send-to-library list.
internal class SendToLibraryScreenItem(
    private val items: List<String>,
    private val counts: Map<String, Int>,
    private val lastTime: String,
    private val scope: CoroutineScope,
    private val app: App,
    private val settingsState: State<Settings>,
    private val entry: Entry,
    private val rootFolder: String,
    private val sending: MutableState<Boolean>,
    private val done: MutableState<String?>,
    private val failed: MutableState<Throwable?>,
) {
    @Composable
    fun LazyItemScope.Content(i: Int) {
        val folder = items[i]
        // Null when counts has no entry for this folder, so no count text is added.
        val count = counts[folder]
        // With a count and the send folder, this gives "<count text> · lastTime"; with neither, an
        // empty string.
        val info = listOfNotNull(
            count?.let { pluralStringResource(R.plurals.n_books, it, it) },
            if (folder == settingsState.value.sendFolder) lastTime else null
        )
            .joinToString(" · ")
        // The click lambda is rebuilt only when one of these keys changes.
        val action = remember(scope, app, settingsState, entry, folder) {
            {
              sendToLibrary(
                folder,
                scope,
                sending,
                done,
                failed,
                app,
                entry,
                settingsState
              )
            }
        }
        // An empty folder name stands for the root, shown as rootFolder, and empty info shows no
        // small text.
        TextRow(
            text = folder.ifEmpty { rootFolder },
            small = info.ifEmpty { null },
            onClick = action
        )
    }
}
