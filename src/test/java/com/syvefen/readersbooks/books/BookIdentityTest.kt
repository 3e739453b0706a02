/*
 * Checks the three ways BookIdentity recognises a book: a SHA-256 fingerprint of the file bytes,
 * the EPUB package identifier reached through META-INF/container.xml, and same(), which matches
 * two entries on equal fingerprints or on equal package id and title. Each test builds its files
 * in a fresh TemporaryFolder.
 */
package com.syvefen.readersbooks.books

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class BookIdentityTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Writes only the container and the package document that epubId reads. The container's
     * attribute is single-quoted, so the lookup has to accept that quoting too.
     */
    private fun epub(opf: String): File = tmp.newFile().also { f ->
        ZipOutputStream(f.outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry("META-INF/container.xml"))
            zip.write("<container><rootfiles><rootfile full-path='OEBPS/content.opf'/></rootfiles></container>".toByteArray())
            zip.putNextEntry(ZipEntry("OEBPS/content.opf"))
            zip.write(opf.toByteArray())
        }
    }

    @Test
    fun fingerprintIsTheSha256OfTheBytes() {
        val f = tmp.newFile().apply { writeText("abc") }
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", BookIdentity.fingerprint(f))
        // A missing file gives an empty string rather than an exception.
        assertEquals("", BookIdentity.fingerprint(File(tmp.root, "missing")))
    }

    @Test
    fun epubIdFollowsContainerToTheUniqueIdentifier() {
        val f = epub(
            "<package unique-identifier='uid'><metadata>" +
                "<dc:identifier id=\"isbn\">978</dc:identifier><dc:identifier id=\"uid\"> urn:uuid:42 </dc:identifier>" +
                "</metadata></package>"
        )
        // unique-identifier picks the second dc:identifier, not the first, and the spaces around
        // its text are trimmed.
        assertEquals("urn:uuid:42", BookIdentity.epubId(f, BookFormat.EPUB))
        assertEquals("", BookIdentity.epubId(f, BookFormat.TXT))
        assertEquals("", BookIdentity.epubId(tmp.newFile().apply { writeText("not a zip") }, BookFormat.EPUB))
    }

    @Test
    fun sameByFingerprintOrByIdAndTitle() {
        // Each entry's id joins all three values, so ids always differ and a match can only come
        // from fingerprint, title and bookId.
        fun e(title: String, fp: String, id: String) =
            Entry(id = title + fp + id, fileName = "f", title = title, format = BookFormat.EPUB, added = 0, fingerprint = fp, bookId = id)
        assertTrue(BookIdentity.same(e("A", "h1", ""), e("B", "h1", "")))
        assertTrue(BookIdentity.same(e("A", "h1", "x"), e("A", "h2", "x")))
        assertFalse(BookIdentity.same(e("A", "h1", "x"), e("B", "h2", "x")))
        // Empty values mean unknown, never a match.
        assertFalse(BookIdentity.same(e("A", "", ""), e("A", "", "")))
    }
}
