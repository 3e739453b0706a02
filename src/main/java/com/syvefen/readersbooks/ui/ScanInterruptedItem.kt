/*
 * Shows a lazy-list row that offers to continue an interrupted library scan. Its subtitle reports
 * the current index's folder count and its number of books. Tapping the row calls
 * requestLibraryScan with the held context, notification launcher, app, pendingScan and settings
 * state, without forcing.
 */
package com.syvefen.readersbooks.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource

import com.syvefen.readersbooks.App
import com.syvefen.readersbooks.R
import com.syvefen.readersbooks.data.Settings
import com.syvefen.readersbooks.remote.Index

private class ScanInterruptedItem(
    private val context: Context,
    private val askNotif: ManagedActivityResultLauncher<String, Boolean>,
    private val app: App,
    private val settingsState: State<Settings>,
    private val indexState: State<Index>,
    private val pendingScan: MutableState<Boolean?>,
) {
    @Composable
    private fun LazyItemScope.Content() {
        TextRow(
            text = stringResource(R.string.continue_scan),
            small = stringResource(
                R.string.scan_interrupted,
                indexState.value.folders,
                indexState.value.books.size,
            ),
            onClick = {
                requestLibraryScan(
                    context,
                    askNotif,
                    app,
                    pendingScan,
                    settingsState,
                    force = false,
                )
            },
        )
    }
}
