package com.syvefen.readersbooks.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.syvefen.readersbooks.App
import com.syvefen.readersbooks.books.Entry
import com.syvefen.readersbooks.data.Settings
import kotlinx.coroutines.CoroutineScope

// Click action of one folder row: sends the entry to that folder.
internal class SendToLibraryScreenAction(
    private val folder: String,
    private val scope: CoroutineScope,
    private val sending: MutableState<Boolean>,
    private val done: MutableState<String?>,
    private val failed: MutableState<Throwable?>,
    private val app: App,
    private val entry: Entry,
    private val settingsState: State<Settings>,
) : () -> Unit {
    /**
     * The folder goes first here, as in the constructor, so this argument order
     * has to match sendToLibrary's parameters.
     */
    override fun invoke() = sendToLibrary(
        folder, scope, sending, done, failed, app, entry, settingsState
    )
}
