/*
 * Drives the library screens of the real App in Compose under Robolectric against one DavServer
 * for the class, seeded with two Novels books and one Poetry book built by epub. setUp grants the
 * notification permission and renders whichever screen nav holds, showing Book and unknown screens
 * as plain text so a test can see where navigation went. Helpers push screens, wait for text in
 * the unmerged tree (dumping the tree on timeout), type into prompts, and set the account directly
 * before waiting out a scan. Each test starts from the Library screen.
 */
package com.syvefen.readersbooks.ui

import android.Manifest
import android.net.Uri
import androidx.compose.foundation.text.BasicText
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.syvefen.readersbooks.App
import com.syvefen.readersbooks.R
import com.syvefen.readersbooks.remote.DavServer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * The library screens on the real App against a folder served over WebDAV by rclone: entering the
 * account and scanning, a folder's books and opening one, search, leaving a folder out, sending a
 * shelf book to a folder, and a wrong password.
 */
@RunWith(AndroidJUnit4::class)
class LibraryScreensTest {
    companion object {
        lateinit var dav: DavServer

        /**
         * File names carry the author and title the screens show, such as "Anna Author - The Quiet
         * River".
         */
        @BeforeClass @JvmStatic fun start() {
            dav = DavServer()
            dav.put("Novels/Anna Author - The Quiet River.epub", epub("The Quiet River"))
            dav.put("Novels/Old Stories.epub", epub("Old Stories"))
            dav.put("Poetry/Verses of Spring.epub", epub("Verses of Spring"))
        }

        @AfterClass @JvmStatic fun stop() = dav.close()

        /** A small EPUB of one chapter titled [title]. */
        fun epub(title: String): ByteArray {
            // An EPUB 2 with one chapter and an NCX table of contents, enough for import and the
            // reader to accept.
            val out = ByteArrayOutputStream()
            ZipOutputStream(out).use { zip ->
                val mime = "application/epub+zip".toByteArray()
                zip.putNextEntry(ZipEntry("mimetype").apply {
                    // For STORED, size, compressedSize and crc must all be set before the entry is
                    // written.
                    method = ZipEntry.STORED; size = mime.size.toLong(); compressedSize = size
                    crc = CRC32().apply { update(mime) }.value
                })
                zip.write(mime)
                // Every other entry goes in with the default compression.
                fun put(name: String, text: String) {
                    zip.putNextEntry(ZipEntry(name)); zip.write(text.toByteArray())
                }
                put("META-INF/container.xml", """<?xml version="1.0"?>
<container version="1.0" xmlns="urn:oasis:names:tc:opendocument:xmlns:container">
<rootfiles><rootfile full-path="OEBPS/content.opf" media-type="application/oebps-package+xml"/></rootfiles>
</container>""")
                // The identifier is the title itself, so each title gives a distinct book.
                put("OEBPS/content.opf", """<?xml version="1.0" encoding="UTF-8"?>
<package xmlns="http://www.idpf.org/2007/opf" version="2.0" unique-identifier="id">
<metadata xmlns:dc="http://purl.org/dc/elements/1.1/"><dc:title>$title</dc:title><dc:identifier id="id">$title</dc:identifier><dc:language>en</dc:language></metadata>
<manifest><item id="c1" href="c1.xhtml" media-type="application/xhtml+xml"/><item id="ncx" href="toc.ncx" media-type="application/x-dtbncx+xml"/></manifest>
<spine toc="ncx"><itemref idref="c1"/></spine>
</package>""")
                put("OEBPS/toc.ncx", """<?xml version="1.0" encoding="UTF-8"?>
<ncx xmlns="http://www.daisy.org/z3986/2005/ncx/" version="2005-1"><head/><docTitle><text>$title</text></docTitle>
<navMap><navPoint id="n1" playOrder="1"><navLabel><text>Chapter One</text></navLabel><content src="c1.xhtml"/></navPoint></navMap></ncx>""")
                put("OEBPS/c1.xhtml", """<?xml version="1.0" encoding="UTF-8"?>
<html xmlns="http://www.w3.org/1999/xhtml"><head><title>$title</title></head>
<body><h1>Chapter One</h1><p>The first page of $title.</p></body></html>""")
            }
            return out.toByteArray()
        }
    }

    /**
     * The rule hosts a plain ComponentActivity; setUp supplies the content.
     */
    @get:Rule
    val rule = createAndroidComposeRule<androidx.activity.ComponentActivity>()

    private lateinit var app: App
    /**
     * A fresh instance per test gives each test its own Nav starting at Library.
     */
    private val nav = Nav(Screen.Library)

    @Before
    fun setUp() {
        app = ApplicationProvider.getApplicationContext()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        rule.setContent {
            ReaderTheme(app.prefs.settings.value) {
                // A Book screen renders only "reader " plus its id, which tests wait for to
                // confirm navigation.
                when (val s = nav.current) {
                    Screen.Library -> LibraryScreen(nav, app)
                    Screen.LibraryFolders -> LibraryFoldersScreen(nav, app)
                    is Screen.Folder -> FolderScreen(nav, app, path = s.path, recursive = s.recursive)
                    Screen.AllBooks -> AllBooksScreen(nav, app)
                    Screen.Search -> SearchScreen(nav, app)
                    is Screen.SendToLibrary -> SendToLibraryScreen(nav, app, id = s.id)
                    is Screen.Book -> BasicText("reader " + s.id)
                    else -> BasicText(s.toString())
                }
            }
        }
    }

    /**
     * Resolves a string resource with its format arguments, matching what the screens show.
     */
    private fun text(id: Int, vararg args: Any) = app.getString(id, *args)

    private fun go(screen: Screen) {
        // Pushed on the UI thread while idle, then the test waits until the new screen is
        // composed.
        rule.runOnIdle { nav.push(screen) }
        rule.waitForIdle()
    }

    /** Waits until a node showing [text] is there (scans and downloads run off the main thread). */
    private fun waitFor(text: String, timeout: Long = 20_000): SemanticsNodeInteraction {
        try {
            rule.waitUntil(timeout) {
                // Substring matching in the unmerged tree finds text inside merged rows and longer
                // labels.
                rule.onAllNodes(hasText(text, substring = true), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
            }
        } catch (e: ComposeTimeoutException) {
            // The failure carries the printed tree, showing what was on screen instead.
            throw AssertionError("\"$text\" not shown in:\n" + rule.onAllNodes(isRoot(), useUnmergedTree = true).printToString(), e)
        }
        // If several nodes match, the first one is used.
        return rule.onAllNodes(hasText(text, substring = true), useUnmergedTree = true)[0]
    }

    /**
     * Checks once without waiting, so it should follow a waitFor that proves the screen has
     * settled.
     */
    private fun absent(text: String) =
        rule.onAllNodes(hasText(text, substring = true), useUnmergedTree = true).fetchSemanticsNodes().isEmpty()

    /** Taps the account row showing [row], types [value] into the prompt and saves it. */
    private fun enter(row: String, value: String) {
        waitFor(row).performClick()
        rule.waitForIdle()
        // hasSetTextAction must match exactly one node, the prompt's field, or onNode fails.
        rule.onNode(hasSetTextAction()).performTextReplacement(value)
        waitFor(text(R.string.action_ok)).performClick()
        rule.waitForIdle()
    }

    /** The account set directly, and a scan run to its end. */
    private fun scanned(password: String = dav.password) {
        app.prefs.setLibrary(dav.url, dav.user, password)
        app.remote.requestScan(app.prefs.settings.value, true)
        // Both must hold: no scan running and the index stamped with a scan time.
        rule.waitUntil(20_000) { app.remote.progress.value == null && app.remote.index.value.scannedAt > 0 }
        rule.waitForIdle()
    }

    @Test
    fun enteringTheAccountScansTheFoldersWithTheirCounts() {
        // The hint shows while no account is set.
        waitFor(text(R.string.library_hint))
        enter(text(R.string.webdav_url), dav.url)
        enter(text(R.string.username), dav.user)
        enter(text(R.string.password), dav.password)
        // The scan starts by itself once the account is complete; the folders follow the rows
        // above them, so the list is scrolled to each.
        rule.waitUntil(20_000) { app.remote.index.value.books.size == 3 && app.remote.progress.value == null }
        for ((folder, count) in listOf("Novels" to 2, "Poetry" to 1)) {
            // The folder rows may lie below the visible part of the list, so it is scrolled to
            // each.
            rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(folder))
            waitFor(folder)
            // The count text comes from the n_books plural, formatted with the count.
            waitFor(app.resources.getQuantityString(R.plurals.n_books, count, count))
        }
    }

    @Test
    fun aFolderShowsItsBooksAndOpeningOnePutsItOnTheShelfAndInTheReader() {
        scanned()
        // With its subfolders the list labels each book's folder; a book directly in it gets none.
        go(Screen.Folder("Novels", recursive = true))
        waitFor("Old Stories")
        // Both Novels books sit directly in Novels, so no book gets the root_folder label.
        assertTrue(absent(text(R.string.root_folder)))
        waitFor("The Quiet River").performClick()
        // Opening downloads off the main thread first, so the test waits for nav to reach Book.
        rule.waitUntil(20_000) { nav.current is Screen.Book }
        // The shelf was empty, so the opened book is its only entry.
        val entry = app.library.books.value.single()
        assertEquals(Screen.Book(entry.id), nav.current)
        assertTrue(entry.source!!.contains("Novels"))
        waitFor("reader " + entry.id)
    }

    @Test
    fun searchFindsABookByAWordOfItsTitle() {
        scanned()
        go(Screen.Search)
        // The lower-case query matches the title "The Quiet River".
        rule.onNode(hasSetTextAction()).performTextReplacement("quiet")
        waitFor("The Quiet River")
        assertTrue(absent("Verses of Spring"))
        assertTrue(absent("Old Stories"))
    }

    @Test
    fun leavingAFolderOutHidesItsBooksAndTakingItBackReturnsThem() {
        scanned()
        go(Screen.AllBooks)
        waitFor("Verses of Spring")
        // Popping back to Library before pushing LibraryFolders keeps the stack shallow.
        rule.runOnIdle { nav.pop() }
        go(Screen.LibraryFolders)
        // A long press opens the row's menu, which offers to leave the folder out.
        waitFor("Poetry").performTouchInput { longClick() }
        waitFor(text(R.string.leave_out)).performClick()
        // The exclusion is saved to prefs asynchronously, so the test polls the settings.
        rule.waitUntil(5_000) { "Poetry" in app.prefs.settings.value.libraryExcluded }
        rule.onNodeWithContentDescription("back").performClick()
        rule.waitForIdle()
        assertEquals(Screen.Library, nav.current)
        // Leaving the screen rescanned the drive; the folder is still offered, and taking it back
        // returns its books.
        rule.waitUntil(20_000) { app.remote.progress.value == null }
        go(Screen.AllBooks)
        waitFor("The Quiet River")
        // The Poetry book is gone while the Novels books stay.
        assertTrue(absent("Verses of Spring"))
        rule.runOnIdle { nav.pop() }
        go(Screen.LibraryFolders)
        // The excluded folder is still listed, marked left_out.
        waitFor(text(R.string.left_out))
        waitFor("Poetry").performTouchInput { longClick() }
        waitFor(text(R.string.take_back)).performClick()
        rule.waitUntil(5_000) { "Poetry" !in app.prefs.settings.value.libraryExcluded }
        rule.runOnIdle { nav.pop() }
        go(Screen.AllBooks)
        waitFor("Verses of Spring")
    }

    @Test
    fun sendingAShelfBookToAFolderUploadsIt() {
        scanned()
        val file = File(app.cacheDir, "Shelf Tale.epub").apply { writeBytes(epub("Shelf Tale")) }
        // Importing runs on the IO dispatcher; getOrThrow fails the test if the import failed.
        val entry = runBlocking(Dispatchers.IO) { app.library.import(Uri.fromFile(file)) }.getOrThrow()
        go(Screen.SendToLibrary(entry.id))
        waitFor("Poetry").performClick()
        // The confirmation names the book's title and the chosen folder.
        waitFor(text(R.string.sent_to_library, entry.title, "Poetry"))
        val sent = File(dav.root, "Poetry").listFiles()!!.map { it.name }
        // Only the name's start is checked; the listing is the failure message.
        assertTrue(sent.toString(), sent.any { it.startsWith("Shelf Tale") })
        // The chosen folder is remembered as the next send target.
        assertEquals("Poetry", app.prefs.settings.value.sendFolder)
    }

    @Test
    fun aWrongPasswordShowsTheWrongLoginText() {
        // No scan is requested here; the library screen alone is expected to bring up wrong_login.
        app.prefs.setLibrary(dav.url, dav.user, "not the password")
        waitFor(text(R.string.wrong_login))
    }
}
