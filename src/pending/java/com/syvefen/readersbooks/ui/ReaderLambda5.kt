package com.syvefen.readersbooks.ui

import android.graphics.Bitmap
import android.graphics.Paint
import android.graphics.Rect
import android.text.TextPaint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syvefen.readersbooks.App
import com.syvefen.readersbooks.R
import com.syvefen.readersbooks.books.Book
import com.syvefen.readersbooks.books.Entry
import com.syvefen.readersbooks.books.Highlight
import com.syvefen.readersbooks.books.Highlights
import com.syvefen.readersbooks.books.Position
import com.syvefen.readersbooks.data.FontChoice
import com.syvefen.readersbooks.data.Settings
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlin.math.max
import kotlin.math.min

/**
 * Draws one reader page inside a BoxWithConstraints. Reading state lives in the caller's states,
 * so page, chapter and turn counts outlive this object.
 */
class ReaderLambda5(

    private val density: Density,

    private val colors: ReaderColors,

    private val entry: Entry,

    private val readerSp: Int,

    private val book: Book,

    private val pageState: MutableState<Int>,

    private val wantedCharState: MutableState<Int>,

    private val chapterState: MutableState<Int>,

    private val app: App,

    private val turnsState: MutableState<Int>,

    private val jumpsState: MutableState<Int>,

    private val onMenu: () -> Unit,

    private val tick: () -> Unit,

    private val settingsState: State<Settings>,

    private val lastTurnState: MutableState<Long>

) {

    @Composable
    operator fun invoke(scope: BoxWithConstraintsScope) {

        val horizontalPad = 24.dp

        val topGap = 20.dp

        val bottomGap = 20.dp

        val statusTop = asPaddingValuesTop(WindowInsets.statusBars)

        val navBottom = asPaddingValuesBottom(WindowInsets.navigationBars)

        val headerHeight = 22.dp

        val footerHeight = 22.dp

        val contentWidthPx = with(density) { (scope.maxWidth - horizontalPad * 2).roundToPx() }

        // Estimate used before the body is measured. For example, 800dp minus 24 status, 48
        // navigation, 20+20 gaps and 22+22 header and footer leaves 644dp.
        var totalHeight = with(density) {
            (scope.maxHeight - statusTop - navBottom - topGap - bottomGap - headerHeight - footerHeight).toPx()
        }

        // Filled in by the body canvas's onSizeChanged. A new value changes totalHeight, which
        // re-keys chapterLayout and repaginates.
        var bodyHeightPx by remember { mutableStateOf(0) }

        // Once the page body has been measured its real height replaces the estimate
        if (bodyHeightPx > 0) totalHeight = bodyHeightPx.toFloat()

        val textColor = colors.fg.toArgb()

        val dimColor = colors.dim.toArgb()

        val store = remember(entry.fileName) { app.library.images(entry) }

        val paint = remember { Paint(2) }

        val context = LocalContext.current

        val bookSerif = settingsState.value.bookSerif

        val font = settingsState.value.font

        // The typeface is read from settingsState, but bookSerif and font are keys, so a change
        // rebuilds the paint.
        val textPaint = remember(readerSp, bookSerif, font, textColor, density) {

            val textSizePx = with(this@ReaderLambda5.density) { readerSp.sp.toPx() }

            TextPaint(129).apply {

                this.color = textColor

                this.textSize = textSizePx

                // Serif takes precedence over the font choice. Mono applies only when serif is
                // off.
                this.typeface = if (settingsState.value.bookSerif) {

                    context.resources.getFont(R.font.literata)

                } else if (settingsState.value.font == FontChoice.MONO) {

                    context.resources.getFont(R.font.roboto_mono)

                } else {

                    context.resources.getFont(R.font.roboto)

                }

            }

        }

        // chapterState must be a valid index here; positions from elsewhere are checked against
        // book.chapters before they are applied.
        val currentChapter = book.chapters[chapterState.value]

        val chapterLayout = remember(currentChapter, contentWidthPx, textPaint, dimColor, totalHeight) {

            paginate(currentChapter, textPaint, dimColor, contentWidthPx, totalHeight.toInt(), store)

        }

        // Picks the last page starting at or before the wanted character, so the reading place
        // survives repagination. With page starts 0, 1200, 2500 and wanted 1800 this gives page 1;
        // Int.MAX_VALUE gives the last page. Falls back to page 0.
        LaunchedEffect(chapterLayout, jumpsState.value) {

            val wanted = wantedCharState.value

            pageState.value = (0 until chapterLayout.pageCount).lastOrNull { chapterLayout.pageStartChar(it) <= wanted } ?: 0

        }

        // Saves on every page or chapter change. The page is clamped because pageState can be
        // stale against a new layout. coerceAtLeast(1) avoids dividing by zero; 10000 chars
        // before, plus 500, over 50000 gives 21 (%).
        LaunchedEffect(chapterState.value, pageState.value, chapterLayout) {

            val page = pageState.value.coerceIn(0, chapterLayout.pageCount - 1)

            val charOffset = chapterLayout.pageStartChar(page)

            val progress = ((book.charsBefore(chapterState.value) + charOffset).toFloat() / book.totalLength.coerceAtLeast(1) * 100).toInt()

            app.library.savePosition(entry, Position(chapterState.value, charOffset, progress, System.currentTimeMillis()))

        }

        val activePageIndex = pageState.value.coerceIn(0, chapterLayout.pageCount - 1)

        val pageSnapshot = chapterLayout.pages[activePageIndex]

        val highlightBinding = app.highlights.fromLibrary(entry)

        val currentSlot by app.highlights.current.collectAsState()

        val slotName = remember(entry.id, entry.source) { app.highlights.key(entry) }

        // Only a book that has been opened before passes a position to open; otherwise null.
        val progressPosition =

            remember(entry.fileName) {

                if (entry.opened > 0L) {

                    Position(entry.chapter, entry.charOffset, entry.progress, entry.opened) } else null

            }

        LaunchedEffect(entry.fileName, entry.source) {

            if (!highlightBinding) return@LaunchedEffect

            app.highlights.open(entry, progressPosition)

        }

        val arrived = app.highlights.arrived.collectAsState()

        LaunchedEffect(arrived.value) {

            val (key, position) = arrived.value ?: return@LaunchedEffect

            // A position from elsewhere only applies while the reader hasn't turned a page yet
            if (key != slotName || turnsState.value > 0) return@LaunchedEffect

            if (position.chapter !in book.chapters.indices) return@LaunchedEffect

            chapterState.value = position.chapter

            wantedCharState.value = position.charOffset

            // Bumping the counter re-runs the page lookup even when the chapter did not change.
            jumpsState.value += 1

        }

        // Turns are reported only after the reader has turned at least once, not on first
        // composition.
        LaunchedEffect(lastTurnState.value, turnsState.value) {

            if (highlightBinding && turnsState.value > 0) {

                app.highlights.progressChanged(entry)

            }

        }

        DisposableEffect(entry.fileName) {

            onDispose {

                if (highlightBinding) {

                    app.highlights.close(entry)

                }

            }

        }

        val captured = if (highlightBinding) {

            val slot = currentSlot

            // Highlights are used only when the current slot belongs to this entry; otherwise the
            // list is empty.
            if (slot != null && slot.first == slotName) slot.second else emptyList()

        } else emptyList()

        val anchored = remember(captured, book) { Highlights.anchor(captured, book) }

        val text = remember(currentChapter) { Highlights.chapterText(currentChapter) }

        var pressAt by remember { mutableStateOf<Pair<Int, Int>?>(null) }

        var selection by remember { mutableStateOf<Pair<Int, Int>?>(null) }

        var noting by remember { mutableStateOf<Highlight?>(null) }

        var opening by remember { mutableStateOf<Highlight?>(null) }

        var picture by remember { mutableStateOf<String?>(null) }

        var containerOffset by remember { mutableStateOf(Offset.Zero) }

        var bodyOffset by remember { mutableStateOf(Offset.Zero) }

        // A committed selection takes precedence over a range still being dragged.
        val words = selection ?: pressAt?.let { Highlights.words(text, it.first, it.second) }

        // Loads bitmaps for this page's pictures only. Sources the store cannot supply are left
        // out rather than failing.
        val bitmaps by produceState(emptyMap<String, Bitmap>(), pageSnapshot) {

            value = pageSnapshot.pieces.filterIsInstance<Piece.Picture>()
                .mapNotNull { piece -> store.bitmap(piece.source)?.let { piece.source to it } }
                .toMap()

        }

        val percent = ((book.charsBefore(chapterState.value) + chapterLayout.pageStartChar(activePageIndex)).toFloat() /
            book.totalLength.coerceAtLeast(1) * 100).toInt()

        // pointerInput sits before the inset and horizontal padding, so size.width below is the
        // full width and the tap thirds include the margins.
        Column(

            Modifier.fillMaxSize()

                .onGloballyPositioned { containerOffset = it.positionInRoot() }

                .pointerInput(chapterLayout, chapterState.value, activePageIndex, anchored, highlightBinding) {

                    coroutineScope {

                        launch {

                            detectTapGestures { at ->

                                val source = pictureAt(pageSnapshot, bodyOffset, containerOffset, contentWidthPx, at)

                                val tapped = if (highlightBinding) {
                                    highlightAt(pageSnapshot, bodyOffset, containerOffset, anchored, chapterState.value, at)
                                } else null

                                // Order matters: a picture wins, then a highlight, then page turns
                                // by screen third, and otherwise the menu.
                                when {

                                    source != null -> picture = source

                                    // A highlight opens only if it reaches the middle third of the
                                    // text. Taps on highlighted text near the edges still turn
                                    // pages.
                                    tapped != null && reachesMiddle(pageSnapshot, tapped, contentWidthPx / 3f, contentWidthPx * 2 / 3f) -> opening = tapped

                                    at.x < size.width / 3f -> {

                                        prev(chapterLayout, turnsState, lastTurnState, pageState, wantedCharState, chapterState)

                                        tick()

                                    }

                                    at.x > size.width * 2 / 3f -> {

                                        next(chapterLayout, book, turnsState, lastTurnState, pageState, wantedCharState, chapterState)

                                        tick()

                                    }

                                    else -> onMenu()

                                }

                            }

                        }

                        launch {

                            // Long press starts a range at the pressed place, dragging moves only
                            // its end, and release commits it as the selection. Cancel drops it.
                            detectDragGesturesAfterLongPress(

                                onDragStart = { at ->

                                    val place = placeAt(pageSnapshot, bodyOffset, containerOffset, at)

                                    if (highlightBinding && place != null) pressAt = place to place

                                },

                                onDrag = { change, _ ->

                                    val range = pressAt

                                    val place = placeAt(pageSnapshot, bodyOffset, containerOffset, change.position)

                                    if (range != null && place != null) pressAt = range.first to place

                                },

                                onDragEnd = {

                                    val range = pressAt

                                    if (range != null) {

                                        selection = Highlights.words(text, range.first, range.second)

                                        pressAt = null

                                    }

                                },

                                onDragCancel = { pressAt = null },

                            )

                        }

                    }

                }

                .windowInsetsPadding(WindowInsets.statusBars)

                .windowInsetsPadding(WindowInsets.navigationBars)

                .padding(horizontal = horizontalPad)

        ) {

            Row(Modifier.fillMaxWidth().padding(top = topGap).height(headerHeight)) {

                Small(book.title, Modifier.weight(1f), maxLines = 1, align = TextAlign.Start)

            }

            Canvas(

                Modifier.weight(1f).fillMaxWidth()

                    .onSizeChanged { bodyHeightPx = it.height }

                    .onGloballyPositioned { bodyOffset = it.positionInRoot() }

            ) {

                val canvas = drawContext.canvas.nativeCanvas

                // Saved highlights get a light tint, flagged when they carry a comment; the live
                // selection gets a stronger one.
                val marks = anchored.filter { it.chapter == chapterState.value }

                    .map { Mark(it.start, it.end, 0.22f, !it.comment.isBlank()) } +

                    listOfNotNull(words?.let { Mark(it.first, it.second, 0.45f, false) })

                // Marks are painted before the text layouts so the tint sits under the glyphs.
                if (marks.isNotEmpty()) {

                    for (piece in pageSnapshot.pieces) {

                        if (piece is Piece.Lines) {

                            drawMarks(canvas, piece, marks, textPaint, textColor, this@ReaderLambda5.density.density)

                        }

                    }

                }

                for (piece in pageSnapshot.pieces) {

                    when (piece) {

                        is Piece.Lines -> {

                            canvas.save()

                            // Each Lines piece shows a slice of a taller layout: it is clipped to
                            // its own band (never past the canvas bottom), then shifted so layout
                            // row piece.top lands at piece.y. With top 900 and y 40 the layout
                            // moves up by 860.
                            canvas.clipRect(0f, piece.y.toFloat(), size.width, (piece.y + piece.height).toFloat().coerceAtMost(size.height))

                            canvas.translate(0f, (piece.y - piece.top).toFloat())

                            piece.layout.draw(canvas)

                            canvas.restore()

                        }

                        is Piece.Picture -> {

                            // Pictures whose bitmap has not loaded yet are skipped.
                            val bitmap = bitmaps[piece.source] ?: continue

                            val left = ((size.width - piece.width) / 2).toInt()

                            canvas.drawBitmap(bitmap, null, Rect(left, piece.y, piece.width + left, piece.y + piece.height), paint)

                        }

                    }

                }

            }

            Row(

                Modifier.fillMaxWidth().height(footerHeight).padding(bottom = 0.dp),

                verticalAlignment = Alignment.Bottom

            ) {

                // Chapter titles that are just a number are left out of the footer
                val chapterLabel = if (currentChapter.title.substringBefore(" \u00b7 ").toIntOrNull() == null) currentChapter.title else ""

                Small(chapterLabel, Modifier.weight(1f), maxLines = 1, align = TextAlign.Start)

                // Page numbers are shown from 1, and the percent is truncated.
                Small("${activePageIndex + 1}/${chapterLayout.pageCount} \u00b7 $percent%", maxLines = 1, align = TextAlign.End)

            }

            VSpace(bottomGap)

        }

        val picked = selection

        if (picked != null) {

            val (start, end) = picked

            val quote = text.substring(start, end)

            val existing = anchored.firstOrNull { it.chapter == chapterState.value && it.start == start && it.end == end }

            val items = listOf(

                MenuItem(stringResource(R.string.highlight)) {

                    // An identical range already saved is not added again.
                    if (existing == null) {

                        write(app, entry, captured, Highlights.new(chapterState.value, start, end, quote))

                    }

                },

                MenuItem(stringResource(R.string.comment)) {

                    // Commenting on an exact existing range edits that highlight rather than
                    // creating a second one.
                    noting = existing ?: Highlights.new(chapterState.value, start, end, quote)

                },

            )

            TextMenu(null, items, { selection = null })

        }

        val open = opening

        if (open != null) {

            val items = listOf(

                MenuItem(stringResource(if (open.comment.isBlank()) R.string.add_comment else R.string.edit_comment)) {

                    noting = open

                },

                MenuItem(stringResource(R.string.remove_highlight)) {

                    // Removal writes the highlight back marked deleted, with text and comment
                    // emptied, instead of dropping it from the list.
                    write(app, entry, captured, open.copy(text = "", comment = "", updated = System.currentTimeMillis(), deleted = true))

                },

            )

            // Without a comment a plain menu is shown; otherwise a sheet shows the comment next to
            // the actions.
            if (open.comment.isBlank()) {

                TextMenu(null, items, { opening = null })

            } else {

                CommentSheet(open.comment, items) { opening = null }

            }

        }

        val source = picture

        if (source != null) {

            PictureViewer(store, source) { picture = null }

        }

        val note = noting

        if (note != null) {

            TextPrompt(

                stringResource(R.string.comment),

                note.comment,

                onSave = { typed ->

                    write(app, entry, captured, note.copy(comment = typed, updated = System.currentTimeMillis()))

                    noting = null

                },

                onClose = { noting = null },

            )

        }

    }

    companion object {

        /**
         * A tap counts as a turn even on the last page of the last chapter, where nothing moves.
         * Setting wantedState keeps the same page after a re-layout.
         */
        private fun next(layout: ChapterLayout, book: Book, turnsState: MutableState<Int>, lastTurnState: MutableState<Long>, pageState: MutableState<Int>, wantedState: MutableState<Int>, chapterState: MutableState<Int>) {

            turnsState.value += 1

            lastTurnState.value = System.currentTimeMillis()

            if (pageState.value + 1 < layout.pageCount) {

                pageState.value += 1

                wantedState.value = layout.pageStartChar(pageState.value)

            } else if (chapterState.value + 1 < book.chapters.size) {

                // Offset 0 makes the page lookup open the next chapter on its first page.
                goTo(chapterState, wantedState, chapterState.value + 1, 0)

            }

        }

        private fun prev(layout: ChapterLayout, turnsState: MutableState<Int>, lastTurnState: MutableState<Long>, pageState: MutableState<Int>, wantedState: MutableState<Int>, chapterState: MutableState<Int>) {

            turnsState.value += 1

            lastTurnState.value = System.currentTimeMillis()

            if (pageState.value > 0) {

                pageState.value -= 1

                wantedState.value = layout.pageStartChar(pageState.value)

            } else if (chapterState.value > 0) {

                // Int.MAX_VALUE lands on the last page of the previous chapter
                goTo(chapterState, wantedState, chapterState.value - 1, Int.MAX_VALUE)

            }

        }

        /**
         * Changing the chapter re-keys the layout; the page is then chosen from wantedState.
         */
        private fun goTo(chapterState: MutableState<Int>, wantedState: MutableState<Int>, chapter: Int, wanted: Int) {

            chapterState.value = chapter

            wantedState.value = wanted

        }

        // Character offset in the chapter under a pointer position, or null outside the text
        private fun placeAt(def: PageDef, bodyOffset: Offset, containerOffset: Offset, position: Offset): Int? {

            // Converts from Column coordinates to body-canvas coordinates using both root
            // positions.
            val x = position.x - (bodyOffset.x - containerOffset.x)

            val y = position.y - (bodyOffset.y - containerOffset.y)

            for (piece in def.pieces) {

                if (piece !is Piece.Lines) continue

                if (y < piece.y) continue

                if (y >= piece.y + piece.height) continue

                // Adds piece.top back because the layout is drawn shifted, then keeps the line
                // inside the range this piece actually shows.
                val line = piece.layout.getLineForVertical((y - piece.y).toInt() + piece.top).coerceIn(piece.first, piece.last)

                return piece.toChapter(piece.layout.getOffsetForHorizontal(line, x.coerceAtLeast(0f)))

            }

            return null

        }

        private fun highlightAt(def: PageDef, bodyOffset: Offset, containerOffset: Offset, highlights: List<Highlight>, chapter: Int, position: Offset): Highlight? {

            val place = placeAt(def, bodyOffset, containerOffset, position) ?: return null

            // The end is exclusive, so a tap on the character at end is not inside.
            return highlights.firstOrNull { it.chapter == chapter && place >= it.start && place < it.end }

        }

        // Whether any laid-out part of the highlight overlaps the horizontal band from..to
        private fun reachesMiddle(def: PageDef, highlight: Highlight, from: Float, to: Float): Boolean {

            for (piece in def.pieces) {

                if (piece !is Piece.Lines) continue

                val layout = piece.layout

                for (line in piece.first..piece.last) {

                    val lineStart = piece.toChapter(layout.getLineStart(line))

                    val lineEnd = piece.toChapter(layout.getLineEnd(line))

                    if (highlight.end > lineStart && highlight.start < lineEnd) {

                        val left = layout.getPrimaryHorizontal(piece.toLaid(max(highlight.start, lineStart)))

                        val right = if (highlight.end < lineEnd) {

                            layout.getPrimaryHorizontal(piece.toLaid(min(highlight.end, lineEnd)))

                        } else {

                            // When the highlight runs to or past the line end, the right edge is
                            // taken as the line's right extent.
                            layout.getLineMax(line) + layout.getLineLeft(line)

                        }

                        // min and max keep this correct when left is greater than right, as in
                        // right-to-left lines.
                        if (min(left, right) < to && max(left, right) > from) return true

                    }

                }

            }

            return false

        }

        private fun pictureAt(def: PageDef, bodyOffset: Offset, containerOffset: Offset, width: Int, position: Offset): String? {

            val x = position.x - (bodyOffset.x - containerOffset.x)

            val y = position.y - (bodyOffset.y - containerOffset.y)

            return def.pieces.filterIsInstance<Piece.Picture>().firstOrNull { element ->

                val left = (width - element.width) / 2

                // Uses the same centering as drawing to hit-test pictures.
                x >= left && x < left + element.width && y >= element.y && y < element.y + element.height

            }?.source

        }

        /**
         * Replaces any highlight with the same id and appends the new one, so an edited highlight
         * moves to the end of the list.
         */
        private fun write(app: App, entry: Entry, saved: List<Highlight>, highlight: Highlight) {

            app.highlights.change(entry, saved.filter { it.id != highlight.id } + highlight)

        }

    }

}
