/*
 * The one entry point from a book file to a Book: formatOf tells the format from the file's first
 * bytes (zip with an EPUB container or an .fb2 member, a PalmDB BOOKMOBI/TEXtREAd header, a
 * FictionBook root) and else from the name's extension; read parses it with the format's reader;
 * images gives the ImageStore for the keys read put in Block.Image.source and Magazine.Article.image.
 * Blocking, no shared state: call from any thread, off the main one.
 */
package com.syvefen.readersbooks.books

import java.io.File
import java.io.RandomAccessFile
import java.util.zip.ZipFile

object BookFiles {

    /** The format of a book file, from its content first and then from the name's extension; throws UnsupportedBookException. */
    fun formatOf(file: File, name: String): BookFormat {
        val head = runCatching { head(file, 4096) }.getOrNull()
            ?: throw UnsupportedBookException("Can't read $name")
        if (head.isEmpty()) throw UnsupportedBookException("Empty file $name")
        sniff(file, head)?.let { return it }
        val lower = name.lowercase()
        val ext = lower.substringAfterLast('.', "")
        val zip = isZip(head)
        return when {
            zip && lower.endsWith(".fb2.zip") -> BookFormat.FB2
            zip -> throw UnsupportedBookException("Not a book archive: $name")
            ext in EPUB_EXT -> BookFormat.EPUB
            ext in MOBI_EXT -> BookFormat.MOBI
            ext == "fb2" -> BookFormat.FB2
            ext in TXT_EXT -> BookFormat.TXT
            ext.isEmpty() && looksLikeText(head) -> BookFormat.TXT
            else -> throw UnsupportedBookException("Unknown book format: $name")
        }
    }

    /** The whole book; throws UnsupportedBookException for a file that can't be read. Book.magazine is non-null for a magazine/news issue. */
    fun read(file: File, format: BookFormat): Book = guard(file) {
        when (format) {
            BookFormat.EPUB -> Epub.read(file)
            BookFormat.FB2 -> Fb2.read(file)
            BookFormat.MOBI -> Mobi.read(file)
            BookFormat.TXT -> Txt.read(file)
        }
    }

    /** The pictures of one book, keyed by the Block.Image.source / Magazine.Article.image strings that read() gives. */
    fun images(file: File, format: BookFormat): ImageStore = when (format) {
        BookFormat.EPUB -> Epub.images(file)
        BookFormat.FB2 -> Fb2.images(file)
        BookFormat.MOBI -> Mobi.images(file)
        BookFormat.TXT -> ImageStore.EMPTY
    }

    private inline fun <T> guard(file: File, body: () -> T): T = try {
        if (!file.isFile) throw UnsupportedBookException("No such file: ${file.name}")
        body()
    } catch (e: UnsupportedBookException) {
        throw e
    } catch (e: OutOfMemoryError) {
        throw UnsupportedBookException("Book too large: ${file.name}")
    } catch (e: Exception) {
        throw UnsupportedBookException("Can't read ${file.name}: ${e.javaClass.simpleName} ${e.message.orEmpty()}".trim())
    }

    private val EPUB_EXT = setOf("epub", "kepub", "epub3")
    private val MOBI_EXT = setOf("mobi", "azw", "azw3", "prc", "pdb", "kf8")
    private val TXT_EXT = setOf("txt", "text")

    private fun head(file: File, n: Int): ByteArray = RandomAccessFile(file, "r").use { f ->
        val b = ByteArray(minOf(n.toLong(), f.length()).toInt())
        f.readFully(b)
        b
    }

    private fun isZip(h: ByteArray) = h.size >= 4 && h[0] == 'P'.code.toByte() && h[1] == 'K'.code.toByte() &&
        h[2] == 3.toByte() && h[3] == 4.toByte()

    private fun sniff(file: File, head: ByteArray): BookFormat? {
        if (isZip(head)) {
            return runCatching {
                ZipFile(file).use { z ->
                    val mimetype = z.getEntry("mimetype")?.let { e -> z.getInputStream(e).use { String(it.readBytes()).trim() } }
                    when {
                        mimetype == "application/epub+zip" || z.getEntry("META-INF/container.xml") != null -> BookFormat.EPUB
                        z.entries().asSequence().any { it.name.lowercase().endsWith(".fb2") } -> BookFormat.FB2
                        else -> null
                    }
                }
            }.getOrNull()
        }
        if (head.size >= 68) {
            val type = String(head, 60, 8, Charsets.ISO_8859_1)
            if (type == "BOOKMOBI" || type == "TEXtREAd") return BookFormat.MOBI
        }
        val start = String(head, Charsets.ISO_8859_1)
        if ("<FictionBook" in start) return BookFormat.FB2
        return null
    }

    private fun looksLikeText(h: ByteArray): Boolean = h.none { it == 0.toByte() }
}
