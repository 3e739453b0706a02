/*
 * Shows a note about an interrupted scan and starts scanning again when tapped. The hint takes its
 * counts from the current index. The tap makes the same requestLibraryScan call as the sync button,
 * sharing the pending-scan flag, the settings state and the notification launcher.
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

// Note offering to continue an interrupted scan.
internal class ContinueScanItem(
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
         * indexState.value is read during composition, so the counts follow index changes. folders is
         * passed as it stands, while books is a collection, so its size is given.
         */
        val desc = stringResource(
            R.string.scan_interrupted, indexState.value.folders, indexState.value.books.size)
        ToolNote(title, desc) {
            requestLibraryScan(context, askNotif, app, pendingScanState, settingsState,
                @Suppress("SameParameterValue") false)
        }
    }
}
