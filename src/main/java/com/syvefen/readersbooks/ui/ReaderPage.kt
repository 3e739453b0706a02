/*
 * Renders one page of a paginated book chapter with Compose and the Android native canvas, and
 * lets the reader select, highlight and comment on text. ReaderPage's invoke estimates the body
 * height left after insets, header and footer, builds a TextPaint from the settings, paginates the
 * current chapter and picks the active page from pageState. Effects keyed on the entry, arrived
 * positions and page turns drive app.highlights. The canvas paints highlight marks first, then
 * text slices, pictures, table grids and rules. After the column come the selection menu,
 * highlight menu, picture viewer and comment prompt, each shown only while its own state is set.
 */
package com.syvefen.readersbooks.ui

import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.text.TextPaint
import androidx.compose.foundation.Canvas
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
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.text
import androidx.compose.ui.text.AnnotatedString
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

/**
 * Draws one reader page inside a BoxWithConstraints. Reading state lives in the caller's states,
 * so page, chapter and turn counts outlive this object. Highlights can be made on every book of the
 * library (HighlightSync.fromLibrary): HighlightSync keeps them on the device and exchanges them
 * where the book has a drive or notes account.
 */
class ReaderPage(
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
    private val lastTurnState: MutableState<Long>,
) {

    @Composable
    operator fun invoke(scope: BoxWithConstraintsScope) {
        // The gaps, header and footer heights are subtracted from the box height to estimate the
        // page body before the canvas has been measured.
        val horizontalPad = 24.dp
        val topGap = 20.dp
        val bottomGap = 20.dp
        // Status and navigation bar insets come out of the height estimate, matching the
        // windowInsetsPadding on the column below.
        val statusTop = asPaddingValuesTop(WindowInsets.statusBars)
        val navBottom = asPaddingValuesBottom(WindowInsets.navigationBars)
        val headerHeight = 22.dp
        val footerHeight = 22.dp

        // Text width is the box width less the side padding, e.g. a 360 dp box at density 3 gives
        // (360 - 48) * 3 = 936 px.
        val contentWidthPx = with(density) { (scope.maxWidth - horizontalPad * 2).roundToPx() }

        // For example an 800 dp box with a 24 dp status bar and a 48 dp navigation bar leaves 800
        // - 24 - 48 - 20 - 20 - 22 - 22 = 644 dp.
        var totalHeight = with(density) {
            (scope.maxHeight - statusTop - navBottom - topGap - bottomGap - headerHeight - footerHeight).toPx()
        }

        // Set by the canvas's onSizeChanged; because totalHeight is a key of chapterLayout, a new
        // measured height recomposes and repaginates the chapter.
        var bodyHeightPx by remember { mutableStateOf(0) }

        // Once the page body has been measured its real height replaces the estimate.
        if (bodyHeightPx > 0) totalHeight = bodyHeightPx.toFloat()

        // Converted to ARGB ints because all drawing goes through android.graphics paints.
        val textColor = colors.fg.toArgb()
        val dimColor = colors.dim.toArgb()
        val ruleColor = colors.rule.toArgb()

        // Remembered per file name, so another book gets its own store; pagination, bitmap loading
        // and the picture viewer all read from it.
        val store = remember(entry.fileName) { app.library.images(entry) }

        // One paint with bitmap filtering is reused for every picture, which is scaled into its
        // target rectangle.
        val paint = remember { Paint(Paint.FILTER_BITMAP_FLAG) }

        val context = LocalContext.current

        val bookSerif = settingsState.value.bookSerif
        val font = settingsState.value.font

        // bookSerif and font are keys, so a change rebuilds the paint.
        val textPaint = remember(readerSp, bookSerif, font, textColor, density) {
            // For example 18 sp at font scale 1 and density 3 gives 54 px.
            val textSizePx = with(this@ReaderPage.density) { readerSp.sp.toPx() }
            TextPaint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
                this.color = textColor
                this.textSize = textSizePx
                // Serif takes precedence over the font choice. Mono applies only when serif is
                // off. A font that can't be read falls back to the system's family of that kind.
                this.typeface = when {
                    bookSerif -> runCatching { context.resources.getFont(R.font.literata) }.getOrNull() ?: Typeface.SERIF
                    font == FontChoice.MONO ->
                        runCatching { context.resources.getFont(R.font.roboto_mono) }.getOrNull() ?: Typeface.MONOSPACE
                    else -> runCatching { context.resources.getFont(R.font.roboto) }.getOrNull() ?: Typeface.SANS_SERIF
                }
            }
        }

        // chapterState.value must be a valid index into book.chapters, otherwise this lookup
        // throws.
        val currentChapter = book.chapters[chapterState.value]

        // Repaginates when the chapter, width, paint, dim color or body height changes; the final
        // Frame argument tells pagination whether the book is a magazine.
        val chapterLayout = remember(currentChapter, contentWidthPx, textPaint, dimColor, totalHeight) {
            paginate(
                currentChapter,
                Frame(textPaint, dimColor, contentWidthPx, totalHeight.toInt(), density.density, store, book.magazine != null),
            )
        }

        // The page is the one holding the wanted character, so the reading place survives
        // repagination.
        ClampReaderPage(chapterLayout, wantedCharState, pageState)

        // Saves on every page or chapter change: chapter, the page's first character and the
        // percent read. A magazine also keeps the place per article.
        SaveReaderPosition(
            app, chapterLayout, entry, chapterState, pageState,
            if (entry.magazine) chapterState.value else null, book,
        )

        // Clamps pageState into the chapter's pages; pagination is expected to return at least one
        // page, since coerceIn throws on an empty range.
        val activePageIndex = pageState.value.coerceIn(0, chapterLayout.pageCount - 1)
        val pageSnapshot = chapterLayout.pages[activePageIndex]

        // This flag gates every highlight feature below: opening, progress reports, closing, the
        // captured list and the highlight gestures.
        val highlightBinding = app.highlights.fromLibrary(entry)

        // The current value is a pair of slot key and highlight list, compared with slotName
        // below.
        val currentSlot by app.highlights.current.collectAsState()
        val slotName = remember(entry.id, entry.source) { app.highlights.key(entry) }

        // Only a book opened before, with a nonzero opened time, offers its saved position; it is
        // computed once per file.
        val progressPosition = remember(entry.fileName) {
            if (entry.opened > 0L) Position(entry.chapter, entry.charOffset, entry.progress, entry.opened) else null
        }

        // Runs when a book or its source is entered, handing over the saved position if any.
        LaunchedEffect(entry.fileName, entry.source) {
            if (highlightBinding) app.highlights.open(entry, progressPosition)
        }

        // A position from the drive applies only while the reader hasn't turned a page yet; it is
        // taken either way, so it is used once at most.
        val arrived = app.highlights.arrived.collectAsState()
        // Relaunches each time a new arrived value is emitted.
        LaunchedEffect(arrived.value) {
            jumpToArrived(arrived.value, slotName, book, app, turnsState, chapterState, wantedCharState, jumpsState)
        }

        // Turns are reported only after the reader has turned at least once, not on first
        // composition; HighlightSync syncs once the reader rests.
        LaunchedEffect(lastTurnState.value, turnsState.value) {
            // Keyed on the last turn time and turn count, so every page turn relaunches this
            // report.
            if (highlightBinding && turnsState.value > 0) app.highlights.progressChanged(entry)
        }

        // Leaving the book publishes its highlights and position.
        DisposableEffect(entry.fileName) {
            // Paired with the open call above, keyed on the same file name.
            onDispose { if (highlightBinding) app.highlights.close(entry) }
        }

        // Highlights are used only when the current slot belongs to this entry.
        val captured = if (highlightBinding) currentSlot?.takeIf { it.first == slotName }?.second ?: emptyList() else emptyList()
        // Resolves the stored highlights against the book's text; recomputed only when the list or
        // book changes.
        val anchored = remember(captured, book) { Highlights.anchor(captured, book) }
        // The chapter's plain text, which selection offsets, quotes and gestures all index into.
        val text = remember(currentChapter) { Highlights.chapterText(currentChapter) }

        // selecting holds a range still being dragged; chosen holds a finished selection that
        // opens the menu below.
        val selecting = remember { mutableStateOf<Pair<Int, Int>?>(null) }
        val chosen = remember { mutableStateOf<Pair<Int, Int>?>(null) }
        // opened is a tapped highlight, viewing a tapped picture source and noting the highlight
        // whose comment is being edited.
        val opened = remember { mutableStateOf<Highlight?>(null) }
        val viewing = remember { mutableStateOf<String?>(null) }
        // Root positions of the column and the canvas let the gesture handler turn tap coordinates
        // into canvas space.
        val outerPos = remember { mutableStateOf(Offset.Zero) }
        val canvasPos = remember { mutableStateOf(Offset.Zero) }
        var noting by remember { mutableStateOf<Highlight?>(null) }

        // A finished selection wins over one in progress; the in-progress range goes through
        // Highlights.words before it is drawn.
        val words = chosen.value ?: selecting.value?.let { Highlights.words(text, it.first, it.second) }

        // Loads bitmaps for this page's pictures only, off the main thread.
        val bitmaps = loadedOnIo(pageSnapshot, store) {
            // An empty result becomes null here and then an empty map, so a page without pictures
            // draws nothing extra.
            loadPageBitmaps(pageSnapshot, store).takeIf { it.isNotEmpty() }
        } ?: emptyMap()

        // The page's text, for screen readers.
        val pageText = remember(pageSnapshot) {
            // Each Lines piece contributes its rows first to last, trimmed, joined by newlines.
            pageSnapshot.pieces.filterIsInstance<Piece.Lines>().joinToString("\n") {
                it.layout.text.subSequence(it.layout.getLineStart(it.first), it.layout.getLineEnd(it.last)).toString().trim()
            }
        }

        // For example 12,000 characters before this chapter plus a page starting at 3,000, over
        // 60,000 in total, gives 25; coerceAtLeast(1) keeps an empty book from dividing by zero.
        val percent = ((book.charsBefore(chapterState.value) + chapterLayout.pageStartChar(activePageIndex)).toFloat() /
            book.totalLength.coerceAtLeast(1) * 100).toInt()

        // pointerInput sits before the inset and horizontal padding, so the tap thirds include
        // the margins.
        Column(
            Modifier.fillMaxSize()
                .onGloballyPositioned { outerPos.value = it.positionInRoot() }
                .pointerInput(chapterLayout, chapterState.value, activePageIndex, anchored, text, highlightBinding) {
                    // The handler restarts whenever a key changes, so taps always act on the
                    // current chapter, page and highlights.
                    readerGestures(
                        onMenu, tick, highlightBinding, pageSnapshot, canvasPos, outerPos, anchored, chapterState, opened,
                        chapterLayout, turnsState, lastTurnState, pageState, wantedCharState, book, contentWidthPx,
                        viewing, selecting, text, chosen,
                    )
                }
                .windowInsetsPadding(WindowInsets.statusBars)
                .windowInsetsPadding(WindowInsets.navigationBars)
                .padding(horizontal = horizontalPad)
        ) {
            // The header shows only the book title on one line.
            Row(Modifier.fillMaxWidth().padding(top = topGap).height(headerHeight)) {
                Small(book.title, Modifier.weight(1f), maxLines = 1, align = TextAlign.Start)
            }

            // The canvas takes all height left by header and footer through weight, and its
            // measured height feeds bodyHeightPx.
            Canvas(
                Modifier.weight(1f).fillMaxWidth()
                    .onSizeChanged { bodyHeightPx = it.height }
                    .onGloballyPositioned { canvasPos.value = it.positionInRoot() }
                    .semantics { this.text = AnnotatedString(pageText) }
            ) {
                val canvas = drawContext.canvas.nativeCanvas

                // Saved highlights of this chapter are drawn at 0.22 with a flag for an attached
                // comment; the active selection is drawn stronger at 0.45.
                val marks = anchored.filter { it.chapter == chapterState.value }
                    .map { Mark(it.start, it.end, 0.22f, it.comment.isNotBlank()) } +
                    listOfNotNull(words?.let { Mark(it.first, it.second, 0.45f, false) })

                // Marks are drawn before the text so the text stays on top of them.
                if (marks.isNotEmpty()) {
                    for (piece in pageSnapshot.pieces) {
                        if (piece is Piece.Lines) {
                            drawMarks(canvas, piece, marks, textPaint, textColor, this@ReaderPage.density.density)
                        }
                    }
                }

                for (piece in pageSnapshot.pieces) {
                    when (piece) {
                        is Piece.Lines -> {
                            // Every save is matched by the restore below, so one piece's clip and
                            // translation never reach the next.
                            canvas.save()
                            // Each Lines piece shows a slice of a taller layout: it is clipped to
                            // its own band (and a table cell to its column), then shifted so layout
                            // row piece.top lands at piece.y.
                            val right = if (piece.clip >= 0) (piece.x + piece.clip).toFloat() else size.width
                            canvas.clipRect(
                                piece.x.toFloat(), piece.y.toFloat(), right,
                                (piece.y + piece.height).toFloat().coerceAtMost(size.height),
                            )
                            canvas.translate(piece.x.toFloat(), (piece.y - piece.top).toFloat())
                            piece.layout.draw(canvas)
                            canvas.restore()
                        }
                        is Piece.Picture -> {
                            // A picture whose bitmap hasn't loaded yet is skipped and drawn on the
                            // recomposition after loading.
                            val bitmap = bitmaps[piece.source] ?: continue
                            canvas.drawBitmap(
                                bitmap, null,
                                Rect(piece.x, piece.y, piece.x + piece.width, piece.y + piece.height), paint,
                            )
                        }
                        is Piece.Grid -> {
                            // The cell edges come in pairs: left x and width.
                            val line = Paint().apply {
                                color = ruleColor
                                style = Paint.Style.STROKE
                                strokeWidth = 1f
                            }
                            // Cells are a flat list of pairs, e.g. [0, 120, 120, 200] draws two
                            // boxes, at x 0 width 120 and at x 120 width 200; an odd size would
                            // read past the end.
                            for (c in piece.cells.indices step 2) {
                                val x = piece.cells[c].toFloat()
                                canvas.drawRect(x, piece.y.toFloat(), x + piece.cells[c + 1], (piece.y + piece.height).toFloat(), line)
                            }
                        }
                        is Piece.Rule -> {
                            val line = Paint().apply {
                                color = ruleColor
                                // The rule is one dp thick in pixels.
                                strokeWidth = this@ReaderPage.density.density
                            }
                            canvas.drawLine(piece.x1.toFloat(), piece.y.toFloat(), piece.x2.toFloat(), piece.y.toFloat(), line)
                        }
                    }
                }
            }

            Row(
                Modifier.fillMaxWidth().height(footerHeight),
                verticalAlignment = Alignment.Bottom,
            ) {
                // Chapter titles that are just a number are left out of the footer.
                val chapterLabel =
                    if (currentChapter.title.substringBefore(" \u00b7 ").toIntOrNull() == null) currentChapter.title else ""
                Small(chapterLabel, Modifier.weight(1f), maxLines = 1, align = TextAlign.Start)
                // Reads like "3/14 · 25%", page numbers counted from one within the chapter.
                Small("${activePageIndex + 1}/${chapterLayout.pageCount} \u00b7 $percent%", maxLines = 1, align = TextAlign.End)
            }

            VSpace(bottomGap)
        }

        // A finished selection opens a menu to highlight or comment on the quoted text.
        val picked = chosen.value
        if (picked != null) {
            val (start, end) = picked
            // Both bounds are clamped into the chapter text, and the end never falls before the
            // start.
            val quote = text.substring(start.coerceIn(0, text.length), end.coerceIn(start, text.length))
            // Only a highlight with exactly this chapter and range counts as existing.
            val existing = anchored.firstOrNull { it.chapter == chapterState.value && it.start == start && it.end == end }
            val items = listOf(
                MenuItem(stringResource(R.string.highlight)) {
                    if (existing == null) {
                        // Nothing is written when an identical highlight exists, which keeps
                        // repeated taps from adding duplicates.
                        write(app, entry, captured, Highlights.new(chapterState.value, start, end, quote))
                    }
                },
                MenuItem(stringResource(R.string.comment)) {
                    // The comment prompt gets the existing highlight, or a new one that is written
                    // only when the prompt saves.
                    noting = existing ?: Highlights.new(chapterState.value, start, end, quote)
                },
            )
            // The quote is cut to 120 characters; dismissing clears the selection.
            TextMenu(quote.take(120), items, { chosen.value = null })
        }

        val open = opened.value
        if (open != null) {
            val items = listOf(
                MenuItem(stringResource(if (open.comment.isBlank()) R.string.add_comment else R.string.edit_comment)) {
                    noting = open
                },
                MenuItem(stringResource(R.string.remove_highlight)) {
                    // Removal is written as a copy with deleted set, emptied text and comment and
                    // a new updated time.
                    write(app, entry, captured, open.copy(text = "", comment = "", updated = System.currentTimeMillis(), deleted = true))
                },
            )
            // A highlight without a comment gets a plain menu; one with a comment gets a sheet
            // that shows it.
            if (open.comment.isBlank()) {
                TextMenu(null, items, { opened.value = null })
            } else {
                CommentSheet(open.comment, items) { opened.value = null }
            }
        }

        val source = viewing.value
        if (source != null) {
            // Closing the viewer clears viewing so the picture leaves the screen.
            PictureViewer(store, source) { viewing.value = null }
        }

        val note = noting
        if (note != null) {
            // The prompt starts with the current comment; saving writes a copy with the typed
            // comment and a new time, and both buttons clear noting.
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
}
