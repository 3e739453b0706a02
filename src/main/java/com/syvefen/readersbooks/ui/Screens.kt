package com.syvefen.readersbooks.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.syvefen.readersbooks.App
import com.syvefen.readersbooks.R
import com.syvefen.readersbooks.books.Entry
import com.syvefen.readersbooks.data.FontChoice
import com.syvefen.readersbooks.data.SHELF_KEEP_DAYS
import com.syvefen.readersbooks.data.ShelfSort
import com.syvefen.readersbooks.data.TextSize
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.launch

/** Walks the wrapper chain down to the hosting activity, if there is one. */
fun Context.findActivity(): Activity? {
    var context = this
    // An Activity is itself a ContextWrapper, so it has to be tested inside the loop before
    // unwrapping. A chain that ends in a base context that isn't a wrapper falls out of the loop
    // and gives null.
    while (context is ContextWrapper) {
        if (context is Activity) return context
        context = context.baseContext
    }
    return null
}

/** MIME types offered to the document picker; the last two accept anything. */
val BOOK_MIME = arrayOf(
    "application/epub+zip",
    "application/x-mobipocket-ebook",
    "application/vnd.amazon.ebook",
    "application/x-fictionbook+xml",
    "text/plain",
    "application/octet-stream",
    "*/*",
)

/** Short label for a timestamp: "HH:mm" today, [yesterday] for yesterday, "d MMM" this
 *  year, else "d MMM yyyy". Zero gives an empty label. Month names are lower-case. */
fun whenLabel(millis: Long, yesterday: String): String {
    if (millis == 0L) return ""
    val zone = ZoneId.systemDefault()
    val day = Instant.ofEpochMilli(millis).atZone(zone)
    // LocalDate.now() also uses the system default zone, so "today" and the stamp's day are
    // compared in the same zone. A later day in the future falls through to the date forms.
    val today = LocalDate.now()
    return when (val d = day.toLocalDate()) {
        today -> day.format(DateTimeFormatter.ofPattern("HH:mm"))
        today.minusDays(1) -> yesterday
        else -> day.format(DateTimeFormatter.ofPattern(if (day.year == today.year) "d MMM" else "d MMM yyyy"))
            .lowercase()
    }
}

/** Human-readable file size. */
fun sizeLabel(bytes: Long): String = when {
    // Zero or negative sizes give an empty label.
    bytes <= 0 -> ""
    // Decimal units with integer division: 500 bytes gives 0, raised to 1 KB; 999,999 gives 999
    // KB; 1,500,000 gives 1.5 MB, with the separator from the default locale.
    bytes < 1_000_000 -> "${(bytes / 1_000).coerceAtLeast(1)} KB"
    else -> "%.1f MB".format(bytes / 1_000_000.0)
}

/** The shelf: the books, in the chosen sort order. */
@Composable
fun ShelfScreen(nav: Nav, app: App) {
    val typo = LocalTypo.current
    val colors = LocalColors.current
    val books by app.library.books.collectAsState()
    val settings by app.prefs.settings.collectAsState()
    val scope = rememberCoroutineScope()
    // Long-pressed book whose menu is open — null when none.
    val bookMenu = remember { mutableStateOf<Entry?>(null) }
    // Book awaiting its removal's confirmation — null when none.
    val confirmRemove = remember { mutableStateOf<Entry?>(null) }

    val all = books
    val sortPref = settings.shelfSort
    // The sort is kept until the list or the preference changes, not redone on every
    // recomposition. The sorts are stable, so ties keep the library's order. OPENED keeps that
    // order as it comes.
    val entries = remember(all, sortPref) {
        when (sortPref) {
            ShelfSort.OPENED -> all
            // Lower-casing makes the title order ignore case. Kotlin's lowercase() uses the root
            // locale, so the order doesn't depend on the device language.
            ShelfSort.TITLE -> all.sortedBy { it.title.lowercase() }
            ShelfSort.ADDED -> all.sortedByDescending { it.added }
            // Biggest first.
            ShelfSort.SIZE -> all.sortedByDescending { it.size }
        }
    }
    // Name of the current sort order.
    val sortName = shelfSortLabel(sortPref)
    // The line under the header: count and total size, with "n kept" appended
    // when any are.
    val keptCount = all.count { it.kept }
    // listOfNotNull drops an empty size label, and drops the kept part when none are kept. For
    // example, three books with none kept give just two parts joined by " · ".
    val subtitle = listOfNotNull(
        pluralStringResource(R.plurals.n_books, all.size, all.size),
        sizeLabel(all.sumOf { it.size }).takeIf { it.isNotEmpty() },
        keptCount.takeIf { it > 0 }?.let { pluralStringResource(R.plurals.n_kept, it, it) },
    ).joinToString(" · ")

    val launchPick = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // Both flags are set before the coroutine starts, so the importing state shows at once and
        // an earlier failure no longer shows.
        nav.importing = true
        nav.importFailed = false
        // The scope is tied to this screen's composition, so leaving the shelf cancels an import
        // still in flight.
        scope.launch { importPicked(nav, app, uri) }
    }

    // Opens the picker; a failed launch comes back as a failed Result instead of throwing.
    fun pick() = runCatching { launchPick.launch(BOOK_MIME) }

    Page {
        ShelfContent(
            nav = nav,
            app = app,
            books = books,
            entries = entries,
            subtitle = subtitle,
            sortName = sortName,
            colors = colors,
            typo = typo,
            settings = settings,
            bookMenu = bookMenu,
            confirmRemove = confirmRemove,
            pick = { pick() },
        )
    }
}

/** Name of the control's current sort state. */
@Composable
internal fun shelfSortLabel(sort: ShelfSort) = stringResource(
    when (sort) {
        ShelfSort.OPENED -> R.string.sort_opened
        ShelfSort.TITLE -> R.string.sort_title
        ShelfSort.ADDED -> R.string.sort_added
        ShelfSort.SIZE -> R.string.sort_size
    },
)

/** Name of the shelf clean-up period; anything other than 0, 30 or 90 days reads as six months. */
@Composable
fun keepDaysLabel(days: Int) = stringResource(
    when (days) {
        0 -> R.string.cleanup_never
        30 -> R.string.cleanup_month
        90 -> R.string.cleanup_three_months
        else -> R.string.cleanup_six_months
    },
)

/** Settings: appearance, reading, library, notes and credits. */
@Composable
fun SettingsScreen(nav: Nav, app: App) {
    val s by app.prefs.settings.collectAsState()
    val colors = LocalColors.current
    // The size the reader would open at right now — what "auto" lands on, and what
    // the rows below step from.
    val readerNow = s.readerSp.takeIf { it > 0 } ?: defaultReaderSp()
    var whichAccount by remember { mutableStateOf<String?>(null) }
    // Mounted here so the credentials rows and the export menu share it.
    val exportCredentials = rememberCredentialsExport()

    // System back pops the screen just as the title's back arrow does.
    BackHandler { nav.pop() }
    Page {
        Column(Modifier.fillMaxSize()) {
        ScreenTitle(stringResource(R.string.settings), onBack = { nav.pop() })

        // The rows scroll between the title and the bottom inset.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
        // Colours
        TextRow(
            text = if (colors.isDark) stringResource(R.string.theme_dark) else stringResource(R.string.theme_light),
            small = stringResource(R.string.colours),
        ) { app.prefs.toggleTheme(colors.isDark) }

        // --- Reading ---
        // Steps from the effective size, not the stored value (0 means auto).
        TextRow(
            text = if (s.readerSp == 0) stringResource(R.string.reading_size_auto, readerNow) else readerNow.toString(),
            small = stringResource(R.string.reading_size),
        ) { app.prefs.readerSp = (readerNow + 2).coerceAtMost(40) }
        // The step never goes below 12. From 13 it lands on 12, and at 12 it stays at 12. Growing
        // is capped at 40 in the same way.
        TextRow(
            text = stringResource(R.string.smaller_text),
            small = "$readerNow → ${(readerNow - 2).coerceAtLeast(12)}",
        ) { app.prefs.readerSp = (readerNow - 2).coerceAtLeast(12) }
        // Storing 0 hands the size back to defaultReaderSp(), which can change with the screen.
        TextRow(
            text = stringResource(R.string.auto_size),
            small = stringResource(R.string.auto_size_hint),
        ) { app.prefs.readerSp = 0 }
        TextRow(
            // The chosen face, named.
            text = stringResource(if (s.bookSerif) R.string.font_serif else R.string.font_sans),
            small = stringResource(R.string.book_text),
        ) { app.prefs.bookSerif = !s.bookSerif }
        TextRow(
            // Three faces, cycled.
            text = stringResource(
                when (s.font) {
                    FontChoice.SANS -> R.string.font_sans
                    FontChoice.SERIF -> R.string.font_serif
                    FontChoice.MONO -> R.string.font_mono
                },
            ),
            small = stringResource(R.string.font),
        ) {
            // Each tap advances one step, SANS → SERIF → MONO → SANS. This is separate from
            // bookSerif above.
            app.prefs.font = when (s.font) {
                FontChoice.SANS -> FontChoice.SERIF
                FontChoice.SERIF -> FontChoice.MONO
                FontChoice.MONO -> FontChoice.SANS
            }
        }
        // The UI's own size, cycled small → medium → large.
        TextRow(
            text = when (s.textSize) {
                TextSize.SMALL -> "S"
                TextSize.MEDIUM -> "M"
                TextSize.LARGE -> "L"
            },
            small = stringResource(R.string.ui_size),
        ) {
            // Wraps from LARGE back to SMALL, so three taps return to the start.
            app.prefs.textSize = when (s.textSize) {
                TextSize.SMALL ->
                    TextSize.MEDIUM
                TextSize.MEDIUM ->
                    TextSize.LARGE
                TextSize.LARGE ->
                    TextSize.SMALL
            }
        }
        TextRow(
            text = stringResource(if (s.keepScreenOn) R.string.on else R.string.off),
            small = stringResource(R.string.keep_screen_on),
        ) { app.prefs.keepScreenOn = !s.keepScreenOn }
        TextRow(
            text = stringResource(if (s.haptics) R.string.on else R.string.off),
            small = stringResource(R.string.haptics),
        ) { app.prefs.haptics = !s.haptics }

        // --- Library -------------------------------------------------------
        Rule(Modifier.padding(vertical = 8.dp))
        Small(
            stringResource(R.string.library_hint),
            Modifier.padding(horizontal = rowPadH).padding(top = 8.dp, bottom = 4.dp),
            maxLines = 12,
        )

        LibraryAccountRows(s) { whichAccount = it }

        // Which folders the library draws from, and how many are left out.
        if (s.libraryConfigured) {
            TextRow(
                text = stringResource(R.string.library_folders),
                small = listOfNotNull(
                    if (s.libraryFolders.isEmpty()) stringResource(R.string.whole_drive)
                    else pluralStringResource(R.plurals.n_folders_chosen, s.libraryFolders.size, s.libraryFolders.size),
                    if (s.libraryExcluded.isEmpty()) null
                    else pluralStringResource(R.plurals.n_folders_left_out, s.libraryExcluded.size, s.libraryExcluded.size),
                ).joinToString(" · "),
            ) { nav.push(Screen.LibraryFolders) }
        }
        if (s.libraryConfigured) {
            TextRow(
                text = keepDaysLabel(s.shelfKeepDays),
                small = stringResource(R.string.shelf_cleanup),
            ) {
                // Cycle the option list in place. A value not in the list moves to
                // the list's head.
                // indexOf gives -1 for an unknown value, and -1 + 1 = 0 picks the head. With four
                // options, the last index 3 wraps to (3 + 1) % 4 = 0.
                app.prefs.shelfKeepDays = SHELF_KEEP_DAYS[(SHELF_KEEP_DAYS.indexOf(s.shelfKeepDays) + 1) % SHELF_KEEP_DAYS.size]
            }
            Small(
                stringResource(R.string.shelf_cleanup_hint),
                Modifier.padding(horizontal = rowPadH).padding(bottom = 4.dp),
                maxLines = 6,
            )
        }

        CredentialsRows(app, s, exportCredentials)

        if (s.libraryStarted) {
            // Leaves the library: drops its credentials and clears its settings.
            TextRow(
                text = stringResource(R.string.forget_library),
                small = stringResource(R.string.forget_library_hint),
            ) {
                app.remote.forget()
                app.prefs.setLibrary("", "", "")
            }
        }

        // --- Notes ---------------------------------------------------------
        Rule(Modifier.padding(vertical = 8.dp))
        Small(
            stringResource(R.string.highlights_hint),
            Modifier.padding(horizontal = rowPadH).padding(top = 8.dp, bottom = 4.dp),
            maxLines = 16,
        )
        NotesAccountRows(s) { whichAccount = it }

        Rule(Modifier.padding(vertical = 8.dp))
        TextRow(text = stringResource(R.string.app_name), small = stringResource(R.string.about)) {}
        // Credits for the bundled fonts and libraries.
        TextRow(
            text = stringResource(R.string.credits),
        ) {}
        TextRow(
            text = "Literata",
            small = "The Literata Project Authors · SIL Open Font License 1.1",
        ) {}
        TextRow(
            text = "Roboto, Roboto Mono",
            small = "Christian Robertson, Google · Apache License 2.0",
        ) {}
        TextRow(
            text = "OkHttp",
            small = "Square, Inc. · Apache License 2.0",
        ) {}
        }
        // Keeps the bottom of the screen clear of the system navigation bar.
        Box(Modifier.windowInsetsPadding(WindowInsets.navigationBars))
        }
        // Closing the prompt resets whichAccount to null. Both account row groups set it to choose
        // which account is prompted for.
        LibraryAccountPrompt(app, s, whichAccount) { whichAccount = null }
        // Fed the same export state that CredentialsRows receives above.
        CredentialsExportMenu(exportCredentials)
    }
}
