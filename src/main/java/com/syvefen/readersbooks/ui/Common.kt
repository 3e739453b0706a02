/*
 * The small composables and measures every screen shares: the page, its title, text rows, text
 * menus and prompts, rules, the tile look of pressable rows, and the reader's default size.
 * Colours and sizes come from LocalColors and LocalTypo (Theme.kt).
 */
package com.syvefen.readersbooks.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.isSpecified
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.isSpecified
import androidx.compose.ui.window.Dialog
import com.syvefen.readersbooks.R

/** Horizontal padding of a row's text. */
val rowPadH: Dp = 20.dp

/** Vertical padding of a row's text. */
val rowPadV: Dp = 10.dp

/** The margin around a tile, when the palette draws rows as tiles. */
val tileGap: Dp = 8.dp

/** The corner radius of a tile. */
val tileCorner: Dp = 12.dp

/**
 * The reader's text size in sp when the setting is "auto" (0): it grows with the screen's
 * smallest width, from 18 on a small phone to 24 on a large tablet.
 */
@Composable
@ReadOnlyComposable
fun defaultReaderSp(): Int {
    val w = LocalConfiguration.current.smallestScreenWidthDp
    return when {
        w >= 720 -> 24
        w >= 600 -> 22
        w >= 400 -> 20
        else -> 18
    }
}

/** The horizontal padding inside a row: inside a tile the tile's margin is taken off, so text
 *  lines up with plain rows. */
@Composable
@ReadOnlyComposable
fun rowInset(): Dp = if (LocalColors.current.tiles) rowPadH - tileGap else rowPadH

/**
 * The fill of a pressable row: the palette's press colour while [interaction] is pressed,
 * [ReaderColors.selectedTile] when [selected], otherwise the tile colour (tiles) or nothing (plain rows).
 */
@Composable
fun rowSurface(interaction: MutableInteractionSource, selected: Boolean = false): Color {
    val c = LocalColors.current
    val pressed by interaction.collectIsPressedAsState()
    return when {
        pressed -> c.press
        selected -> c.selectedTile
        c.tiles -> c.tile
        else -> Color.Transparent
    }
}

/** Draws the row as a tile filled with [surface] when the palette uses tiles; otherwise only
 *  fills it. */
@Composable
fun Modifier.tileCard(surface: Color, corner: Dp = tileCorner): Modifier =
    if (LocalColors.current.tiles) {
        this.padding(horizontal = tileGap, vertical = tileGap / 2)
            .clip(RoundedCornerShape(corner))
            .background(surface)
    } else {
        this.background(surface)
    }

/** Tap and long press without a ripple; presses are reported to [interaction] when given (see
 *  [rowSurface]). */
@OptIn(ExperimentalFoundationApi::class)
fun Modifier.pressable(
    onClick: () -> Unit,
    onLongPress: (() -> Unit)? = null,
    interaction: MutableInteractionSource? = null,
): Modifier = this.combinedClickable(
    interactionSource = interaction,
    indication = null,
    onLongClick = onLongPress,
    onClick = onClick,
)

/** A tap without a ripple. */
fun Modifier.noRippleClickable(onClick: () -> Unit): Modifier =
    this.clickable(interactionSource = null, indication = null, onClick = onClick)

/**
 * A screen's page: the palette's background over the whole window, content kept below the status
 * bar. The content is a box, so menus and prompts can follow the screen's column.
 */
@Composable
fun Page(content: @Composable BoxScope.() -> Unit) {
    val colors = LocalColors.current
    Box(Modifier.fillMaxSize().background(colors.bg)) {
        Box(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.statusBars), content = content)
    }
}

/**
 * Text in the palette's ink. [size] defaults to the typography's tile size, [color] to the ink.
 */
@Composable
fun T(
    text: String,
    modifier: Modifier = Modifier,
    size: TextUnit = TextUnit.Unspecified,
    color: Color = Color.Unspecified,
    align: TextAlign? = null,
    maxLines: Int = Int.MAX_VALUE,
    weight: FontWeight? = null,
) {
    val typo = LocalTypo.current
    val fontSize = if (size.isSpecified) size else typo.tile
    BasicText(
        text = text,
        modifier = modifier,
        maxLines = maxLines,
        overflow = TextOverflow.Ellipsis,
        style = TextStyle(
            color = if (color.isSpecified) color else LocalColors.current.fg,
            fontFamily = typo.family,
            fontWeight = weight ?: typo.weight,
            fontSize = fontSize,
            lineHeight = fontSize * 1.25f,
            textAlign = align ?: TextAlign.Start,
        ),
    )
}

/** Small secondary text, dim unless [color] is given. */
@Composable
fun Small(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    maxLines: Int = Int.MAX_VALUE,
    align: TextAlign? = null,
) {
    T(
        text,
        modifier,
        size = LocalTypo.current.small,
        color = if (color.isSpecified) color else LocalColors.current.dim,
        align = align,
        maxLines = maxLines,
    )
}

/** A hint line in a list: small text with row padding. */
@Composable
fun Hint(text: String) {
    Small(text, Modifier.fillMaxWidth().padding(horizontal = rowPadH, vertical = rowPadV), maxLines = 12)
}

/** A thin horizontal rule in the palette's rule colour. */
@Composable
fun Rule(modifier: Modifier = Modifier) {
    Box(modifier.fillMaxWidth().height(1.dp).background(LocalColors.current.rule))
}

/** Vertical space of [height]. */
@Composable
fun VSpace(height: Dp) {
    Spacer(Modifier.height(height))
}

/** A small turning arc, for work in progress. */
@Composable
fun Spinner(modifier: Modifier = Modifier) {
    val color = LocalColors.current.dim
    val turn by rememberInfiniteTransition(label = "spinner").animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(tween(900, easing = LinearEasing), RepeatMode.Restart),
        label = "turn",
    )
    Canvas(modifier.size(18.dp)) {
        val stroke = 2.dp.toPx()
        drawArc(
            color = color,
            startAngle = turn,
            sweepAngle = 270f,
            useCenter = false,
            topLeft = Offset(stroke / 2, stroke / 2),
            size = Size(size.width - stroke, size.height - stroke),
            style = Stroke(stroke),
        )
    }
}

/**
 * A screen's title line: a back arrow when [onBack] is given, the title, and a menu label (such
 * as "⋯") that calls [onMenu] when [menuLabel] is given.
 */
@Composable
fun ScreenTitle(
    title: String,
    onBack: (() -> Unit)? = null,
    menuLabel: String? = null,
    onMenu: () -> Unit = {},
) {
    val typo = LocalTypo.current
    Row(
        Modifier.fillMaxWidth().heightIn(min = 56.dp).padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (onBack != null) {
            T(
                "←",
                Modifier
                    .noRippleClickable(onBack)
                    .semantics { contentDescription = "back" }
                    .padding(start = rowPadH, end = 12.dp, top = 8.dp, bottom = 8.dp),
                size = typo.tile * 1.2f,
            )
        }
        T(
            title,
            Modifier.weight(1f).padding(start = if (onBack == null) rowPadH else 0.dp),
            size = typo.tile * 1.2f,
            maxLines = 1,
            weight = FontWeight.Bold,
        )
        if (menuLabel != null) {
            T(
                menuLabel,
                Modifier.noRippleClickable(onMenu).padding(horizontal = rowPadH, vertical = 8.dp),
                size = typo.tile * 1.2f,
            )
        }
    }
}

/**
 * A row of text: [text] with an optional [small] line under it. [selected] marks it in the
 * accent colour; [style] is the size of [text]; [contentDescription] names the row for
 * accessibility. [onMenu] adds a trailing "⋯" and is also the long press; [onAction] adds a
 * trailing "↻". A tap calls [onClick].
 */
@Composable
fun TextRow(
    text: String,
    small: String? = null,
    selected: Boolean = false,
    style: TextUnit = TextUnit.Unspecified,
    contentDescription: String? = null,
    onMenu: (() -> Unit)? = null,
    onAction: (() -> Unit)? = null,
    onClick: () -> Unit,
) {
    val colors = LocalColors.current
    val interaction = remember { MutableInteractionSource() }
    val described = if (contentDescription != null) {
        Modifier.semantics { this.contentDescription = contentDescription }
    } else {
        Modifier
    }
    Row(
        Modifier
            .fillMaxWidth()
            .tileCard(rowSurface(interaction, selected))
            .pressable(onClick, onMenu, interaction)
            .then(described),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f).padding(start = rowInset(), end = 8.dp, top = rowPadV, bottom = rowPadV)) {
            T(
                text,
                size = style,
                color = if (selected) colors.accent else colors.fg,
                maxLines = 3,
                weight = if (selected) FontWeight.Bold else null,
            )
            if (!small.isNullOrEmpty()) Small(small, maxLines = 4)
        }
        if (onAction != null) {
            T("↻", Modifier.noRippleClickable(onAction).padding(horizontal = 12.dp, vertical = rowPadV))
        }
        if (onMenu != null) {
            T("⋯", Modifier.noRippleClickable(onMenu).padding(end = rowInset(), start = 12.dp, top = rowPadV, bottom = rowPadV))
        }
    }
}

/** The card a menu or prompt is drawn on. */
@Composable
internal fun Sheet(onDismiss: () -> Unit, content: @Composable () -> Unit) {
    val colors = LocalColors.current
    Dialog(onDismissRequest = onDismiss) {
        Box(
            Modifier
                .widthIn(min = 260.dp, max = 480.dp)
                .clip(RoundedCornerShape(tileCorner))
                .background(colors.bg)
                .border(1.dp, colors.rule, RoundedCornerShape(tileCorner))
                .padding(vertical = 8.dp),
        ) { content() }
    }
}

/**
 * A menu of text items in a dialog: an optional [title], the [items], then the [footer] items
 * under a rule. Choosing an item runs its action and then [onDismiss].
 */
@Composable
fun TextMenu(
    title: String?,
    items: List<MenuItem>,
    onDismiss: () -> Unit,
    footer: List<MenuItem> = emptyList(),
) {
    Sheet(onDismiss) {
        Column(Modifier.verticalScroll(rememberScrollState())) {
            if (title != null) {
                Small(title, Modifier.padding(horizontal = rowPadH, vertical = 8.dp), maxLines = 3)
            }
            items.forEach { MenuRow(it, onDismiss) }
            if (footer.isNotEmpty()) {
                Rule(Modifier.padding(vertical = 4.dp))
                footer.forEach { MenuRow(it, onDismiss) }
            }
        }
    }
}

/** One choice of a menu: runs its action, then [onDismiss]. */
@Composable
internal fun MenuRow(item: MenuItem, onDismiss: () -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .noRippleClickable {
                item.action()
                onDismiss()
            }
            .padding(horizontal = rowPadH, vertical = rowPadV),
    ) {
        T(item.label, maxLines = 2)
        item.secondary?.let { Small(it, maxLines = 4) }
    }
}

/**
 * A one-line text prompt in a dialog, starting from [initial]; [masked] hides what is typed.
 * OK hands the text to [onSave]; cancelling calls [onClose].
 */
@Composable
fun TextPrompt(
    title: String,
    initial: String,
    masked: Boolean = false,
    onSave: (String) -> Unit,
    onClose: () -> Unit,
) {
    val colors = LocalColors.current
    val typo = LocalTypo.current
    var value by remember(initial) { mutableStateOf(initial) }
    val focus = remember { FocusRequester() }
    Sheet(onClose) {
        Column(Modifier.fillMaxWidth()) {
            Small(title, Modifier.padding(horizontal = rowPadH, vertical = 8.dp), maxLines = 3)
            BasicTextField(
                value = value,
                onValueChange = { value = it },
                singleLine = true,
                textStyle = TextStyle(color = colors.fg, fontFamily = typo.family, fontSize = typo.tile),
                cursorBrush = SolidColor(colors.accent),
                visualTransformation = if (masked) PasswordVisualTransformation() else VisualTransformation.None,
                keyboardOptions = KeyboardOptions(keyboardType = if (masked) KeyboardType.Password else KeyboardType.Text),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = rowPadH, vertical = 6.dp)
                    .border(1.dp, colors.rule, RoundedCornerShape(6.dp))
                    .padding(10.dp)
                    .focusRequester(focus),
            )
            Row(Modifier.fillMaxWidth().padding(top = 4.dp), horizontalArrangement = androidx.compose.foundation.layout.Arrangement.End) {
                T(
                    stringResource(R.string.action_cancel),
                    Modifier.noRippleClickable(onClose).padding(horizontal = rowPadH, vertical = rowPadV),
                    color = colors.dim,
                )
                T(
                    stringResource(R.string.action_ok),
                    Modifier.noRippleClickable { onSave(value) }.padding(horizontal = rowPadH, vertical = rowPadV),
                    color = colors.accent,
                    weight = FontWeight.Bold,
                )
            }
        }
    }
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
}
