/*
 * Builds pieces of the library screen: a helper that starts a library scan, and two composables
 * for rows of tools. The scan helper either calls the remote scan at once or, on Android 13+
 * without notification permission, stores the force flag in shared state and opens the permission
 * prompt instead. ToolButtons and ToolNote read the theme from LocalColors and LocalTypo, so they
 * must sit under providers for those locals.
 */
package com.syvefen.readersbooks.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.syvefen.readersbooks.App
import com.syvefen.readersbooks.data.Settings

// Requests a library scan. On Android 13+ without notification permission, it
// first remembers the force flag and asks for the permission instead.
private fun requestLibraryScan(
    context: Context,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    app: App,
    pendingRequested: MutableState<Boolean?>,
    latestSettings: State<Settings>,
    force: Boolean,
) {
    // The version check runs first and short-circuits, so POST_NOTIFICATIONS is only checked on
    // API 33+, where it is a runtime permission.
    val needAsk = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
    if (needAsk) {
        // The flag is stored before launching, so the caller's state already holds it when the
        // permission result comes back.
        pendingRequested.value = force
        launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
    } else {
        // Settings are read through State at call time, so the newest values are sent rather than
        // ones captured earlier.
        app.remote.requestScan(latestSettings.value, force)
    }
}

// A row of equal-width utility buttons: filled tiles when the theme uses tiles,
// otherwise a bordered box. Fills the width and shares it evenly.
@Composable
fun ToolButtons(items: List<Pair<String, () -> Unit>>) {
    // The tiles flag picks the outer padding, corner radius, fill and outline together.
    val c = LocalColors.current
    // Non-tile rows inset less than normal rows: if rowPadH were 20dp, the inset would be 14dp.
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = if (c.tiles) tileGap else (rowPadH - 6.dp)),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Each item gets its own interaction source, so pressing one button changes only that
        // button's fill; remember here is tied to the item's place in the loop.
        items.forEach { (label, onClick) ->
            val interactionSource = remember { MutableInteractionSource() }
            val isPressed by interactionSource.collectIsPressedAsState()
            val corner = if (c.tiles) tileCorner else 10.dp
            // weight(1f) splits the width left after the 10dp gaps: three buttons lose 20dp to
            // gaps, and each takes a third of the rest.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(corner))
                    .background(
                        if (c.tiles) {
                            if (isPressed) c.press else c.tile   // pressed color while held
                        } else {
                            Color.Transparent
                        },
                    )
                    .then(
                        if (c.tiles) {
                            // No outline with tiles: the fill alone separates the
                            // buttons, and it changes while held for feedback.
                            Modifier
                        } else {
                            Modifier.border(1.dp, c.rule, RoundedCornerShape(corner))
                        },
                    )
                    .clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
                    .padding(vertical = 14.dp),
                contentAlignment = Alignment.Center,
            ) {
                // Slightly larger than the small text.
                T(label, size = LocalTypo.current.small * 1.15f, align = TextAlign.Center, maxLines = 1)
            }
        }
    }
}

// A tappable note row: a "›"-prefixed line with a hint below it.
@Composable
fun ToolNote(text: String, hint: String, onClick: () -> Unit) {
    // The click is applied before the padding, so the padded area responds to taps too.
    Column(
        modifier = Modifier.fillMaxWidth().noRippleClickable(onClick = onClick).padding(horizontal = rowPadH, vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The note and its hint are each capped at two lines, which bounds the row's height.
        T("› $text", size = LocalTypo.current.small * 1.1f, align = TextAlign.Start, maxLines = 2)
        Small(hint, maxLines = 2, align = TextAlign.Start)
    }
}
