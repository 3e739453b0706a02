/*
 * Shows a note about an interrupted scan and starts scanning again when tapped. The hint takes its
 * counts from the current index. The tap makes the same scanLibrary call as the sync button,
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

// Note offering to continue an interrupted scan, with the counts reached so far.
@Composable
internal fun ContinueScanItem(index: Index, onScan: () -> Unit) {
    val title = stringResource(R.string.continue_scan)
    val desc = stringResource(
        R.string.scan_interrupted, index.folders, index.books.size)
    ToolNote(title, desc, onScan)
}
