/*
 * Shows a note saying how many folders could not be read, and offers a rescan when tapped. It uses
 * the same title as the interrupted-scan note, and its tap makes the same scanLibrary call with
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

// Note about folders that could not be read, with a retry. It uses the same title as the
// interrupted-scan note; the count is the size of the index's failed collection.
@Composable
internal fun FoldersUnreadItem(index: Index, onScan: () -> Unit) {
    val title = stringResource(R.string.continue_scan)
    val desc = stringResource(R.string.folders_unread, index.failed.size)
    ToolNote(title, desc, onScan)
}
