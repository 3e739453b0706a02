/*
 * Builds small EPUB 3 archives in memory for the drive tests. issue and novel each fill an ordered
 * map of OEBPS entries with XHTML from page and PNGs from png. They list matching manifest items
 * and spine itemrefs, then hand opf's package document and the map to zip. zip writes the mimetype
 * entry first, then the container and package document, then the map in insertion order. An issue
 * differs from a novel by a toc-title span in its nav, a category paragraph, h1 and picture per
 * article, a cover-image item and a dc:date.
 */
package com.syvefen.readersbooks.remote

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO

/** Small EPUB 3 files built in memory for the tests: a news issue and a plain novel. */
object Epubs {
    /** A PNG of [w]×[h] pixels. */
    fun png(w: Int = 40, h: Int = 30): ByteArray =
        ByteArrayOutputStream().also { ImageIO.write(BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()

    /** A news issue: its nav carries a toc-title, each article an h1 and a picture, plus a cover. */
    fun issue(title: String, date: String, articles: List<String>): ByteArray {
        // LinkedHashMap keeps insertion order, so the zip holds the article pages with their
        // pictures, then the cover, then the nav.
        val files = LinkedHashMap<String, ByteArray>()
        // Each article's text shrinks by twenty repeats: article 0 gets 200, article 3 gets 140.
        // Article 10 gets an empty paragraph, and an eleventh index would give repeat a negative
        // count, which throws, so at most eleven articles fit.
        articles.forEachIndexed { i, a ->
            files["OEBPS/a$i.xhtml"] = page(a, "<p class=\"category\">News</p><h1>$a</h1><img src=\"p$i.png\"/>" +
                "<p>${"Words of the article. ".repeat(200 - i * 20)}</p>")
            files["OEBPS/p$i.png"] = png()
        }
        // The cover is 60×90, taller than wide, unlike the 40×30 article pictures.
        files["OEBPS/cover.png"] = png(60, 90)
        // The toc-title span is what sets an issue's nav apart from a novel's.
        files["OEBPS/nav.xhtml"] = page("Contents", "<nav epub:type=\"toc\"><span class=\"toc-title\">In this issue</span><ol>" +
            articles.indices.joinToString("") { "<li><a href=\"a$it.xhtml\">${articles[it]}</a></li>" } + "</ol></nav>")
        // Every article needs two manifest items, its page and its picture; only the cover carries
        // properties="cover-image".
        val items = articles.indices.joinToString("") {
            "<item id=\"a$it\" href=\"a$it.xhtml\" media-type=\"application/xhtml+xml\"/>" +
                "<item id=\"p$it\" href=\"p$it.png\" media-type=\"image/png\"/>"
        } + "<item id=\"cover\" href=\"cover.png\" media-type=\"image/png\" properties=\"cover-image\"/>"
        // Only article pages enter the spine; pictures and the cover stay manifest-only.
        return zip(opf(title, date, items, articles.indices.joinToString("") { "<itemref idref=\"a$it\"/>" }), files)
    }

    /** A novel: chapters without categories, a nav without a toc-title. */
    fun novel(title: String, chapters: Int = 4): ByteArray {
        val files = LinkedHashMap<String, ByteArray>()
        // Files count from 0 and titles from 1: chapters = 4 gives c0.xhtml to c3.xhtml titled
        // Chapter 1 to Chapter 4.
        for (i in 0 until chapters) files["OEBPS/c$i.xhtml"] = page("Chapter ${i + 1}",
            "<h2>Chapter ${i + 1}</h2><p>${"It was a dark and stormy night. ".repeat(30)}</p>")
        files["OEBPS/nav.xhtml"] = page("Contents", "<nav epub:type=\"toc\"><ol>" +
            (0 until chapters).joinToString("") { "<li><a href=\"c$it.xhtml\">Chapter ${it + 1}</a></li>" } + "</ol></nav>")
        val items = (0 until chapters).joinToString("") { "<item id=\"c$it\" href=\"c$it.xhtml\" media-type=\"application/xhtml+xml\"/>" }
        // The empty date makes opf leave dc:date out entirely.
        return zip(opf(title, "", items, (0 until chapters).joinToString("") { "<itemref idref=\"c$it\"/>" }), files)
    }

    /**
     * The epub:type namespace declared here is what the nav's epub:type="toc" attribute needs;
     * title and body go in unescaped.
     */
    private fun page(title: String, body: String) = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><html xmlns=\"http://www.w3.org/1999/xhtml\" " +
        "xmlns:epub=\"http://www.idpf.org/2007/ops\"><head><title>$title</title></head><body>$body</body></html>").toByteArray()

    /**
     * The identifier comes from title.hashCode(), so two books with the same title share it; the
     * nav item is always first in the manifest, before the caller's items.
     */
    private fun opf(title: String, date: String, items: String, spine: String) = ("<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
        "<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"3.0\" unique-identifier=\"id\">" +
        "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:identifier id=\"id\">urn:test:${title.hashCode()}</dc:identifier>" +
        "<dc:title>$title</dc:title><dc:language>en</dc:language>" + (if (date.isEmpty()) "" else "<dc:date>$date</dc:date>") +
        "</metadata><manifest><item id=\"nav\" href=\"nav.xhtml\" media-type=\"application/xhtml+xml\" properties=\"nav\"/>$items</manifest>" +
        "<spine>$spine</spine></package>").toByteArray()

    private fun zip(opf: ByteArray, files: Map<String, ByteArray>): ByteArray {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { z ->
            val mime = "application/epub+zip".toByteArray()
            // A STORED entry must have size and crc set before writing, or ZipOutputStream rejects
            // it; mimetype goes first and uncompressed.
            z.putNextEntry(ZipEntry("mimetype").apply {
                method = ZipEntry.STORED; size = mime.size.toLong(); crc = CRC32().also { it.update(mime) }.value
            })
            z.write(mime)
            // Map plus keeps the left map's order, so container.xml and content.opf come right
            // after mimetype, ahead of the caller's files.
            val all = linkedMapOf(
                "META-INF/container.xml" to ("<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">" +
                    "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>").toByteArray(),
                "OEBPS/content.opf" to opf,
            ) + files
            // These entries take ZipOutputStream's default DEFLATED method.
            for ((name, bytes) in all) { z.putNextEntry(ZipEntry(name)); z.write(bytes) }
        }
        // Read only after use has closed the stream, since closing writes the central directory.
        return out.toByteArray()
    }
}
