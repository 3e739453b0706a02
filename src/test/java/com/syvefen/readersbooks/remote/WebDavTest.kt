/*
 * Tests the WebDav client directly against one DavServer shared by the whole class. The seeded
 * tree holds a name with plus, apostrophe, parentheses and spaces, an accented name in a nested
 * folder, a pdf and a hidden folder, which exercises escaping, ref building and filtering. Up
 * starts empty to take uploads. remote builds a fresh WebDav on each use, and the upload test
 * deletes what it wrote so the other tests see the seeded tree.
 */
package com.syvefen.readersbooks.remote

import java.io.File
import java.io.IOException
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * WebDav and check against rclone: listing, names that need escaping, ranges, up- and download.
 * Under Robolectric like the other drive tests: OkHttp, loaded on the plain JVM beside android-all,
 * would look at android.os.Build and break it for the Robolectric tests that run afterwards.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class WebDavTest {
    companion object {
        lateinit var dav: DavServer

        @BeforeClass @JvmStatic fun start() {
            dav = DavServer()
            // Byte i holds i as a wrapped byte, so a read range can be checked by value.
            dav.put("Top - Book.epub", ByteArray(1234) { it.toByte() })
            dav.put("C++/a+b's (1).epub", "plus".toByteArray())
            dav.put("C++/deep/Émile.fb2", "fb2".toByteArray())
            dav.put("C++/notes.pdf", "not a book".toByteArray())
            // The hidden folder must not be listed; the root shows only C++ and Up.
            dav.put(".hidden/secret.epub", "no".toByteArray())
            dav.file("Up").mkdirs()
        }

        @AfterClass @JvmStatic fun stop() = dav.close()
    }

    private val remote get() = WebDav(dav.url, dav.user, dav.password)

    @Test fun listsFoldersAndBooksWithDecodedNames() = runBlocking<Unit> {
        val root = remote.list(remote.folderRef(""))
        // folderPath turns listed folder refs back into paths.
        assertEquals(listOf("C++", "Up"), root.folders.map(remote::folderPath).sorted())
        val top = root.books.single()
        assertEquals("Top - Book.epub", top.name)
        assertEquals("", top.folder)
        assertEquals(1234L, top.size)
        assertTrue(top.modified > 0)
        // "Top - Book.epub" splits into author Top, title Book and extension epub.
        assertEquals("Top", top.author)
        assertEquals("Book", top.title)
        assertEquals("epub", top.extension)

        val sub = remote.list(remote.folderRef("C++"))
        // notes.pdf is not taken as a book, and the escaped name comes back decoded.
        assertEquals(listOf("a+b's (1).epub"), sub.books.map { it.name })
        assertEquals("C++", sub.books.single().folder)
        assertEquals(listOf("C++/deep"), sub.folders.map(remote::folderPath))
        // The listed ref is the one fileRef builds, so a sent book and a scanned one are the same.
        assertEquals(remote.fileRef("C++", "a+b's (1).epub"), sub.books.single().ref)
        assertTrue(remote.folderRef("C++") in root.folders)
    }

    @Test fun listAllGivesTheWholeTree() = runBlocking<Unit> {
        val all = remote.listAll()!!
        // listAll covers every level but leaves out the pdf and the hidden folder.
        assertEquals(setOf("Top - Book.epub", "a+b's (1).epub", "Émile.fb2"), all.map { it.name }.toSet())
        assertEquals("C++/deep", all.single { it.name == "Émile.fb2" }.folder)
    }

    @Test fun readsRangesAndDownloads() = runBlocking<Unit> {
        val book = remote.list(remote.folderRef("")).books.single()
        // Offset 10, length 5 gives bytes 10 to 14, and the total reports the full 1234.
        val (head, total) = remote.readRange(book.ref, 10, 5, book.size)!!
        assertEquals(1234L, total)
        assertArrayEquals(ByteArray(5) { (10 + it).toByte() }, head)
        // A null start reads from the end: the last 4 bytes are 1230 to 1233, each wrapped to a
        // byte.
        val (tail, _) = remote.readRange(book.ref, null, 4, 0)!!
        assertArrayEquals(ByteArray(4) { (1230 + it).toByte() }, tail)
        val dest = File.createTempFile("book", ".epub")
        remote.download(book, dest)
        assertArrayEquals(dav.file("Top - Book.epub").readBytes(), dest.readBytes())
        dest.delete()
    }

    @Test fun uploadsAndTellsWhatExists() = runBlocking<Unit> {
        val file = Files.createTempFile("up", ".epub").toFile().apply { writeText("sent") }
        val ref = remote.fileRef("Up", "Sent one.epub")
        // exists is false before the upload and true after.
        assertFalse(remote.exists(ref))
        remote.upload(ref, file)
        assertTrue(remote.exists(ref))
        assertEquals("sent", dav.file("Up/Sent one.epub").readText())
        file.delete()
        dav.file("Up/Sent one.epub").delete()
        Unit
    }

    @Test fun statusCodesBecomeErrors() = runBlocking<Unit> {
        try {
            // A wrong password throws Unauthorized rather than a plain IOException.
            WebDav(dav.url, dav.user, "wrong").list(remote.folderRef(""))
            fail("a wrong password must not list")
        } catch (e: Unauthorized) {
        }
        try {
            remote.list(remote.folderRef("missing"))
            fail("a missing folder must not list")
        } catch (e: IOException) {
            // A missing folder gives an IOException whose message is the status.
            assertEquals("HTTP 404", e.message)
        }
        // check lets a 2xx status pass; 403 fails as an IOException that is not Unauthorized.
        check(204)
        try { check(403); fail() } catch (e: IOException) { assertFalse(e is Unauthorized); assertEquals("HTTP 403", e.message) }
        // listAll returns null on failure instead of throwing.
        assertNull(WebDav(dav.url, dav.user, "wrong").listAll())
    }
}
