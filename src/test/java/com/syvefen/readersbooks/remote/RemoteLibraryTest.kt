/*
 * Drives app.remote, app.downloads and app.following under Robolectric against a DavServer seeded
 * before each test. The server holds a root epub, books and a jpg in Fiction and Fiction/Old, and
 * one News book. scan requests a scan and waits for progress to return to null. names flattens the
 * index into sorted "folder|name" strings, so checks don't depend on listing order. Tests cover a
 * full scan and its saved index, a bad password, resuming from a saved frontier, relisting and
 * forgetting, and downloading, sending and following.
 */
package com.syvefen.readersbooks.remote

import androidx.test.core.app.ApplicationProvider
import com.syvefen.readersbooks.App
import java.io.File
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** RemoteLibrary, Downloads and Following against a folder served by rclone. */
@RunWith(RobolectricTestRunner::class)
class RemoteLibraryTest {
    private val app = ApplicationProvider.getApplicationContext<App>()
    private lateinit var dav: DavServer

    /**
     * Adding an hour keeps the instant inside the same local day.
     */
    private fun day(y: Int, m: Int, d: Int) = LocalDate.of(y, m, d).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli() + 3_600_000

    @Before fun serve() {
        dav = DavServer()
        dav.put("Top - Book.epub", Epubs.novel("Top Book"))
        // The bytes are zeros, not an EPUB; the listing only needs the name, size and modified
        // time.
        dav.put("Fiction/Anne - Novel.epub", ByteArray(321), day(2020, 1, 1))
        dav.put("Fiction/Old/Story.fb2", ByteArray(55))
        dav.put("News/Daily one.epub", ByteArray(10))
        // cover.jpg is not a book and never appears in the index.
        dav.put("Fiction/cover.jpg", ByteArray(5))
        app.prefs.setLibrary(dav.url, dav.user, dav.password)
    }

    @After fun stop() = dav.close()

    private val s get() = app.prefs.settings.value

    private fun scan(again: Boolean = true) = runBlocking {
        app.remote.requestScan(s, again)
        withTimeout(30_000) { app.remote.progress.first { it == null } }
    }

    /**
     * Sorted so it compares equal to names(), which is sorted too.
     */
    private fun sorted(vararg names: String) = names.sorted()

    private fun names() = app.remote.index.value.books.map { "${it.folder}|${it.name}" }.sorted()

    @Test fun scanListsTheServedBooksAndSavesTheIndex() {
        // Before any scan no saved index matches these settings.
        assertFalse(app.remote.matches(s))
        scan()
        // The root folder is the empty string, and cover.jpg is left out.
        assertEquals(sorted("|Top - Book.epub", "Fiction/Old|Story.fb2", "Fiction|Anne - Novel.epub", "News|Daily one.epub"), names())
        val novel = app.remote.index.value.books.single { it.name == "Anne - Novel.epub" }
        assertEquals(321L, novel.size)
        // Only whole seconds are compared, so sub-second parts of the modified time don't count.
        assertEquals(day(2020, 1, 1) / 1000, novel.modified / 1000)
        // The author is the part of the name before " - ".
        assertEquals("Anne", novel.author)
        assertTrue(app.remote.index.value.complete)
        assertTrue(app.remote.matches(s))
        // Saved in the app's files and read back by a new RemoteLibrary.
        assertEquals(app.remote.index.value, RemoteLibrary(app).index.value)
        // With libraryTopFolders only the root and first-level folders are offered; Fiction/Old is
        // not.
        assertEquals(listOf("", "Fiction", "News"), app.remote.folders(s.copy(libraryTopFolders = true)).map { it.path }.sorted())
        // With true, Fiction counts 2: its own book plus the one in Fiction/Old.
        assertEquals(2, app.remote.books(s, "Fiction", true).size)
        assertTrue(app.remote.hasSubfolders(s, "Fiction"))
        // Choosing Fiction while excluding Fiction/Old leaves only the book directly in Fiction.
        assertEquals(listOf("Fiction"), app.remote.shown(s.copy(libraryFolders = listOf("Fiction"), libraryExcluded = listOf("Fiction/Old")))
            .map { it.folder })
    }

    @Test fun aWrongPasswordEndsInUnauthorized() {
        app.prefs.setLibrary(dav.url, dav.user, "wrong")
        scan()
        // The failure shows as Unauthorized, and no books are indexed.
        assertTrue(app.remote.error.value is Unauthorized)
        assertTrue(app.remote.index.value.books.isEmpty())
    }

    @Test fun anInterruptedScanResumesFromItsFrontier() {
        val remote = WebDav(dav.url, dav.user, dav.password)
        val known = RemoteBook("Top - Book.epub", "", remote.fileRef("", "Top - Book.epub"), 1, 1, 0)
        // What a scan stopped after the root would have saved: Fiction still to visit.
        val stopped = Index(1, s.url.trimEnd('/') + "/|" + s.username, listOf(known), complete = false,
            frontier = listOf(remote.folderRef("Fiction")), folders = 1)
        File(app.filesDir, "remote-index.json").writeText(Json.encodeToString(Index.serializer(), stopped))
        assertTrue(app.remote.matches(s))
        // With again false the scan continues from the saved frontier instead of starting over.
        scan(again = false)
        // News was never on the frontier, so the resumed walk does not list it.
        assertEquals(sorted("|Top - Book.epub", "Fiction/Old|Story.fb2", "Fiction|Anne - Novel.epub"), names())
        assertTrue(app.remote.index.value.complete)
        // The saved count of 1 plus Fiction and Fiction/Old gives 3.
        assertEquals(3, app.remote.index.value.folders)
    }

    @Test fun relistPicksUpANewFileAndDropsADeletedOne() = runBlocking<Unit> {
        scan()
        dav.put("Fiction/New one.epub", ByteArray(7))
        dav.file("Fiction/Old/Story.fb2").delete()
        // Relisting Fiction replaces that subtree: New one appears, Story goes, other folders
        // stay.
        assertTrue(app.remote.relist(s, "Fiction").isSuccess)
        assertEquals(sorted("|Top - Book.epub", "Fiction|Anne - Novel.epub", "Fiction|New one.epub", "News|Daily one.epub"), names())

        // refreshFolder lists the transcriptions folder in the background.
        dav.put("transcriptions/Talk.epub", ByteArray(3))
        // refreshFolder returns before its listing ends, so the test polls for Talk.epub.
        app.remote.refreshFolder(s)
        withTimeout(10_000) { while (app.remote.index.value.books.none { it.name == "Talk.epub" }) delay(50) }
        assertEquals("transcriptions", app.remote.index.value.books.single { it.name == "Talk.epub" }.folder)

        // forget drops the index and its file.
        app.remote.forget()
        assertTrue(app.remote.index.value.books.isEmpty())
        assertFalse(File(app.filesDir, "remote-index.json").exists())
        assertFalse(app.remote.matches(s))
    }

    @Test fun downloadsSendAndFollow() = runBlocking<Unit> {
        scan()
        // A download puts the book on the shelf once.
        val top = app.remote.index.value.books.single { it.name == "Top - Book.epub" }
        // The shelf entry records the book's ref as its source.
        val entry = app.downloads.fetch(s, top).getOrThrow()
        assertEquals(top.ref, entry.source)
        // A second fetch returns the existing entry rather than adding another.
        assertEquals(entry.id, app.downloads.fetch(s, top).getOrThrow().id)
        assertEquals(1, app.library.books.value.count { it.source == top.ref })

        // A sent book is listed again by a relist, under the same ref.
        val file = File(app.cacheDir, "sent.epub").apply { writeBytes(Epubs.novel("Sent")) }
        // send uploads the file as News/Sent - Book.epub and returns a book whose ref the relist
        // reproduces.
        val sent = app.remote.send(s, "News", "Sent - Book.epub", file)
        assertEquals(file.length(), dav.file("News/Sent - Book.epub").length())
        assertTrue(app.remote.relist(s, "News").isSuccess)
        assertEquals(sent.ref, app.remote.index.value.books.single { it.name == "Sent - Book.epub" }.ref)

        // Following: what is there at follow time is seen (but the newest day), a later book arrives.
        dav.put("Follow/old.epub", Epubs.novel("Old"), day(2020, 1, 1))
        dav.put("Follow/newest.epub", Epubs.novel("Newest"), day(2020, 1, 5))
        assertTrue(app.remote.relist(s, "Follow").isSuccess)
        app.following.follow("Follow")
        val old = app.remote.index.value.books.single { it.name == "old.epub" }
        // Following marks only old as seen, leaving the newest day's book to be fetched.
        assertEquals(setOf(old.ref), app.following.folders.value.single().seen)
        // Without a modified time this file keeps its write time, newer than both others.
        dav.put("Follow/later.epub", Epubs.novel("Later"))
        // fetch returns a Deferred; the downloads are newest and later, named by sourceName or the
        // last segment of the source.
        val got = app.following.fetch(s, "Follow").await().getOrThrow()
        assertEquals(setOf("later.epub", "newest.epub"), got.map { it.sourceName ?: it.source!!.substringAfterLast('/') }.toSet())
        val later = app.remote.index.value.books.single { it.name == "later.epub" }
        val followed = app.following.folders.value.single()
        assertTrue(later.ref in followed.seen)
        assertTrue(followed.checkedAt > 0)
        assertTrue(app.library.books.value.none { it.source == old.ref })
        // After the fetch nothing fresh remains: later is seen, and old was never put on the
        // shelf.
        assertTrue(app.following.fresh(followed, app.remote.index.value.books, app.library.books.value).isEmpty())
    }

    @Test fun aScanCanBeAskedForWhileTheBooksAreSorted() = runBlocking<Unit> {
        val book = Epubs.novel("Shelf Book")
        // Two hundred books make the sort after the scan last long enough to overlap a new
        // request.
        repeat(200) { dav.put("Many/Book $it.epub", book) }
        scan()
        withTimeout(30_000) { app.remote.sorting.first { it != null } }
        // Asked for while sorting runs, the scan must start at once, so progress is already set.
        app.remote.requestScan(s, true)
        assertNotNull(app.remote.progress.value)
        withTimeout(30_000) { app.remote.progress.first { it == null } }
        withTimeout(60_000) { app.remote.sorting.first { it == null } }
    }
}
