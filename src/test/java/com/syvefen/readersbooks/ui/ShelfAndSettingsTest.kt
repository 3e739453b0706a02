/*
 * Exercises the shelf and settings screens against the App's real Library and Prefs. Each test
 * sets the activity's content to one screen inside a ReaderTheme fed by the collected settings,
 * acts through visible text, then checks both the screen and what was stored. The shelf test
 * imports two text books, walks the order menu through last opened, title and size, and removes a
 * book only after a confirmed dialog. The settings tests step the reading size and theme and
 * reread them through a new Prefs, then export the logins through a simulated document picker and
 * share chooser.
 */
package com.syvefen.readersbooks.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.syvefen.readersbooks.App
import com.syvefen.readersbooks.R
import com.syvefen.readersbooks.books.Entry
import com.syvefen.readersbooks.data.Prefs
import com.syvefen.readersbooks.data.ShelfSort
import com.syvefen.readersbooks.data.ThemeMode
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/**
 * The shelf and the settings on the real screens, with the real App: books come in through
 * Library.import, settings go out through Prefs.
 */
@RunWith(AndroidJUnit4::class)
class ShelfAndSettingsTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    /**
     * The application context is the real App, so books and settings persist in its stores across
     * the steps of a test.
     */
    private val app = ApplicationProvider.getApplicationContext<App>()
    private val nav = Nav()

    private fun text(id: Int) = app.getString(id)

    /** Imports a text book whose first line is its title, of about [bytes] bytes. */
    private fun import(name: String, title: String, bytes: Int): Entry {
        // The repeated sentence is 36 characters, so bytes / 36 + 1 copies give at least [bytes]
        // of body. For 5_000 that is 139 copies, 5,004 bytes.
        val body = "Some words of the story go on here. ".repeat(bytes / 36 + 1)
        val file = File(app.cacheDir, name).apply { writeText("$title\n\n$body\n\nThe end.\n") }
        return runBlocking(Dispatchers.IO) { app.library.import(Uri.fromFile(file)) }.getOrThrow()
    }

    /**
     * A smaller top means higher on the shelf; the order checks compare rows this way.
     * onNodeWithText needs exactly one node with this text.
     */
    private fun top(title: String) = rule.onNodeWithText(title).fetchSemanticsNode().boundsInRoot.top

    @Test
    fun shelfListsImportedBooksInTheChosenOrderAndRemovesAfterAsking() {
        rule.setContent {
            val settings by app.prefs.settings.collectAsState()
            ReaderTheme(settings) { ShelfScreen(nav, app) }
        }
        // The shelf starts empty, so the empty-shelf text shows before the first import.
        rule.onNodeWithText(text(R.string.empty_shelf)).assertIsDisplayed()

        val apple = import("apple.txt", "Apple Orchard", 5_000)
        // The library puts the latest added first; a later clock tick keeps that plain.
        Thread.sleep(5)
        val zebra = import("zebra.txt", "Zebra Crossing", 200)
        // Both imports ran off the UI thread; waitForIdle lets the shelf recompose with the new
        // books before the checks.
        rule.waitForIdle()
        rule.onNodeWithText(text(R.string.empty_shelf)).assertDoesNotExist()
        rule.onNodeWithText("Zebra Crossing").assertIsDisplayed()
        rule.onNodeWithText("Apple Orchard").assertIsDisplayed()
        // Each row tells the book's format and size.
        rule.onNodeWithText("txt · ${sizeLabel(apple.size)}", substring = true).assertIsDisplayed()
        // Here import writes a 5,030-byte file: title, blank line, 5,004 bytes of body and the
        // ending. The size the entry reports must label as 5 KB.
        assertEquals("5 KB", sizeLabel(apple.size))
        rule.onNodeWithText("txt · ${sizeLabel(zebra.size)}", substring = true).assertIsDisplayed()

        // Last opened keeps the library's order: the latest import on top.
        assertTrue(top("Zebra Crossing") < top("Apple Orchard"))
        // The title menu's Order opens the orders; Title puts Apple first.
        rule.onNodeWithText("⋯").performClick()
        rule.onNodeWithText(text(R.string.order)).performClick()
        rule.onNodeWithText(text(R.string.sort_title)).performClick()
        rule.waitForIdle()
        // Choosing Title both reorders the rows and stores the shelf sort in Prefs.
        assertEquals(ShelfSort.TITLE, app.prefs.settings.value.shelfSort)
        assertTrue(top("Apple Orchard") < top("Zebra Crossing"))
        // Size: the biggest first.
        rule.onNodeWithText("⋯").performClick()
        rule.onNodeWithText(text(R.string.order)).performClick()
        rule.onNodeWithText(text(R.string.sort_size)).performClick()
        rule.waitForIdle()
        // Apple's file is 5,030 bytes against Zebra's 243, so Apple stays on top under size order
        // as well.
        assertTrue(top("Apple Orchard") < top("Zebra Crossing"))

        // A long press opens the book's menu; Remove asks first, and Cancel keeps the book.
        rule.onNodeWithText("Apple Orchard").performTouchInput { longClick() }
        rule.onNodeWithText(text(R.string.remove)).performClick()
        // Remove only opens the confirmation dialog; Cancel closes it without touching the
        // library.
        rule.onNodeWithText(text(R.string.action_cancel)).assertIsDisplayed().performClick()
        rule.waitForIdle()
        assertTrue(app.library.books.value.any { it.id == apple.id })
        rule.onNodeWithText("Apple Orchard").assertIsDisplayed()
        // Asked again and confirmed, the book goes.
        rule.onNodeWithText("Apple Orchard").performTouchInput { longClick() }
        rule.onNodeWithText(text(R.string.remove)).performClick()
        // The dialog is open again, and nothing is removed before it is answered.
        rule.onNodeWithText(text(R.string.action_cancel)).assertIsDisplayed()
        assertTrue(app.library.books.value.any { it.id == apple.id })
        // onNodeWithText needs exactly one match, so the dialog's Remove is the only one on screen
        // now; tapping it confirms.
        rule.onNodeWithText(text(R.string.remove)).performClick()
        rule.waitForIdle()
        rule.onNodeWithText("Apple Orchard").assertDoesNotExist()
        rule.onNodeWithText("Zebra Crossing").assertIsDisplayed()
        // The library itself now holds only Zebra.
        assertEquals(listOf(zebra.id), app.library.books.value.map { it.id })
    }

    @Test
    fun settingsRowsChangeTheReadingSizeAndTheTheme() {
        // Filled in from inside the composition, so it holds the automatic size for this window
        // before the first check reads it.
        var auto = 0
        rule.setContent {
            auto = defaultReaderSp()
            val settings by app.prefs.settings.collectAsState()
            ReaderTheme(settings) { SettingsScreen(nav, app) }
        }
        // The reading size starts on auto; each tap on its row grows it by two from there.
        assertEquals(0, app.prefs.settings.value.readerSp)
        // A readerSp of 0 means auto; the row shows the computed size through reading_size_auto.
        rule.onNodeWithText(app.getString(R.string.reading_size_auto, auto)).assertIsDisplayed()
        rule.onNodeWithText(text(R.string.reading_size)).performClick()
        rule.onNodeWithText("${auto + 2}").assertIsDisplayed().performClick()
        rule.onNodeWithText("${auto + 4}").assertIsDisplayed()
        // Smaller text steps back by two, ending at auto + 2, the value Prefs must hold.
        rule.onNodeWithText(text(R.string.smaller_text)).performClick()
        rule.onNodeWithText("${auto + 2}").assertIsDisplayed()

        // The theme row names the theme shown (light here) and switches to the other one.
        rule.onNodeWithText(text(R.string.theme_light)).assertIsDisplayed().performClick()
        rule.onNodeWithText(text(R.string.theme_dark)).assertIsDisplayed()

        // A new Prefs reads the stored values, so this checks what was persisted, not only the
        // in-memory settings.
        val again = Prefs(app).settings.value
        assertEquals(auto + 2, again.readerSp)
        assertEquals(ThemeMode.DARK, again.theme)
    }

    @Test
    fun exportingTheLoginsWritesTheFileAndSharesIt() {
        // An account is set first, so the export has a library address to write into the file.
        app.prefs.setLibrary("https://dav.example.invalid/books/", "reader", "secret")
        rule.setContent {
            val settings by app.prefs.settings.collectAsState()
            ReaderTheme(settings) { SettingsScreen(nav, app) }
        }
        rule.onNodeWithText(text(R.string.export_credentials)).performScrollTo().performClick()
        // The document picker answers with a file.
        val picked = File(app.filesDir, "picked.json")
        val activity = shadowOf(rule.activity)
        // Robolectric records started activities instead of launching them; the next one started
        // for a result is the document picker's request.
        val request = activity.nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.action)
        // Hands the picker's result back on the UI thread with a file Uri, and the screen writes
        // the logins there.
        rule.runOnIdle { activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked))) }
        // The confirmation names the suggested file name, not the picked one.
        rule.onNodeWithText(app.getString(R.string.export_saved, "readers-books-credentials.json")).assertIsDisplayed()
        assertTrue(picked.readText().contains("https://dav.example.invalid/books/"))

        rule.onNodeWithText(text(R.string.share_export)).performClick()
        // Sharing starts a chooser that wraps an ACTION_SEND intent. The extras are read with the
        // untyped getters, hence the suppressions.
        val chooser = activity.nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        @Suppress("DEPRECATION")
        assertEquals(Uri.parse("content://com.syvefen.readersbooks.credentials/credentials/readers-books-credentials.json"),
            send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
    }
}
