/*
 * FictionBook 2, plain or zipped (the first .fb2 member): the description gives the title, the
 * bodies go through Flow with FB2 styles, each top-level section of the main body being a chapter
 * (a notes body stays one chapter), and <binary> elements hold the pictures, keyed by their id.
 */
package com.syvefen.readersbooks.books

import java.io.File
import java.util.Base64
import java.util.zip.ZipFile

internal object Fb2 {
    private const val LIMIT = 96L shl 20
    private val BOOK_TITLE = Regex("<(?:\\w+:)?book-title\\b[^>]*>(.*?)</(?:\\w+:)?book-title\\s*>",
        setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE))
    private val NOTE = Regex("<((?:\\w+:)?a)\\b([^>]*\\btype\\s*=\\s*[\"']note[\"'][^>]*)>")
    private val BINARY_TAG = Regex("<(?:\\w+:)?binary\\b[^>]*>", RegexOption.IGNORE_CASE)

    fun read(file: File): Book {
        val xml = text(file)
        if (!xml.contains("<FictionBook", ignoreCase = true) && !xml.contains(":FictionBook", ignoreCase = true))
            throw UnsupportedBookException("Not a FictionBook file")
        val title = BOOK_TITLE.find(xml)?.let { Markup.plain(it.groupValues[1]) }?.takeIf { it.isNotEmpty() }
        val ids = BINARY_TAG.findAll(xml).mapNotNull { Markup.attributes(it.value)["id"] }.toSet()
        val flow = Flow(fb2 = true)
        flow.read(Flow.Doc(
            // Note references are raised like superscripts.
            html = NOTE.replace(xml) { "<" + it.groupValues[1] + " style=\"vertical-align: super\"" + it.groupValues[2] + ">" },
            sheet = null,
            image = { a -> a["href"]?.removePrefix("#")?.takeIf { it in ids } },
            newChapter = true,
        ))
        val chapters = Flow.finish(flow.chapters, HashMap())
        if (chapters.isEmpty()) throw UnsupportedBookException("FictionBook without text")
        return Book(title ?: file.nameWithoutExtension, chapters)
    }

    fun images(file: File): ImageStore {
        val binaries by lazy {
            val m = HashMap<String, String>()
            runCatching {
                // Each binary's content runs from its start tag to the next closing tag.
                val xml = text(file)
                for (tag in BINARY_TAG.findAll(xml)) {
                    val id = Markup.attributes(tag.value)["id"] ?: continue
                    val start = tag.range.last + 1
                    val end = xml.indexOf("</", start).let { if (it < 0) xml.length else it }
                    m[id] = xml.substring(start, end)
                }
            }
            m
        }
        return ImageStore { key -> binaries[key]?.let { Base64.getMimeDecoder().decode(it.trim()) } }
    }

    /** The FictionBook text of a plain or zipped file, in its declared charset. */
    private fun text(file: File): String {
        val head = file.inputStream().use { val b = ByteArray(4); it.read(b); b }
        val bytes = if (head[0] == 'P'.code.toByte() && head[1] == 'K'.code.toByte()) {
            ZipFile(file).use { z ->
                val e = z.entries().asSequence().firstOrNull { it.name.lowercase().endsWith(".fb2") }
                    ?: z.entries().asSequence().firstOrNull { !it.isDirectory }
                    ?: throw UnsupportedBookException("Empty FictionBook archive")
                if (e.size > LIMIT) throw UnsupportedBookException("FictionBook too large")
                z.getInputStream(e).use { it.readBytes() }
            }
        } else {
            if (file.length() > LIMIT) throw UnsupportedBookException("FictionBook too large")
            file.readBytes()
        }
        return Markup.text(bytes)
    }
}
