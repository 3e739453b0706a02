/*
 * Drives the book and chapter-list screens on a ComponentActivity whose content switches on
 * nav.current, then checks what the library saved. Each test starts from a freshly imported
 * long-walk.epub: import copies a test resource into the cache dir and hands its file Uri to
 * Library.import on the IO dispatcher. Screens are pushed and popped through Nav on the UI thread.
 * Page text is found through semantics nodes, so the helpers wait for text rather than for idle
 * alone.
 */
package com.syvefen.readersbooks.ui

import android.net.Uri
import android.view.WindowManager
import androidx.compose.foundation.text.BasicText
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.syvefen.readersbooks.App
import com.syvefen.readersbooks.books.Entry
import com.syvefen.readersbooks.books.Highlights
import com.syvefen.readersbooks.remote.HighlightSync
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The reader and the chapter list on the real screens, with an EPUB of three chapters imported
 * through Library. Pages are drawn on a canvas whose text is exposed to accessibility, which is
 * what these tests find.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ReaderScreensTest {
    @get:Rule
    val rule = createAndroidComposeRule<androidx.activity.ComponentActivity>()

    private lateinit var app: App
    private lateinit var entry: Entry
    /**
     * One Nav per test instance; screens are pushed onto it, and nav.home() takes it back.
     */
    private val nav = Nav()

    @Before
    fun setUp() {
        app = ApplicationProvider.getApplicationContext()
        // Imported before setContent, so the entry exists when a test pushes its screen.
        entry = import("long-walk.epub")
        rule.setContent {
            ReaderTheme(app.prefs.settings.value) {
                when (val s = nav.current) {
                    is Screen.Book -> BookScreen(nav = nav, app = app, bookId = s.id)
                    is Screen.Chapters -> BookChaptersScreen(nav = nav, app = app, bookId = s.id)
                    else -> BasicText("shelf")
                }
            }
        }
    }

    /**
     * Copies the classpath resource /reader/[name] to a file because Library.import takes a Uri.
     * getOrThrow makes a failed import fail the test at once.
     */
    private fun import(name: String): Entry {
        val file = File(app.cacheDir, name)
        javaClass.getResourceAsStream("/reader/$name")!!.use { input ->
            file.outputStream().use { input.copyTo(it) }
        }
        return runBlocking(Dispatchers.IO) { app.library.import(Uri.fromFile(file)) }.getOrThrow()
    }

    private fun open(screen: Screen) {
        // The push runs on the UI thread once idle, and waitForIdle lets the content recompose
        // with the new nav.current.
        rule.runOnIdle { nav.push(screen) }
        rule.waitForIdle()
    }

    private fun leave() {
        // home() pops back to the first screen and disposes the reader; the keep-screen-on check
        // after leaving depends on that.
        rule.runOnIdle { nav.home() }
        rule.waitForIdle()
    }

    /** Waits until a node showing [text] is there (the book loads off the main thread). */
    private fun waitFor(text: String): SemanticsNodeInteraction {
        rule.waitUntil(10_000) {
            // Substring matching on the unmerged tree, since a page exposes its text as one node
            // and the wanted words are only part of it.
            rule.onAllNodes(hasText(text, substring = true), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
        }
        return rule.onAllNodes(hasText(text, substring = true), useUnmergedTree = true)[0]
    }

    /**
     * Joins every Text value of the first node containing "Paragraph", so what a page shows can be
     * compared before and after reopening.
     */
    private fun pageText(): String = rule.onAllNodes(hasText("Paragraph", substring = true), useUnmergedTree = true)
        .fetchSemanticsNodes().first().config.let { c ->
            c[androidx.compose.ui.semantics.SemanticsProperties.Text].joinToString { it.text }
        }

    /**
     * Reads the activity window's flags directly, where FLAG_KEEP_SCREEN_ON is set while the
     * reader is shown.
     */
    private fun screenKeptOn(): Boolean =
        rule.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0

    @Test
    fun readerTurnsPagesAndReopensAtTheSavedPage() {
        app.prefs.keepScreenOn = true
        open(Screen.Book(entry.id))
        waitFor("It was the first morning")
        assertTrue(screenKeptOn())
        waitFor("1/")
        // A tap at 90% of the width, mid-height, turns forward; the counter then reads "2/".
        rule.onRoot().performTouchInput { click(Offset(width * 0.9f, height * 0.5f)) }
        rule.waitForIdle()
        waitFor("2/")
        val second = pageText()
        assertTrue(!second.contains("It was the first morning"))
        // Waits for the saved position, a charOffset above zero, so reopening does not race the
        // save.
        rule.waitUntil(5_000) { (app.library.get(entry.id)?.charOffset ?: 0) > 0 }

        leave()
        assertTrue(!screenKeptOn())
        open(Screen.Book(entry.id))
        waitFor("2/")
        // Matching the exact text shows the reader reopened at the saved page, not merely on some
        // second page.
        assertEquals(second, pageText())
    }

    @Test
    fun chapterListOpensALaterChapter() {
        open(Screen.Chapters(entry.id))
        waitFor("Chapter Three").performClick()
        rule.waitForIdle()
        assertEquals(Screen.Book(entry.id), nav.current)
        waitFor("On the third day the road turned west.")
        // Chapter indices start at zero, so Chapter Three is stored as 2.
        assertEquals(2, app.library.get(entry.id)!!.chapter)
    }

    @Test
    fun aMagazinesContentsOpenAnArticle() {
        val issue = import("gazette.epub")
        // The import itself marks this EPUB as a magazine.
        assertTrue(issue.magazine)
        open(Screen.Chapters(issue.id))
        waitFor("WORLD")
        waitFor("CULTURE")
        waitFor("Bridge reopens after repairs")
        waitFor("Gallery opens its doors").performClick()
        rule.waitForIdle()
        // Opened from the shelf, the contents stay under the reader.
        assertEquals(Screen.Book(issue.id), nav.current)
        // The entry below the top of the stack is the contents screen, so going back returns
        // there.
        assertEquals(Screen.Chapters(issue.id), nav.stack[nav.stack.size - 2])
        waitFor("A new gallery opened in the harbour district.")
        val saved = app.library.get(issue.id)!!
        assertEquals(2, saved.chapter)
        // The saved place under key 2 must point at the article's chapter too.
        assertEquals(2, saved.places[2]?.chapter)
    }

    @Test
    fun longPressAndHighlightKeepTheHighlight() {
        open(Screen.Book(entry.id))
        val page = waitFor("It was the first morning")
        // The first line of the page: the chapter heading's first word.
        page.performTouchInput { longClick(Offset(width * 0.2f, 8f)) }
        rule.waitForIdle()
        waitFor("Highlight").performClick()
        rule.waitForIdle()

        leave()
        open(Screen.Book(entry.id))
        waitFor("It was the first morning")
        // What the reader shows again comes from the device's store: a new HighlightSync reads it.
        val sync = HighlightSync(app)
        sync.open(app.library.get(entry.id)!!, null)
        // Exactly one live highlight is expected, in chapter 0, with some text.
        val kept = Highlights.live(sync.current.value!!.second)
        assertEquals(1, kept.size)
        assertEquals(0, kept[0].chapter)
        assertTrue(kept[0].text.isNotBlank())
        val current = app.highlights.current.value!!
        assertEquals(app.highlights.key(entry), current.first)
        // The app's own store must hold this entry's key and the same highlight ids as the fresh
        // HighlightSync.
        assertEquals(kept.map { it.id }, Highlights.live(current.second).map { it.id })
    }
}
