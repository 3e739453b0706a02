package com.syvefen.readersbooks.books

import java.util.UUID

/** Rules for highlights: merging copies, placing them in a book, and the plain-text note. */
object Highlights {

    /** The character that stands for an image in [chapterText]. */
    const val IMAGE = '\uFFFC'

    /** The character after each paragraph in [chapterText]. */
    const val BREAK = '\n'

    /** Which copy of one id wins: the newest; at equal times a removal, then a fixed order. */
    private val newest: Comparator<Highlight> = compareBy<Highlight> { it.updated }
        .thenBy { it.deleted }
        .thenBy { it.chapter }.thenBy { it.start }.thenBy { it.end }
        .thenBy { it.text }.thenBy { it.comment }

    /** The order of a merged list: by place in the book, then by id. */
    private val inBook: Comparator<Highlight> = compareBy<Highlight> { it.chapter }
        .thenBy { it.start }.thenBy { it.end }.thenBy { it.id }

    /**
     * Both lists as one: the newest copy of each id, tombstones included, in book order. The
     * result depends only on the set of copies given, not on their order or on which side they
     * come from, so merging a list with nothing gives its canonical form.
     */
    fun merge(ours: List<Highlight>, theirs: List<Highlight>): List<Highlight> =
        (ours + theirs).groupBy { it.id }.values
            .map { copies -> copies.maxWith(newest) }
            .sortedWith(inBook)

    /** The highlights that are not removed. */
    fun live(all: List<Highlight>): List<Highlight> = all.filter { !it.deleted }

    /** A fresh highlight of [start] until [end] in [chapter], quoting [text]. */
    fun new(chapter: Int, start: Int, end: Int, text: String): Highlight =
        Highlight(
            id = UUID.randomUUID().toString(),
            chapter = chapter,
            start = minOf(start, end),
            end = maxOf(start, end),
            text = text,
            comment = "",
            updated = System.currentTimeMillis(),
            deleted = false,
        )

    /**
     * A chapter as the text its reading offsets count: each paragraph's text followed by [BREAK],
     * and [IMAGE] for each image, as the page layout counts them. Its length is the chapter's.
     */
    fun chapterText(chapter: Book.Chapter): String {
        val out = StringBuilder(chapter.length)
        for (block in chapter.blocks) {
            when (block) {
                is Block.Text -> for (p in block.paragraphs) out.append(p.text).append(BREAK)
                is Block.Image -> out.append(IMAGE)
            }
        }
        return out.toString()
    }

    /**
     * The live highlights placed in [book]: those of a chapter it has, each range kept inside its
     * chapter. When the text at a highlight's range no longer reads as its quote (the book file
     * changed), the quote's occurrence nearest to the old place is taken instead, if there is
     * one. Ids, comments and times are kept; the result is in book order.
     */
    fun anchor(highlights: List<Highlight>, book: Book): List<Highlight> {
        val texts = HashMap<Int, String>()
        return live(highlights).mapNotNull { h ->
            if (h.chapter !in book.chapters.indices) return@mapNotNull null
            val text = texts.getOrPut(h.chapter) { chapterText(book.chapters[h.chapter]) }
            val start = minOf(h.start, h.end).coerceIn(0, text.length)
            val end = maxOf(h.start, h.end).coerceIn(0, text.length)
            val placed = if (h.text.isEmpty() || text.regionMatches(start, h.text, 0, h.text.length)) {
                start to end
            } else {
                nearest(text, h.text, start)?.let { it to it + h.text.length } ?: (start to end)
            }
            if (placed.first >= placed.second) return@mapNotNull null
            if (placed.first == h.start && placed.second == h.end) h
            else h.copy(start = placed.first, end = placed.second)
        }.sortedWith(inBook)
    }

    /** The start of the occurrence of [quote] in [text] closest to [near], or null. */
    private fun nearest(text: String, quote: String, near: Int): Int? {
        var best: Int? = null
        var at = text.indexOf(quote)
        while (at >= 0) {
            if (best == null || Math.abs(at - near) < Math.abs(best - near)) best = at
            at = text.indexOf(quote, at + 1)
        }
        return best
    }

    /** Whether the character at [i] belongs to a word. */
    private fun wordAt(text: String, i: Int): Boolean {
        if (i !in text.indices) return false
        val c = text[i]
        if (c.isLetterOrDigit()) return true
        // An apostrophe, hyphen or similar joiner inside a word ("don't", "well-known").
        return c in JOINERS && i > 0 && i < text.length - 1 &&
            text[i - 1].isLetterOrDigit() && text[i + 1].isLetterOrDigit()
    }

    private const val JOINERS = "'’‘-‐_·"

    /**
     * A press from [a] to [b] (either may come first; offsets as in [chapterText]) widened to
     * whole words: from the start of the word at the first end to the end of the word at the
     * other. An end on a space just after a word counts as that word. Null when the range
     * touches no word. The result satisfies 0 ≤ start < end ≤ text.length.
     */
    fun words(text: String, a: Int, b: Int): Pair<Int, Int>? {
        val lo = minOf(a, b).coerceIn(0, text.length)
        val hi = maxOf(a, b).coerceIn(0, text.length)
        // The first word: the one at lo or just before it, else the first one after it.
        var start = when {
            wordAt(text, lo) -> lo
            wordAt(text, lo - 1) -> lo - 1
            else -> (lo..hi).firstOrNull { wordAt(text, it) } ?: return null
        }
        // The last word: the one at hi or just before it, else the last one before it.
        var last = when {
            wordAt(text, hi) -> hi
            wordAt(text, hi - 1) -> hi - 1
            else -> (hi downTo start).firstOrNull { wordAt(text, it) } ?: start
        }.coerceAtLeast(start)
        while (start > 0 && wordAt(text, start - 1)) start--
        while (last + 1 < text.length && wordAt(text, last + 1)) last++
        return start to last + 1
    }

    /**
     * The file name of a book's note: the book's name without its extension, with characters
     * that file systems refuse replaced, and ".txt".
     */
    fun noteFileName(bookName: String): String {
        val base = bookName.trim().let { name ->
            val ext = name.substringAfterLast('.', "")
            if (ext.isNotEmpty() && ext.length <= 5 && ext.all { it.isLetterOrDigit() } && name.length > ext.length + 1)
                name.dropLast(ext.length + 1)
            else name
        }
        val clean = base.map { c -> if (c < ' ' || c in "/\\:*?\"<>|") '_' else c }
            .joinToString("").trim().trim('.').take(120).trim()
        return clean.ifEmpty { "Book" } + ".txt"
    }

    /**
     * The plain-text note for a book: its name, then each live highlight in book order as a
     * quote, followed by its comment when it has one. [language] picks the quotation marks and
     * the word before a comment.
     */
    fun noteText(bookName: String, all: List<Highlight>, language: String): String {
        val (open, close) = when (language) {
            "fr" -> "« " to " »"
            "de", "cs", "sk" -> "„" to "“"
            "pl", "hu", "ro", "nl" -> "„" to "”"
            "ru", "uk", "es", "it", "pt", "ca", "no", "nb" -> "«" to "»"
            "sv", "fi" -> "”" to "”"
            else -> "“" to "”"
        }
        val noteWord = when (language) {
            "fr" -> "Note"
            "de" -> "Notiz"
            "es", "it", "pt", "ca" -> "Nota"
            "nl" -> "Notitie"
            else -> "Note"
        }
        val title = noteFileName(bookName).removeSuffix(".txt")
        val out = StringBuilder()
        out.append(title).append('\n').append("=".repeat(title.length.coerceIn(3, 60))).append("\n")
        for (h in live(all).sortedWith(inBook)) {
            out.append('\n')
            val quote = h.text.replace(IMAGE.toString(), "").trim().replace(Regex("\\s*\n\\s*"), " / ")
            if (quote.isNotEmpty()) out.append(open).append(quote).append(close).append('\n')
            if (h.comment.isNotBlank()) {
                out.append(noteWord).append(": ").append(h.comment.trim().replace("\n", "\n  ")).append('\n')
            }
        }
        return out.toString()
    }
}
