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
@Composable
internal fun SendFolderItem(
    folder: String,
    counts: Map<String, Int>,
    lastTime: String,
    scope: CoroutineScope,
    app: App,
    settingsState: State<Settings>,
    entry: Entry,
    rootFolder: String,
    sending: MutableState<Boolean>,
    done: MutableState<String?>,
    failed: MutableState<Throwable?>,
) {
        // Folders missing from counts show no book count.
        val count = counts[folder]
        // With a count of 3 and the current send folder, this reads as the plural text for 3, then
        // " · ", then lastTime. With neither, it is empty, and no secondary line is shown.
        val info = listOfNotNull(
            count?.let { pluralStringResource(R.plurals.n_books, it, it) },
            if (folder == settingsState.value.sendFolder) lastTime else null
        )
            .joinToString(" · ")
        TextRow(
            text = folder.ifEmpty { rootFolder },
            small = info.ifEmpty { null },
            onClick = { sendToLibrary(scope, sending, done, failed, app, entry, settingsState, folder) }
        )
}
