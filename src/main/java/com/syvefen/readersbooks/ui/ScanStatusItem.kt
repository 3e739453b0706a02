/*
 * Draws the scan status row: tool buttons, then an optional one-line centred status text. Both
 * parts read the progress state, where null means no scan is running. So one button switches
 * between starting a sync and cancelling the running scan, and the text switches between live
 * counts and the last scan time.
 */
package com.syvefen.readersbooks.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.syvefen.readersbooks.App
import com.syvefen.readersbooks.R
import com.syvefen.readersbooks.data.Settings
import com.syvefen.readersbooks.remote.Index
import com.syvefen.readersbooks.remote.Progress
import com.syvefen.readersbooks.remote.RemoteBook

// Scan status row: search and sync/stop buttons, then either the scan
// progress or the time of the last finished scan.
internal class ScanStatusItem(
    private val progressState: State<Progress?>,
    private val indexState: State<Index>,
    private val shown: List<RemoteBook>,
    private val nav: Nav,
    private val context: Context,
    private val askNotif: ManagedActivityResultLauncher<String, Boolean>,
    private val app: App,
    private val settingsState: State<Settings>,
    private val pendingScanState: MutableState<Boolean?>,
) {
    @Composable
    fun Content() {
        /**
         * Each read of a delegated value goes through progressState.value, so the row recomposes when
         * progress changes, and the click lambda below sees the value at the time of the click.
         */
        val progress by progressState
        val index by indexState
        Column(
            Modifier.padding(start = 0.dp, top = 10.dp, end = 0.dp, bottom = 4.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            ToolButtons(
                // Search is offered only when there are books shown.
                listOfNotNull(
                    if (shown.isNotEmpty()) stringResource(R.string.search) to {
                        nav.push(Screen.Search)
                    } else null,
                    (if (progress == null) stringResource(R.string.sync_now)
                    else stringResource(R.string.stop_scan)) to {
                        // Re-reads progress on click instead of using the value behind the label, so a
                        // scan that ended since the last recomposition starts a new scan rather than
                        // cancelling.
                        if (progress == null) {
                            requestLibraryScan(context, askNotif, app, pendingScanState,
                                settingsState, @Suppress("SameParameterValue") false)
                        } else {
                            app.remote.cancel()
                        }
                    },
                )
            )
            // Live progress wins. Otherwise a scannedAt of zero or less counts as never scanned, and
            // no status line is drawn. With 3 folders and 40 books counted, the scanning string is
            // filled with 3 and 40.
            val status = progress?.let {
                stringResource(R.string.scanning, it.folders, it.books)
            } ?: index.scannedAt.takeIf { it > 0 }?.let { ts ->
                stringResource(R.string.scanned_at, dateLabel(ts))
            }
            if (status != null) {
                Small(status,
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = rowPadH)
                        .padding(top = 6.dp),
                    maxLines = 1,
                    align = TextAlign.Center)
            }
        }
    }
}
