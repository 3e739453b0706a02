/*
 * Holds a parsed book's chapters and derives reading lengths by summing block lengths, so a
 * book-wide character offset can be related to a chapter. chapterOf resolves a link or headline to
 * a chapter index. It tries an exact path lookup first, then magazine articles, then chapter
 * titles. Titles are compared only after whitespace and case are normalised.
 */
package com.syvefen.readersbooks.books

/** A parsed book: a title and an ordered list of chapters. */
class Book(
    val title: String,
    val chapters: List<Chapter>,
    val magazine: Magazine? = null,
    /** Lower-cased document path → chapter index. */
    val where: Map<String, Int> = emptyMap(),
) {
    /** Total reading length, in characters. */
    val totalLength: Int = chapters.sumOf { it.length }

    /** Characters of reading that exist before [chapter]. */
    fun charsBefore(chapter: Int): Int = chapters.take(chapter).sumOf { it.length }

    /**
     * The chapter for a document [path], else for the magazine article or chapter whose
     * title matches [headline]. Null when nothing matches.
     */
    fun chapterOf(path: String?, headline: String): Int? {
        // The where keys are lower case, so the path is lowered before lookup, and a path hit wins
        // over any title match.
        if (path != null) {
            where[path.lowercase()]?.let { return it }
        }
        val label = headline.sameTitle()
        // A blank headline normalises to empty and matches nothing, not even untitled chapters.
        if (label.isEmpty()) return null
        // Articles are checked before chapters, so an article's chapter shadows a chapter with the
        // same title.
        magazine?.articles?.firstOrNull { it.title.sameTitle() == label }
            ?.let { return it.chapter }
        val match = chapters.indexOfFirst { it.title.sameTitle() == label }
        // indexOfFirst gives -1 when nothing matches, which becomes null.
        return match.takeIf { it >= 0 }
    }

    /** Comparable form of a label: no-break spaces as spaces, whitespace collapsed, lower case. */
    private fun String.sameTitle(): String =
        replace('\u00A0', ' ').trim().split(Regex("\\s+")).joinToString(" ").lowercase()

    /** One chapter, holding an ordered sequence of [Block]s. */
    class Chapter(val title: String, val blocks: List<Block>) {
        /** Characters of reading in this chapter (text + one per image). */
        val length: Int = blocks.sumOf { if (it is Block.Text) it.length else 1 }

        /** Flattened paragraphs of this chapter's text blocks. */
        val paragraphs: List<Para>
            get() = blocks.filterIsInstance<Block.Text>().flatMap { it.paragraphs }
    }
}
