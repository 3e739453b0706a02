/*
 * Captures everything a single send-to-folder click needs and forwards it to sendToLibrary when
 * invoked.
 */
package com.syvefen.readersbooks.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.syvefen.readersbooks.App
import com.syvefen.readersbooks.books.Entry
import com.syvefen.readersbooks.data.Settings
import kotlinx.coroutines.CoroutineScope

/** Click handler that sends the entry to folder [f]. */
class SendToLibraryOnClick(
    private val f: String,
    private val scope: CoroutineScope,
    private val sending: MutableState<Boolean>,
    private val done: MutableState<String?>,
    private val failed: MutableState<Throwable?>,
    private val app: App,
    private val entry: Entry,
    private val settings: State<Settings>,
) {
    /**
     * Each instance is bound to one folder f, so every folder option gets its own handler.
     */
    operator fun invoke() {
        // f goes first, before the sending, done and failed states that the call receives along with
        // app, entry and settings.
        sendToLibrary(f, scope, sending, done, failed, app, entry, settings)
    }
}
