/*
 * Shows a note saying how many folders could not be read, and offers a rescan when tapped. It uses
 * the same title as the interrupted-scan note, and its tap makes the same requestLibraryScan call with
 * the same false argument.
 */
package com.syvefen.readersbooks.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import com.syvefen.readersbooks.App
import com.syvefen.readersbooks.R
import com.syvefen.readersbooks.data.Settings
import com.syvefen.readersbooks.remote.Index

// Note about folders that could not be read, with a retry.
internal class FoldersUnreadItem(
    private val context: Context,
    private val askNotif: ManagedActivityResultLauncher<String, Boolean>,
    private val app: App,
    private val settingsState: State<Settings>,
    private val indexState: State<Index>,
    private val pendingScanState: MutableState<Boolean?>,
) {
    @Composable
    fun Content() {
        val title = stringResource(R.string.continue_scan)
        /**
         * The count is the size of the index's failed collection. Reading indexState.value here
         * recomposes the note when that collection changes.
         */
        val desc = stringResource(R.string.folders_unread, indexState.value.failed.size)
        ToolNote(title, desc) {
            requestLibraryScan(context, askNotif, app, pendingScanState, settingsState,
                @Suppress("SameParameterValue") false)
        }
    }
}
