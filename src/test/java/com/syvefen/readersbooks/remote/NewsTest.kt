/*
 * Runs the app under Robolectric against a DavServer holding two issues of one periodical and a
 * novel. Before each test, setup stores the account and a Notes folder in prefs and waits for a
 * full scan. The first test refreshes news kinds, then checks issue dates, periodical grouping,
 * persistence through a fresh RemoteLibrary and the cached front page. The second downloads the
 * novel and follows highlights and reading positions through the sidecar and the notes folder.
 * Background work is awaited by polling flows or files under withTimeout.
 */
package com.syvefen.readersbooks.remote

import androidx.test.core.app.ApplicationProvider
import com.syvefen.readersbooks.App
import com.syvefen.readersbooks.books.Highlight
import com.syvefen.readersbooks.books.HighlightFile
import com.syvefen.readersbooks.books.Highlights
import com.syvefen.readersbooks.books.Position
import java.time.LocalDate
import java.time.ZoneId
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

/** News kinds, periodicals, front pages and highlight sync against a folder served by rclone. */
@RunWith(RobolectricTestRunner::class)
class NewsTest {
    private val app = ApplicationProvider.getApplicationContext<App>()
    private lateinit var dav: DavServer
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Issue dates are expected at local midnight of the dc:date, so the default zone is used.
     */
    private fun midnight(date: String) = LocalDate.parse(date).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()

    /**
     * The scan must end, with progress back to null, before any test looks books up by name.
     */
    @Before fun serve() {
        dav = DavServer()
        dav.put("News/2024-03-01 The Weekly.epub", Epubs.issue("The Weekly — 1 March 2024", "2024-03-01", listOf("Rain again", "Bridge opens")))
        dav.put("News/2024-03-08 The Weekly.epub", Epubs.issue("The Weekly — 8 March 2024", "2024-03-08", listOf("Sun at last", "Bridge closes")))
        dav.put("Books/Anne - Novel.epub", Epubs.novel("A Novel"))
        dav.file("Notes").mkdirs()
        app.prefs.setLibrary(dav.url, dav.user, dav.password)
        // The notes location is the served Notes folder, with empty credentials.
        app.prefs.setNotes(dav.url + "Notes/", "", "")
        runBlocking {
            app.remote.requestScan(app.prefs.settings.value, true)
            withTimeout(30_000) { app.remote.progress.first { it == null } }
        }
    }

    @After fun stop() = dav.close()

    /**
     * Read on every use, so later settings changes are picked up.
     */
    private val s get() = app.prefs.settings.value
    /**
     * single throws if the name is missing or listed twice.
     */
    private fun book(name: String) = app.remote.index.value.books.single { it.name == name }

    @Test fun kindsPeriodicalsAndFronts() = runBlocking<Unit> {
        app.remote.refreshNews(s, emptyMap())
        // refreshNews runs in the background; newsRefreshing turning false marks its end.
        withTimeout(30_000) { app.remote.newsRefreshing.first { !it } }
        val kinds = app.remote.kinds.value
        val first = book("2024-03-01 The Weekly.epub")
        val second = book("2024-03-08 The Weekly.epub")
        // Issues are marked news and dated from their dc:date; the novel gets a kind that is not
        // news.
        assertEquals(true, kinds[first.ref]?.news)
        assertEquals(midnight("2024-03-01"), kinds[first.ref]?.date)
        assertEquals(false, kinds[book("Anne - Novel.epub").ref]?.news)
        assertEquals(midnight("2024-03-08"), app.remote.issueDate(second, kinds))
        // News comes newest first: 8 March before 1 March.
        assertEquals(listOf(second, first), app.remote.news(s, kinds))

        val periodicals = app.remote.periodicals(s, kinds)
        assertEquals(1, periodicals.size)
        // Both issues share the name "The Weekly" and form one periodical, newest issue first.
        assertEquals("The Weekly", periodicals.single().name)
        assertEquals(listOf(second, first), periodicals.single().issues)

        // Kinds are kept in the app's files.
        assertEquals(kinds, RemoteLibrary(app).kinds.value)

        // The front page of the 8 March issue lists article h1s in spine order and notes the cover
        // and each article's picture.
        val page = app.fronts.page(s, second)!!
        assertEquals(listOf("Sun at last", "Bridge closes"), page.titles)
        assertTrue(page.cover)
        assertEquals(listOf(true, true), page.pictures)
        assertNotNull(app.fronts.picture(page, "c"))
        // Afterwards it is at hand without the network.
        dav.close()
        assertEquals(page, app.fronts.peek(second))
        assertEquals(page, FrontStore(app).peek(second))
    }

    @Test fun highlightsGoToTheSidecarAndTheNotesAndPositionsCome() = runBlocking<Unit> {
        val novel = book("Anne - Novel.epub")
        // fetch downloads the novel onto the shelf; its entry keeps the drive link fromLibrary
        // checks.
        val entry = app.downloads.fetch(s, novel).getOrThrow()
        assertTrue(app.highlights.fromLibrary(entry))
        // The highlight's text is the first ten characters of each chapter's paragraph, which the
        // note must contain.
        val mark = Highlight("h1", 0, 0, 10, "It was a d", "", System.currentTimeMillis())
        app.highlights.change(entry, listOf(mark))
        // The sidecar sits beside the book as its name plus ".highlights.json"; the note goes
        // under Notes/Reader's Books/.
        val sidecar = dav.file("Books/Anne - Novel.epub.highlights.json")
        val name = app.highlights.bookName(entry)
        val note = dav.file("Notes/Reader's Books/" + Highlights.noteFileName(name))
        // Both files are written asynchronously after change, so the test polls every 50 ms.
        withTimeout(15_000) { while (!sidecar.exists() || !note.exists()) kotlinx.coroutines.delay(50) }
        val written = json.decodeFromString(HighlightFile.serializer(), sidecar.readText())
        assertEquals(listOf(mark), written.highlights)
        assertTrue(note.readText().contains("It was a d"))

        // A newer position in the sidecar reaches the reader when the book opens.
        val later = Position(2, 40, 50, System.currentTimeMillis() + 60_000)
        sidecar.writeText(Json.encodeToString(HighlightFile.serializer(), written.copy(position = later)))
        // Opening with no position of its own lets the sidecar's position come through arrived as
        // a (key, position) pair.
        app.highlights.open(app.library.get(entry.id)!!, null)
        val arrived = withTimeout(15_000) { app.highlights.arrived.first { it != null } }!!
        assertEquals(later, arrived.second)
        assertEquals(app.highlights.key(entry), arrived.first)
        // taken clears arrived back to null.
        app.highlights.taken()
        assertFalse(app.highlights.arrived.value != null)

        // Opened again while a change's exchange still runs, the book still sends where it was
        // left: the follow-up pass carries the reader's position to the sidecar.
        val leftAt = Position(3, 7, 60, later.modified + 60_000)
        // change and open come back to back, so open lands while change's exchange may still run.
        // The loop ends only once the sidecar holds leftAt.
        app.highlights.change(entry, listOf(mark))
        app.highlights.open(app.library.get(entry.id)!!, leftAt)
        withTimeout(15_000) {
            while (json.decodeFromString(HighlightFile.serializer(), sidecar.readText()).position != leftAt)
                kotlinx.coroutines.delay(50)
        }
    }
}
