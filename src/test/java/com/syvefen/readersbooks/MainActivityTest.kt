/*
 * Starts MainActivity under Robolectric the ways Android does: from the launcher, with a VIEW of a
 * book file, with a content deep link and with a VIEW of an unreadable file. Each test closes its
 * scenario through use and passes once the expected text appears in the compose tree within the
 * timeout.
 */
package com.syvefen.readersbooks

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The paths into the app through MainActivity, as Android starts it. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val app: App = ApplicationProvider.getApplicationContext()

    /**
     * Copies the resource under /reader into cacheDir; a missing resource fails on the !! before
     * anything is launched.
     */
    private fun book(name: String): File = File(app.cacheDir, name).also { file ->
        javaClass.getResourceAsStream("/reader/$name")!!.use { input -> file.outputStream().use { input.copyTo(it) } }
    }

    /**
     * setClass makes every launch explicit, so even a VIEW intent goes straight to MainActivity
     * without intent resolution.
     */
    private fun launch(intent: Intent = Intent(app, MainActivity::class.java)) =
        ActivityScenario.launch<MainActivity>(intent.setClass(app, MainActivity::class.java))

    private fun view(uri: Uri) = Intent(Intent.ACTION_VIEW, uri)

    /**
     * Polls the unmerged tree for up to ten seconds for any node whose text contains the given
     * text; a timeout fails the test.
     */
    private fun waitFor(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text, substring = true), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun launcherShowsTheShelf() {
        launch().use { waitFor(app.getString(R.string.empty_shelf)) }
    }

    @Test
    fun viewOfABookFileImportsItAndOpensTheReader() {
        launch(view(Uri.fromFile(book("long-walk.epub")))).use {
            waitFor("It was the first morning")
            // The import must also leave exactly one book in the library.
            compose.waitUntil(5_000) { app.library.books.value.size == 1 }
        }
    }

    @Test
    fun deepLinkOpensABookOnTheShelf() {
        val entry = runBlocking(Dispatchers.IO) { app.library.import(Uri.fromFile(book("long-walk.epub"))) }.getOrThrow()
        // The link reaches MainActivity as an implicit VIEW, with no type.
        val link = view(Uri.parse("content://com.syvefen.readersbooks/${entry.id}"))
        // Resolution is checked here on its own, since launch bypasses it.
        assertEquals(MainActivity::class.java.name,
            app.packageManager.resolveActivity(link, PackageManager.MATCH_DEFAULT_ONLY)?.activityInfo?.name)
        launch(link).use {
            waitFor("It was the first morning")
        }
    }

    @Test
    fun anUnreadableFileShowsTheImportFailedText() {
        val junk = File(app.cacheDir, "junk.epub").apply { writeBytes(ByteArray(64) { it.toByte() }) }
        launch(view(Uri.fromFile(junk))).use { waitFor(app.getString(R.string.import_failed)) }
    }
}
