/*
 * Runs Library under Robolectric with the app context, so stored books land in filesDir/books and
 * a new Library on the same context reads back what an earlier one wrote. Content Uris are served
 * through the shadow ContentResolver, and downloads are plain files in cacheDir. The tests cover
 * import with duplicate detection by fingerprint or by EPUB package id plus title, and removal
 * with its onRemoved callback. They also cover saved positions, downloads tied to a source
 * reference with onMoved when a source changes, matching against a remote index, and the stale
 * rule.
 */
package com.syvefen.readersbooks.books

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.syvefen.readersbooks.data.Settings
import com.syvefen.readersbooks.remote.Index
import com.syvefen.readersbooks.remote.RemoteBook
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The plain Application is used, so no application class named in the manifest runs its startup
 * code.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LibraryTest {

    private val context: Context = ApplicationProvider.getApplicationContext()

    private val text = "A Tiny Tale\n\nOnce upon a time there was a very small book.\nThe end.\n"

    /** A content Uri that serves [body] as often as it is opened. */
    private fun offer(name: String, body: String): Uri {
        val uri = Uri.parse("content://test.books/files/$name")
        // A fresh stream is made on each open, so Library may read the Uri as often as it needs.
        shadowOf(context.contentResolver).registerInputStreamSupplier(uri) { body.byteInputStream() }
        return uri
    }

    private fun download(name: String, body: String): File =
        File(context.cacheDir, name).apply { writeText(body) }

    @Test
    fun importsFromAContentUriOnce() {
        val library = Library(context)
        // import returns a Result; getOrThrow makes any failure fail the test right here.
        val first = library.import(offer("tiny.txt", text)).getOrThrow()
        assertEquals(listOf(first), library.books.value)
        assertEquals(BookFormat.TXT, first.format)
        assertFalse(first.magazine)
        assertTrue(first.fingerprint.isNotEmpty())
        assertTrue(library.file(first).isFile)
        assertEquals(text, library.file(first).readText())

        // The same book again, even under another name, adds nothing.
        val again = library.import(offer("copy of tiny.txt", text)).getOrThrow()
        assertEquals(first.id, again.id)
        assertEquals(1, library.books.value.size)
        assertEquals(1, File(context.filesDir, "books").listFiles()!!.size)

        // Another book is added, and read through the format readers.
        val other = library.import(offer("other.txt", "Another one\n\nWith other words.\n")).getOrThrow()
        assertNotEquals(first.id, other.id)
        assertEquals(2, library.books.value.size)
        assertTrue(library.book(other).chapters.isNotEmpty())

        // Something that is no book fails and leaves nothing behind.
        assertTrue(library.import(offer("noise.bin", "\u0000\u0001\u0002")).isFailure)
        assertEquals(2, library.books.value.size)
        assertEquals(2, File(context.filesDir, "books").listFiles()!!.size)
    }

    /** A minimal EPUB with package id [uid]; [extra] makes the bytes differ. */
    private fun epub(uid: String, extra: String): ByteArray {
        val out = java.io.ByteArrayOutputStream()
        java.util.zip.ZipOutputStream(out).use { zip ->
            fun put(name: String, body: String) {
                zip.putNextEntry(java.util.zip.ZipEntry(name)); zip.write(body.toByteArray()); zip.closeEntry()
            }
            put("mimetype", "application/epub+zip")
            put("META-INF/container.xml", """<?xml version="1.0"?><container version="1.0" xmlns="urn:oasis:names:tc:opendocument:xmlns:container"><rootfiles><rootfile full-path="OEBPS/content.opf" media-type="application/oebps-package+xml"/></rootfiles></container>""")
            put("OEBPS/content.opf", """<?xml version="1.0"?><package xmlns="http://www.idpf.org/2007/opf" version="3.0" unique-identifier="uid"><metadata xmlns:dc="http://purl.org/dc/elements/1.1/"><dc:identifier id="uid">$uid</dc:identifier><dc:title>Small Epub</dc:title></metadata><manifest><item id="c1" href="c1.xhtml" media-type="application/xhtml+xml"/></manifest><spine><itemref idref="c1"/></spine></package>""")
            put("OEBPS/c1.xhtml", """<?xml version="1.0"?><html xmlns="http://www.w3.org/1999/xhtml"><head><title>One</title></head><body><h1>One</h1><p>Hello there. $extra</p></body></html>""")
        }
        return out.toByteArray()
    }

    @Test
    fun anEpubIsTheSameBookByItsPackageIdAndTitle() {
        val library = Library(context)
        // Like offer, but it serves raw bytes, since the zip is binary.
        fun offerBytes(name: String, bytes: ByteArray): Uri {
            val uri = Uri.parse("content://test.books/files/$name")
            shadowOf(context.contentResolver).registerInputStreamSupplier(uri) { bytes.inputStream() }
            return uri
        }
        val first = library.import(offerBytes("small.epub", epub("urn:uuid:1", "First print."))).getOrThrow()
        assertEquals(BookFormat.EPUB, first.format)
        assertEquals("Small Epub", first.title)
        assertEquals("urn:uuid:1", first.bookId)
        assertEquals("Small Epub", library.book(first).title)
        // Same uid and title but different bytes, so the existing entry's id is returned.
        val fix = library.import(offerBytes("small2.epub", epub("urn:uuid:1", "Second print."))).getOrThrow()
        assertEquals(first.id, fix.id)
        // Same title but another uid gives a new entry.
        val other = library.import(offerBytes("small3.epub", epub("urn:uuid:2", "Another."))).getOrThrow()
        assertNotEquals(first.id, other.id)
        assertEquals(2, library.books.value.size)
    }

    @Test
    fun removeCallsOnRemovedAndDeletesTheFile() {
        val library = Library(context)
        val entry = library.import(offer("tiny.txt", text)).getOrThrow()
        val file = library.file(entry)
        val removed = mutableListOf<Entry>()
        library.onRemoved = { removed += it }
        library.remove(entry.id)
        assertEquals(listOf(entry), removed)
        assertFalse(file.exists())
        assertTrue(library.books.value.isEmpty())
        // A new Library no longer knows the id, so the removal was written to storage.
        assertNull(Library(context).get(entry.id))
        // Removing an id that is already gone does not call onRemoved again.
        library.remove(entry.id)
        assertEquals(1, removed.size)
    }

    @Test
    fun savedPositionIsReadBackByANewLibrary() {
        val library = Library(context)
        val entry = library.import(offer("tiny.txt", text)).getOrThrow()
        // With article 3, the chapter and char are also stored as Place(0, 12) under key 3 of
        // places. percent becomes progress and modified becomes opened.
        library.savePosition(id = entry.id, chapter = 0, char = 12, percent = 40, modified = 5_000L, article = 3)
        library.setKept(entry.id, true)

        val read = Library(context).get(entry.id)!!
        assertEquals(0, read.chapter)
        assertEquals(12, read.charOffset)
        assertEquals(40, read.progress)
        assertEquals(5_000L, read.opened)
        assertEquals(Place(0, 12), read.places[3])
        assertTrue(read.kept)

        // Without article, places keeps its earlier entry for 3 while the main position and time
        // change.
        library.savePosition(id = read.id, chapter = 0, char = 30, percent = 80, modified = 9_000L)
        val again = Library(context).get(entry.id)!!
        assertEquals(30, again.charOffset)
        assertEquals(80, again.progress)
        assertEquals(9_000L, again.opened)
        assertEquals(Place(0, 12), again.places[3])
    }

    @Test
    fun downloadsReplaceTheEntryOfTheirSourceAndLinkingMovesHighlights() {
        val library = Library(context)
        val moves = mutableListOf<Pair<Entry, Entry>>()
        library.onMoved = { from, to -> moves += from to to }
        val ref = "https://drive.example/books/tiny.txt"

        val input = download("dl1", text)
        // The arguments are the file, its name, the source reference, the source's modified time
        // and keep.
        val first = library.importFile(input, "tiny.txt", ref, 1_000L, keep = false).getOrThrow()
        assertFalse(input.exists())
        assertEquals(ref, first.source)
        assertEquals("tiny.txt", first.sourceName)
        assertEquals(1_000L, first.sourceModified)
        assertTrue(first.fromLibrary)
        assertEquals(first, library.bySource(ref))
        // A position saved now shows whether replacing the entry keeps it.
        library.savePosition(first.id, 0, 7, 20)

        // A newer copy of the same file replaces the entry, keeping its id and position.
        val newer = text + "An epilogue.\n"
        // Same source reference with newer bytes gives one entry with the same id, new file
        // content and time, and kept set. Position 7 is still there, and onMoved does not fire
        // since the source did not change.
        val second = library.importFile(download("dl2", newer), "tiny.txt", ref, 2_000L, keep = true).getOrThrow()
        assertEquals(first.id, second.id)
        assertEquals(1, library.books.value.size)
        assertEquals(2_000L, second.sourceModified)
        assertTrue(second.kept)
        assertEquals(7, second.charOffset)
        assertEquals(newer, library.file(second).readText())
        assertTrue(moves.isEmpty())

        // A book of the phone's own, sent to the library, follows its new source.
        val own = library.import(offer("own.txt", "My own\n\nnotes.\n")).getOrThrow()
        // link gives a book imported from the phone a source; onMoved receives the entry before
        // and after.
        library.link(own.id, "https://drive.example/books/own.txt", "own.txt")
        val linked = library.get(own.id)!!
        assertEquals("https://drive.example/books/own.txt", linked.source)
        assertEquals(listOf(own to linked), moves)
    }

    @Test
    fun matchRemoteFollowsAFileMovedOnTheDrive() {
        val library = Library(context)
        val moves = mutableListOf<Pair<Entry, Entry>>()
        library.onMoved = { from, to -> moves += from to to }
        val base = "https://drive.example/dav"
        val settings = Settings(url = "$base/", username = "u", password = "p")
        val moved = library.importFile(download("a", text), "tiny.txt", "$base/old/tiny.txt", 1_000L, false).getOrThrow()
        val staying = library.importFile(download("b", "Stays\n\nput.\n"), "stays.txt", "$base/stays.txt", 1_000L, false).getOrThrow()
        // Index.source joins the settings url and username with "|", so this index belongs to this
        // account. tiny.txt now lies under new/ with the same size and time, and stays.txt is
        // where it was.
        val index = Index(
            source = "$base/|u",
            books = listOf(
                RemoteBook("tiny.txt", "new", "$base/new/tiny.txt", moved.size, 1_000L),
                RemoteBook("stays.txt", "", "$base/stays.txt", staying.size, 1_000L),
            ),
        )
        // An index of another account, or one cut short, changes nothing.
        library.matchRemote(index.copy(source = "https://other.example/|u"), settings, library.books.value)
        library.matchRemote(index.copy(complete = false), settings, library.books.value)
        assertTrue(moves.isEmpty())

        library.matchRemote(index, settings, library.books.value)
        assertEquals("$base/new/tiny.txt", library.get(moved.id)!!.source)
        assertEquals("$base/stays.txt", library.get(staying.id)!!.source)
        // Only the moved book fires onMoved, and a new Library reads its new source back.
        assertEquals(listOf(moved.id to "$base/new/tiny.txt"), moves.map { it.first.id to it.second.source })
        assertEquals("$base/new/tiny.txt", Library(context).get(moved.id)!!.source)
    }

    @Test
    fun staleTakesOnlyUnkeptLibraryCopiesOlderThanTheSetting() {
        // One day in milliseconds is 86,400,000, and now is day 1000.
        val day = 24L * 60 * 60 * 1000
        val now = 1_000 * day
        fun entry(id: String, opened: Long, kept: Boolean = false, source: String? = "https://d/$id") =
            Entry(id, "$id.txt", id, BookFormat.TXT, added = now - 400 * day, opened = opened, kept = kept, source = source)
        val books = listOf(
            entry("old", now - 40 * day),
            entry("recent", now - 10 * day),
            entry("kept", now - 40 * day, kept = true),
            entry("local", now - 40 * day, source = null),
            entry("neverOpened", 0),
        )
        // With 30 days, old (opened 40 days ago) is stale and recent is too new. kept and the
        // sourceless local are not taken, and neverOpened, with opened 0, counts as stale.
        assertEquals(listOf("old", "neverOpened"), Library.stale(books, 30, now).map { it.id })
        // 90 days spares old; neverOpened, opened at 0, is still older than that.
        assertEquals(listOf("neverOpened"), Library.stale(books, 90, now).map { it.id })
        // A setting of 0 takes nothing.
        assertTrue(Library.stale(books, 0, now).isEmpty())
    }
}
