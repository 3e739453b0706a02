/*
 * Reads book files of each format through BookFiles and checks the Book it returns: title, chapter
 * split, paragraph text, style bits, paragraph looks and pictures read back through the image
 * store. EPUB, TXT and FB2 inputs are built in a temporary folder by the helpers at the top, while
 * the MOBI, HUFF-coded MOBI and AZW3 samples are copied from test resources. Several calls give
 * formatOf a misleading or missing extension, so the format is expected to follow the content. The
 * last test requires junk, truncated and empty inputs to end in UnsupportedBookException.
 */
package com.syvefen.readersbooks.books

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO

/** Book files of each format read into Book, and their pictures through ImageStore. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class BookFilesTest {
    /**
     * A fresh folder for each test, removed afterwards, so the same file name can be made in
     * several tests.
     */
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Writes the pairs as entries in list order, so the EPUB's mimetype entry comes first, and
     * returns the file once use has closed the stream.
     */
    private fun zip(name: String, entries: List<Pair<String, ByteArray>>): File {
        val f = tmp.newFile(name)
        ZipOutputStream(f.outputStream()).use { z ->
            for ((path, data) in entries) {
                z.putNextEntry(ZipEntry(path)); z.write(data); z.closeEntry()
            }
        }
        return f
    }

    /**
     * Alternating red and green pixels encoded as PNG; the tests read back only width and height,
     * so png(40, 30) must report 40 by 30.
     */
    private fun png(w: Int, h: Int): ByteArray {
        val img = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until w) for (y in 0 until h) img.setRGB(x, y, if ((x + y) % 2 == 0) 0xff0000 else 0x00ff00)
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }

    /**
     * The head title is a decoy: chapter titles are expected from the navigation document instead.
     */
    private fun xhtml(body: String, head: String = "") = """<?xml version="1.0" encoding="utf-8"?>
<!DOCTYPE html>
<html xmlns="http://www.w3.org/1999/xhtml" xmlns:epub="http://www.idpf.org/2007/ops">
<head><title>ignored head title</title>$head</head>
<body>$body</body></html>""".toByteArray()

    /**
     * The manifest names the picture pic%20one.png while the zip entry has a real space, so the
     * href must be decoded to find it. With magazine on, the contents group links under toc-title
     * spans and the third link targets #top instead of #part2.
     */
    private fun epub(name: String = "book.epub", magazine: Boolean = false): File = zip(name, listOf(
        "mimetype" to "application/epub+zip".toByteArray(),
        "META-INF/container.xml" to """<?xml version="1.0"?>
<container version="1.0" xmlns="urn:oasis:names:tc:opendocument:xmlns:container">
<rootfiles><rootfile full-path='OEBPS/content.opf' media-type='application/oebps-package+xml'/></rootfiles>
</container>""".toByteArray(),
        "OEBPS/content.opf" to """<?xml version="1.0" encoding="UTF-8"?>
<package xmlns="http://www.idpf.org/2007/opf" version="3.0" unique-identifier="uid">
<metadata xmlns:dc="http://purl.org/dc/elements/1.1/"><dc:identifier id="uid">x</dc:identifier>
<dc:title>Test &amp; Book</dc:title></metadata>
<manifest>
<item id='nav' href='nav.xhtml' media-type='application/xhtml+xml' properties='nav'/>
<item id="c1" href="text/ch1.xhtml" media-type="application/xhtml+xml"/>
<item id="c2" href="text/ch2.xhtml" media-type="application/xhtml+xml"/>
<item id="c3" href="text/ch3.xhtml" media-type="application/xhtml+xml"/>
<item id="css" href="styles/book.css" media-type="text/css"/>
<item id="pic" href="images/pic%20one.png" media-type="image/png"/>
</manifest>
<spine><itemref idref='c1'/><itemref idref="c2"/><itemref idref="c3"/></spine>
</package>""".toByteArray(),
        "OEBPS/nav.xhtml" to xhtml(if (magazine) """<nav epub:type="toc"><ol>
<li><span class="toc-title">World</span><ol><li><a href="text/ch1.xhtml">First Chapter</a></li>
<li><a href="text/ch2.xhtml">Second Chapter</a></li></ol></li>
<li><span class="toc-title">Sport</span><ol><li><a href="text/ch3.xhtml#top">Third Chapter</a></li></ol></li></ol></nav>"""
        else """<nav epub:type="toc"><h1>Contents</h1><ol>
<li><a href="text/ch1.xhtml">First Chapter</a></li><li><a href="text/ch2.xhtml">Second <b>Chapter</b></a></li>
<li><a href="text/ch3.xhtml#part2">Third Chapter</a></li></ol></nav>"""),
        "OEBPS/styles/book.css" to """/* a comment { color: red } */
@charset "utf-8";
.strong { font-weight: bold }
span.it { font-style: italic; }
p.centre { text-align: center; margin-top: 2em }
@media print { p { color: black } }
body > div.box p { text-indent: 0 }""".toByteArray(),
        "OEBPS/text/ch1.xhtml" to xhtml("""
<h1>Heading <em>One</em></h1>
<p class="byline">By Ann Author</p>
<p>Plain <span class="strong">bold words</span> and <span class="it">italic words</span>.</p>
<p class="centre">Centred   line</p>
<ul><li>first item</li><li>second item</li></ul>""", """<link rel="stylesheet" type="text/css" href="../styles/book.css"/>"""),
        "OEBPS/text/ch2.xhtml" to xhtml("""
<h1>Second</h1><p>Before picture</p>
<div><img src="../images/pic%20one.png" alt="x"/></div>
<p>After &amp; done&#8212;ok&nbsp;now</p>"""),
        "OEBPS/text/ch3.xhtml" to xhtml("""
<h1 id="top">Third</h1><p>Part one text.</p>
<h2 id="part2">Part two</h2><p>Part two text.</p>"""),
        "OEBPS/images/pic one.png" to png(40, 30),
    ))

    private fun texts(ch: Book.Chapter) = ch.paragraphs.map { it.text }

    /** Style bits of the run that covers [part] of [p]. */
    private fun bitsOf(p: Para, part: String): Int {
        // styles is read in threes as start, end and bits; the first run covering the whole first
        // occurrence of part wins, and no styles or no covering run gives 0. For example "bold
        // words" sits at 6 in "Plain bold words and italic words.", so a run needs start at most 6
        // and end at least 16.
        val at = p.text.indexOf(part)
        assertTrue("'$part' in '${p.text}'", at >= 0)
        val s = p.styles ?: return 0
        for (k in s.indices step 3) if (s[k] <= at && s[k + 1] >= at + part.length) return s[k + 2]
        return 0
    }

    @Test
    fun epubChaptersStylesAndImages() {
        val file = epub()
        assertEquals(BookFormat.EPUB, BookFiles.formatOf(file, "whatever.bin"))
        val book = BookFiles.read(file, BookFormat.EPUB)
        assertEquals("Test & Book", book.title)
        // The plain contents have no toc-title groups, so no magazine is expected.
        assertNull(book.magazine)
        // Titles come from the contents links, with inline markup such as the b around Chapter
        // flattened to text.
        assertEquals(listOf("First Chapter", "Second Chapter", "Third Chapter"), book.chapters.map { it.title })

        val one = book.chapters[0]
        // Inline elements merge into their paragraph and runs of spaces collapse, so "Centred
        // line" comes out with one space.
        assertEquals(listOf("Heading One", "By Ann Author", "Plain bold words and italic words.", "Centred line",
            "first item", "second item"), texts(one))
        val heading = one.paragraphs[0]
        assertEquals(ParaKind.HEADING, heading.kind)
        assertEquals(1, heading.look!!.level)
        // The heading's bold is a paragraph flag, while the italic from em is a run inside it.
        assertTrue(heading.look!!.flags and Para.BOLD != 0)
        assertTrue(bitsOf(heading, "One") and Para.ITALIC != 0)
        val plain = one.paragraphs[2]
        assertTrue(bitsOf(plain, "bold words") and Para.BOLD != 0)
        assertTrue(bitsOf(plain, "italic words") and Para.ITALIC != 0)
        assertEquals(0, bitsOf(plain, "Plain"))
        // From the p.centre rule: center alignment, and the 2em top margin reads as 2.
        val centred = one.paragraphs[3].look!!
        assertEquals(Look.CENTER, centred.align)
        assertEquals(2f, centred.above, 0.01f)
        // The two list items carry disc markers numbered 1 and 2 and a left indent of 1.5.
        val item = one.paragraphs[4].look!!
        assertEquals(Look.DISC, item.marker)
        assertEquals(1, item.number)
        assertEquals(2, one.paragraphs[5].look!!.number)
        assertEquals(1.5f, item.left, 0.01f)

        // Chapter 2: text, picture, text, then the third document up to the fragment the contents name.
        val two = book.chapters[1]
        assertEquals(4, two.blocks.size)
        // The picture is a block of its own, at index 1 of four.
        val image = two.blocks[1] as Block.Image
        assertEquals("OEBPS/images/pic one.png", image.source)
        // &#8212; becomes an em dash, and &nbsp; stays a no-break space instead of collapsing to a
        // plain space.
        assertEquals("After & done\u2014ok\u00A0now", two.paragraphs[2].text)
        // Offsets: each paragraph plus its separator, one per picture.
        assertEquals(two.paragraphs.sumOf { it.text.length + 1 } + 1, two.length)

        // The store reads the file again and looks pictures up by the source path a block holds; a
        // path absent from the book gives a null size.
        val store = BookFiles.images(file, BookFormat.EPUB)
        val size = store.size(image.source)!!
        assertEquals(40, size.width)
        assertEquals(30, size.height)
        assertEquals(40, store.bitmap(image.source)!!.width)
        assertNotNull(store.bitmap(image.source, 10))
        assertNull(store.size("OEBPS/images/none.png"))

        // Chapter 3 starts mid-document at the fragment the contents name.
        assertEquals(listOf("Part two", "Part two text."), texts(book.chapters[2]))
        assertEquals(listOf("Heading One", "By Ann Author"), texts(one).take(2))
        // The first part of the third document falls to chapter 2, since chapter 3 begins at
        // #part2.
        assertTrue("Part one text." in texts(book.chapters[1]))
        // where is keyed by lower-cased document paths and maps each to its chapter index.
        assertEquals(0, book.where["oebps/text/ch1.xhtml"])
        assertEquals(1, book.where["oebps/text/ch2.xhtml"])
        // chapterOf finds the chapter for a path in another letter case, with an empty fragment.
        assertEquals(1, book.chapterOf("OEBPS/Text/Ch2.xhtml", ""))
    }

    @Test
    fun epubMagazine() {
        // The toc-title spans turn the contents into a magazine in which each link is one article.
        val book = BookFiles.read(epub("news.epub", magazine = true), BookFormat.EPUB)
        val mag = book.magazine!!
        assertEquals(3, book.chapters.size)
        assertEquals(listOf("First Chapter", "Second Chapter", "Third Chapter"), mag.articles.map { it.title })
        // Each article's category is the span above its link.
        assertEquals(listOf("World", "World", "Sport"), mag.articles.map { it.category })
        assertEquals(listOf(0, 1, 2), mag.articles.map { it.chapter })
        // The first article's author is its chapter's by-line paragraph, kept whole.
        assertEquals("By Ann Author", mag.articles[0].author)
        assertEquals("OEBPS/images/pic one.png", mag.articles[1].image)
    }

    @Test
    fun txtParagraphsAndChapters() {
        val file = tmp.newFile("story.txt")
        // Blank lines split paragraphs, a single newline stays inside one, and the CRLF pairs
        // after Chapter 2 must split like plain newlines.
        file.writeText("My Story\n\nChapter 1\n\nIt was a dark\nand stormy night.\n\nChapter 2\r\n\r\nThe end.\n")
        assertEquals(BookFormat.TXT, BookFiles.formatOf(file, "story.txt"))
        val book = BookFiles.read(file, BookFormat.TXT)
        assertEquals("My Story", book.title)
        // The text before the first Chapter line forms an untitled chapter, and its first line
        // becomes the book title.
        assertEquals(listOf("", "Chapter 1", "Chapter 2"), book.chapters.map { it.title })
        val p = book.chapters[1].paragraphs[1]
        assertEquals("It was a dark\nand stormy night.", p.text)
        // The soft break sits at 13, the length of "It was a dark", where the kept newline is.
        assertEquals(listOf(13), p.look!!.soft!!.toList())
        assertEquals(listOf("Chapter 2", "The end."), texts(book.chapters[2]))

        // Not UTF-8: windows-1251 Cyrillic.
        val ru = tmp.newFile("ru.txt")
        // These bytes carry no charset mark, so windows-1251 has to be detected from the content.
        ru.writeBytes("Привет, мир.\n\nВторой абзац текста.".toByteArray(charset("windows-1251")))
        assertEquals("Привет, мир.", BookFiles.read(ru, BookFormat.TXT).chapters[0].paragraphs[0].text)
    }

    @Test
    fun fb2SectionsAndBinaries() {
        val pic = java.util.Base64.getMimeEncoder().encodeToString(png(20, 24))
        val xml = """<?xml version="1.0" encoding="windows-1251"?>
<FictionBook xmlns="http://www.gribuser.ru/xml/fictionbook/2.0" xmlns:l="http://www.w3.org/1999/xlink">
<description><title-info><book-title>Сказка &amp; Tale</book-title></title-info></description>
<body><title><p>The Book</p></title>
<section><title><p>Глава 1</p><p>Start</p></title><p>First <emphasis>italic</emphasis> and <strong>strong</strong>.</p>
<image l:href="#pic.png"/><empty-line/><p>Second para.</p>
<section><title><p>Inner</p></title><p>Inner text.</p></section></section>
<section><title><p>Chapter Two</p></title><p>Noted<a l:href="#n1" type="note">1</a>.</p><poem><stanza><v>Line one</v><v>Line two</v></stanza></poem></section>
</body>
<body name="notes"><title><p>Notes</p></title><section id="n1"><p>Note one.</p></section><section id="n2"><p>Note two.</p></section></body>
<binary id="pic.png" content-type="image/png">$pic</binary>
</FictionBook>"""
        val file = tmp.newFile("tale.fb2")
        file.writeBytes(xml.toByteArray(charset("windows-1251")))
        // Named .txt but expected as FB2 from its content.
        assertEquals(BookFormat.FB2, BookFiles.formatOf(file, "tale.txt"))
        val book = BookFiles.read(file, BookFormat.FB2)
        assertEquals("Сказка & Tale", book.title)
        // The body title becomes a chapter, a section title's two paragraphs join with ". " into
        // one chapter title, the nested section stays inside its parent, and the notes body
        // becomes the last chapter.
        assertEquals(listOf("The Book", "Глава 1. Start", "Chapter Two", "Notes"), book.chapters.map { it.title })
        val one = book.chapters[1]
        // The title paragraphs stay separate paragraphs, and empty-line adds none.
        assertEquals(listOf("Глава 1", "Start", "First italic and strong.", "Second para.", "Inner", "Inner text."),
            one.paragraphs.map { it.text })
        val first = one.paragraphs[2]
        assertTrue(bitsOf(first, "italic") and Para.ITALIC != 0)
        assertTrue(bitsOf(first, "strong") and Para.BOLD != 0)
        assertEquals(1, one.paragraphs[0].look!!.level)
        // The nested section's heading is level 2, one below its parent's.
        assertEquals(2, one.paragraphs[4].look!!.level)
        val image = one.blocks.filterIsInstance<Block.Image>().single()
        // The # of the l:href is dropped from the picture source.
        assertEquals("pic.png", image.source)
        assertEquals(20, BookFiles.images(file, BookFormat.FB2).size(image.source)!!.width)
        // The note link's text stays inline, and each verse is a paragraph of its own.
        assertEquals(listOf("Chapter Two", "Noted1.", "Line one", "Line two"), book.chapters[2].paragraphs.map { it.text })
        assertTrue(bitsOf(book.chapters[2].paragraphs[1], "1") and Para.SUPER != 0)
        assertEquals(listOf("Notes", "Note one.", "Note two."), book.chapters[3].paragraphs.map { it.text })

        // Zipped.
        val zipped = zip("tale.fb2.zip", listOf("tale.fb2" to file.readBytes()))
        // A zip holding one FB2 is reported as FB2 and read through to the same four chapters.
        assertEquals(BookFormat.FB2, BookFiles.formatOf(zipped, "tale.fb2.zip"))
        assertEquals(4, BookFiles.read(zipped, BookFormat.FB2).chapters.size)
    }

    /** sample.mobi: made once by calibre's ebook-convert (PalmDOC-compressed, EXTH, a JPEG record). */
    @Test
    fun mobiTextTitleAndImages() {
        val file = tmp.newFile("sample.mobi")
        javaClass.getResourceAsStream("/books/sample.mobi")!!.use { input -> file.outputStream().use { input.copyTo(it) } }
        // formatOf gets a name with no extension at all.
        assertEquals(BookFormat.MOBI, BookFiles.formatOf(file, "sample"))
        val book = BookFiles.read(file, BookFormat.MOBI)
        assertEquals("Mobi Sample", book.title)
        assertEquals(listOf("The First Chapter", "The Second Chapter"), book.chapters.map { it.title })
        val one = book.chapters[0]
        val p = one.paragraphs.first { it.text.startsWith("It was") }
        // The dash, the accented letter and the curly quotes must survive decoding.
        assertEquals("It was the best of times, it was the worst of times \u2013 café \u201Cquotes\u201D.", p.text)
        assertTrue(bitsOf(p, "best") and Para.BOLD != 0)
        assertTrue(bitsOf(p, "worst") and Para.ITALIC != 0)
        assertTrue(one.paragraphs.any { it.text.contains("Filler sentence number 59 keeps") })
        val image = one.blocks.filterIsInstance<Block.Image>().single()
        val size = BookFiles.images(file, BookFormat.MOBI).size(image.source)!!
        assertEquals(48, size.width)
        assertEquals(32, size.height)
        assertEquals(listOf("The Second Chapter", "Second chapter text."), book.chapters[1].paragraphs.map { it.text })

        // huff.mobi: the same text HUFF/CDIC-coded (made by a script: one 8-bit code per byte).
        val huff = tmp.newFile("huff.mobi")
        javaClass.getResourceAsStream("/books/huff.mobi")!!.use { input -> huff.outputStream().use { input.copyTo(it) } }
        // The same book under another compression must give the same titles and first-chapter
        // text.
        val again = BookFiles.read(huff, BookFormat.MOBI)
        assertEquals(book.chapters.map { it.title }, again.chapters.map { it.title })
        assertEquals(book.chapters[0].paragraphs.map { it.text }, again.chapters[0].paragraphs.map { it.text })
        val picture = again.chapters[0].blocks.filterIsInstance<Block.Image>().single().source
        assertEquals(48, BookFiles.images(huff, BookFormat.MOBI).size(picture)!!.width)

        // sample.azw3: the same book as KF8 only (calibre), read from its raw markup.
        val azw3 = tmp.newFile("sample.azw3")
        javaClass.getResourceAsStream("/books/sample.azw3")!!.use { input -> azw3.outputStream().use { input.copyTo(it) } }
        // An .azw3 file is still reported as MOBI.
        assertEquals(BookFormat.MOBI, BookFiles.formatOf(azw3, "sample.azw3"))
        val kf8 = BookFiles.read(azw3, BookFormat.MOBI)
        assertEquals(listOf("The First Chapter", "The Second Chapter"), kf8.chapters.map { it.title })
        assertEquals(listOf("The Second Chapter", "Second chapter text."), kf8.chapters[1].paragraphs.map { it.text })
        val embedded = kf8.chapters[0].blocks.filterIsInstance<Block.Image>().single().source
        assertEquals(32, BookFiles.images(azw3, BookFormat.MOBI).size(embedded)!!.height)
    }

    @Test
    fun brokenFilesThrow() {
        val junk = tmp.newFile("junk.epub")
        junk.writeBytes(ByteArray(300) { (it * 7).toByte() })
        // The format is detected first, so a throw from either formatOf or read passes.
        assertThrows { BookFiles.read(junk, BookFiles.formatOf(junk, "junk.epub")) }
        val notBook = zip("notes.zip", listOf("hello.txt" to "hi".toByteArray()))
        // A valid zip holding no book is refused already at formatOf.
        assertThrows { BookFiles.formatOf(notBook, "notes.zip") }
        val cut = tmp.newFile("cut.epub")
        // The first 200 bytes of a whole EPUB make a cut archive.
        cut.writeBytes(epub("whole.epub").readBytes().copyOf(200))
        assertThrows { BookFiles.read(cut, BookFormat.EPUB) }
        assertThrows { BookFiles.read(tmp.newFile("empty.txt"), BookFormat.TXT) }
        assertThrows { BookFiles.formatOf(tmp.newFile("empty.mobi"), "empty.mobi") }
        val mobi = javaClass.getResourceAsStream("/books/sample.mobi")!!.use { it.readBytes() }
        val cutMobi = tmp.newFile("cut.mobi")
        cutMobi.writeBytes(mobi.copyOf(2000))
        // A MOBI cut to 2000 bytes must throw as well.
        assertThrows { BookFiles.read(cutMobi, BookFiles.formatOf(cutMobi, "cut.mobi")) }
        val badFb2 = tmp.newFile("bad.fb2")
        badFb2.writeText("<FictionBook><body>")
        assertThrows { BookFiles.read(badFb2, BookFormat.FB2) }
    }

    private fun assertThrows(body: () -> Unit) {
        // Only UnsupportedBookException counts as a pass; the AssertionError from fail and any
        // other exception escape the catch and fail the test.
        try {
            body()
            fail("expected UnsupportedBookException")
        } catch (_: UnsupportedBookException) {
        }
    }
}
