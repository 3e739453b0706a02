/*
 * The reader's own small widgets: the inset heights its page arithmetic needs, the sheet that shows
 * a highlight's comment over its actions, and the full-screen picture viewer.
 */
package com.syvefen.readersbooks.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.syvefen.readersbooks.books.ImageStore

/** Height of the top edge of [insets] (the status bar for WindowInsets.statusBars). */
@Composable
fun asPaddingValuesTop(insets: WindowInsets): Dp = insets.asPaddingValues().calculateTopPadding()

/** Height of the bottom edge of [insets] (the navigation bar for WindowInsets.navigationBars). */
@Composable
fun asPaddingValuesBottom(insets: WindowInsets): Dp = insets.asPaddingValues().calculateBottomPadding()

/** A highlight's [comment] in full, with the highlight's [items] under a rule. */
@Composable
fun CommentSheet(comment: String, items: List<MenuItem>, onDismiss: () -> Unit) {
    Sheet(onDismiss) {
        Column {
            Column(Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState())) {
                T(comment, Modifier.padding(horizontal = rowPadH, vertical = rowPadV))
            }
            Rule(Modifier.padding(vertical = 4.dp))
            items.forEach { MenuRow(it, onDismiss) }
        }
    }
}

/**
 * A book's picture over the whole screen, decoded for the screen's width off the main thread; a tap
 * or back closes it. Nothing is shown while it loads or when the book lacks the picture.
 */
@Composable
fun PictureViewer(images: ImageStore, source: String, onDismiss: () -> Unit) {
    val colors = LocalColors.current
    val wanted = with(LocalDensity.current) { LocalConfiguration.current.screenWidthDp.dp.roundToPx() }
    val bitmap = loadedOnIo(images, source, wanted) { pictureBitmap(images, source, wanted) }
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(
            Modifier.fillMaxSize().background(colors.bg).noRippleClickable(onDismiss),
            contentAlignment = Alignment.Center,
        ) {
            bitmap?.let {
                Image(it.asImageBitmap(), null, Modifier.fillMaxSize().padding(8.dp), contentScale = ContentScale.Fit)
            }
        }
    }
}
