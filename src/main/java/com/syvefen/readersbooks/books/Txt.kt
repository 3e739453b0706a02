/*
 * Plain text: UTF-8 (or the byte order mark's charset), else windows-1251 for mostly Cyrillic
 * bytes and windows-1252 otherwise. Paragraphs are separated by blank lines; the line breaks inside
 * one are kept as soft newlines (Look.soft), so they read as spaces. A text without blank lines has
 * one paragraph per line. Lines such as "Chapter 3" or "PART ONE" start chapters; a text without
 * them is cut into numbered chapters of about [CHUNK] characters.
 */
package com.syvefen.readersbooks.books

import java.io.File
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction

internal object Txt {
    private const val CHUNK = 40_000
    private const val LIMIT = 64L shl 20

    private val HEADING = Regex(
        "^(chapter|chapitre|cap[ií]tulo|capitolo|kapitel|hoofdstuk|rozdział|глава|часть|part|partie|teil|book|livre|prologue|prolog|epilogue|epilog|пролог|эпилог)\\b.{0,70}$",
        RegexOption.IGNORE_CASE,
    )

    fun read(file: File): Book {
        if (file.length() > LIMIT) throw UnsupportedBookException("Text file too large")
        return read(decode(file.readBytes()), file.nameWithoutExtension)
    }

    fun read(text0: String, name: String): Book {
        val text = text0.replace("\r\n", "\n").replace('\r', '\n').replace('\u000C', '\n')
        val lines = text.split('\n').map { it.trimEnd() }
        val blanks = lines.count { it.isBlank() }
        val filled = lines.size - blanks
        if (filled == 0) throw UnsupportedBookException("Empty text file")
        // Blank-line paragraphs unless they would be implausibly long.
        val grouped = blanks > 0 && filled / maxOf(1, groups(lines)) <= 40
        val paras = ArrayList<String>()
        if (grouped) {
            val cur = ArrayList<String>()
            for (l in lines) {
                if (l.isBlank()) { if (cur.isNotEmpty()) { paras.add(cur.joinToString("\n")); cur.clear() } }
                else cur.add(l.trim())
            }
            if (cur.isNotEmpty()) paras.add(cur.joinToString("\n"))
        } else {
            for (l in lines) if (l.isNotBlank()) paras.add(l.trim())
        }

        val chapters = ArrayList<Book.Chapter>()
        var title: String? = null
        var paragraphs = ArrayList<Para>()
        var size = 0
        val headed = paras.count { '\n' !in it && HEADING.matches(it) } >= 2
        fun close() {
            if (paragraphs.isNotEmpty()) chapters.add(Book.Chapter(title.orEmpty(), listOf(Block.Text(paragraphs))))
            paragraphs = ArrayList(); size = 0
        }
        for (p in paras) {
            if (headed && '\n' !in p && HEADING.matches(p)) {
                close()
                title = p
                paragraphs.add(Para(p, ParaKind.HEADING))
                continue
            }
            if (!headed && size > CHUNK) {
                close()
                title = (chapters.size + 1).toString()
            }
            val soft = p.indices.filter { p[it] == '\n' }.takeIf { it.isNotEmpty() }?.toIntArray()
            paragraphs.add(Para(p, ParaKind.NORMAL, null, Look(soft = soft)))
            size += p.length + 1
        }
        close()
        // A text cut into pieces numbers its first piece too.
        if (!headed && chapters.size > 1 && chapters[0].title.isEmpty()) chapters[0] = Book.Chapter("1", chapters[0].blocks)
        val first = paras.first()
        val bookTitle = if (paras.size > 1 && '\n' !in first && first.length <= 80) first else name
        return Book(bookTitle, chapters)
    }

    private fun groups(lines: List<String>): Int {
        var n = 0
        var inside = false
        for (l in lines) {
            if (l.isBlank()) inside = false else if (!inside) { inside = true; n++ }
        }
        return n
    }

    /** Text of unknown encoding: a byte order mark, strict UTF-8, else a windows code page. */
    fun decode(bytes: ByteArray): String {
        fun b(i: Int) = if (i < bytes.size) bytes[i].toInt() and 0xff else -1
        if (b(0) == 0xEF && b(1) == 0xBB && b(2) == 0xBF) return String(bytes, 3, bytes.size - 3, Charsets.UTF_8)
        if (b(0) == 0xFE && b(1) == 0xFF) return String(bytes, 2, bytes.size - 2, Charsets.UTF_16BE)
        if (b(0) == 0xFF && b(1) == 0xFE) return String(bytes, 2, bytes.size - 2, Charsets.UTF_16LE)
        try {
            return Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes)).toString()
        } catch (_: CharacterCodingException) {
        }
        // Cyrillic text in windows-1251 is mostly bytes from 0xC0 up; Western text has few high bytes.
        var high = 0; var letters = 0
        for (x in bytes) {
            val v = x.toInt() and 0xff
            if (v >= 0xC0) high++
            if (v >= 0xC0 || (v or 0x20) in 'a'.code..'z'.code) letters++
        }
        val cp = if (letters > 0 && high * 2 > letters) "windows-1251" else "windows-1252"
        return String(bytes, Charset.forName(cp))
    }
}
