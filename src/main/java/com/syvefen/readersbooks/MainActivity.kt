/*
 * Hosts the whole Compose UI in one activity and picks the visible screen from a shared Nav
 * object's current screen. Each incoming intent, at creation and in onNewIntent, goes through
 * handle. handle either jumps to a book already in the library or imports a viewed or sent file on
 * the IO dispatcher. During an import it sets Nav's importing and importFailed flags, then pushes
 * the new book's screen. Collected settings drive ReaderTheme, and Bars matches the system-bar
 * icon contrast to the theme's darkness.
 */
package com.syvefen.readersbooks

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope
import com.syvefen.readersbooks.ui.AllBooksScreen
import com.syvefen.readersbooks.ui.BookChaptersScreen
import com.syvefen.readersbooks.ui.BookScreen
import com.syvefen.readersbooks.ui.FolderScreen
import com.syvefen.readersbooks.ui.IssuesScreen
import com.syvefen.readersbooks.ui.LibraryFoldersScreen
import com.syvefen.readersbooks.ui.LibraryScreen
import com.syvefen.readersbooks.ui.Nav
import com.syvefen.readersbooks.ui.NewsScreen
import com.syvefen.readersbooks.ui.PeriodicalScreen
import com.syvefen.readersbooks.ui.ReaderTheme
import com.syvefen.readersbooks.ui.Screen
import com.syvefen.readersbooks.ui.SearchScreen
import com.syvefen.readersbooks.ui.SendToLibraryScreen
import com.syvefen.readersbooks.ui.SettingsScreen
import com.syvefen.readersbooks.ui.ShelfScreen
import com.syvefen.readersbooks.ui.LocalColors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {

    /**
     * One Nav per activity instance: setContent reads it and handle writes it, so a recreated
     * activity starts with a fresh Nav.
     */
    private val nav = Nav()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Content draws behind the system bars.
        WindowCompat.setDecorFitsSystemWindows(window, false)

        val app = application as App

        // A library link is pushed onto nav before the first setContent, while an import only sets
        // nav.importing here and pushes its screen later from the coroutine.
        handle(intent)

        setContent {
            // collectAsState here reads a StateFlow, so ReaderTheme gets the current settings
            // immediately and again on each change.
            val settings by app.prefs.settings.collectAsState()

            ReaderTheme(settings) {
                Bars()
                // Only the screen nav.current names is composed, and a screen's data is passed on,
                // e.g. Screen.Book(id) hands that id to BookScreen.
                when (val screen = nav.current) {
                    is Screen.Book -> BookScreen(nav = nav, app = app, bookId = screen.id)
                    is Screen.Chapters -> BookChaptersScreen(nav = nav, app = app, bookId = screen.id)
                    Screen.Library -> LibraryScreen(nav = nav, app = app)
                    Screen.LibraryFolders -> LibraryFoldersScreen(nav = nav, app = app)
                    is Screen.Folder -> FolderScreen(nav = nav, app = app, path = screen.path, recursive = screen.recursive)
                    Screen.AllBooks -> AllBooksScreen(nav = nav, app = app)
                    Screen.Search -> SearchScreen(nav = nav, app = app)
                    Screen.Settings -> SettingsScreen(nav = nav, app = app)
                    Screen.Shelf -> ShelfScreen(nav = nav, app = app)
                    is Screen.SendToLibrary -> SendToLibraryScreen(nav = nav, app = app, id = screen.id)
                    Screen.News -> NewsScreen(nav = nav, app = app)
                    is Screen.Periodical -> PeriodicalScreen(nav = nav, app = app, key = screen.key)
                    is Screen.Issues -> IssuesScreen(nav = nav, app = app, magazine = screen.magazine, folder = screen.folder)
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later reads of intent see this new intent rather than the launching one.
        setIntent(intent)
        handle(intent)
    }

    /**
     * A link into this app's own authority opens the named book if the library has it.
     * Otherwise a file handed over by VIEW or SEND is imported and then opened.
     */
    private fun handle(intent: Intent?) {
        val data = intent?.data
        if (intent != null && intent.action == Intent.ACTION_VIEW &&
            data != null && data.authority == "com.syvefen.readersbooks"
        ) {
            // The last path segment is the book id, e.g. a path ending in /abc gives "abc"; with
            // no segment nothing is pushed.
            val id = data.lastPathSegment
            if (id != null) {
                val app = application as App
                if (app.library.get(id) != null) {
                    // The book is pushed only after nav.home(), whatever screen was open before.
                    nav.home()
                    nav.push(Screen.Book(id))
                }
            }
            // Clearing the action makes a repeat handle of this same Intent match neither branch,
            // so nothing runs twice.
            intent.action = null
            return
        }

        // For SEND the file is in EXTRA_STREAM; the as? cast gives null for a non-Uri extra, and
        // any null ends handling with nav untouched.
        val incoming = when (intent?.action) {
            Intent.ACTION_VIEW -> intent.data
            Intent.ACTION_SEND -> intent.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM) as? Uri
            else -> null
        } ?: return

        intent?.action = null  // handle a given intent exactly once
        val app = application as App
        // Set before launching so screens can show progress; reset once import returns, whether it
        // succeeded or failed.
        nav.importing = true

        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) { app.library.import(incoming) }
            nav.importing = false
            // Overwritten on every import, so a later success clears an earlier failure flag.
            nav.importFailed = result.isFailure
            result.getOrNull()?.let { book ->
                nav.home()
                // A magazine opens on its chapter list, a book in the reader.
                nav.push(if (book.magazine) Screen.Chapters(book.id) else Screen.Book(book.id))
            }
        }
    }

    /** Icon contrast follows the in-app theme, not just the OS: light ink for a dark page, dark ink otherwise. */
    @Composable
    fun Bars() {
        val view = LocalView.current
        val colors = LocalColors.current
        // Keyed on isDark, the effect reruns only when the theme flips between dark and light.
        LaunchedEffect(colors.isDark) {
            WindowInsetsControllerCompat(window, view).apply {
                isAppearanceLightStatusBars = !colors.isDark
                isAppearanceLightNavigationBars = !colors.isDark
            }
        }
    }
}
