/*
 * Exercises Highlights from end to end. It merges two copies of a highlight list by id, where the
 * newer update time wins and deletions stay as tombstones. It also snaps a selection to whole
 * words, flattens a chapter to the text positions the layout counts, and re-anchors highlights
 * onto that text. Last come the JSON sidecar and plain-text note forms.
 */
package com.syvefen.readersbooks.books

import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class HighlightsTest {

    /**
     * Every highlight spans start to start + 3 with text "abc"; a deleted one carries empty text,
     * as a tombstone.
     */
    private fun h(id: String, updated: Long, start: Int = 0, deleted: Boolean = false, comment: String = "") =
        Highlight(id, 0, start, start + 3, if (deleted) "" else "abc", comment, updated, deleted)

    @Test
    fun mergeKeepsTheNewestOfEachIdAndItsTombstones() {
        val ours = listOf(h("a", 5, comment = "mine"), h("b", 1, start = 10), h("c", 9, start = 4, deleted = true))
        val theirs = listOf(h("a", 3, comment = "theirs"), h("b", 2, start = 10, deleted = true), h("d", 4, start = 2))
        val merged = Highlights.merge(ours, theirs)
        // Traced per id: a keeps ours (5 beats 3), b takes their newer tombstone (2 beats 1), and
        // c and d exist on one side only. Live a and d come first by start (0, 2), then the
        // tombstones c and b.
        assertEquals(listOf("a", "d", "c", "b"), merged.map { it.id })
        assertEquals("mine", merged.first { it.id == "a" }.comment)
        assertTrue(merged.first { it.id == "b" }.deleted)
        assertTrue(merged.first { it.id == "c" }.deleted)
        assertEquals(listOf("a", "d"), Highlights.live(merged).map { it.id })

        // Canonical: the same copies give the same list whichever side and order they come in.
        assertEquals(merged, Highlights.merge(theirs.reversed(), ours.reversed()))
        assertEquals(merged, Highlights.merge(merged, emptyList()))
        assertEquals(merged, Highlights.merge(merged, merged))
        // At equal times a removal wins.
        assertTrue(Highlights.merge(listOf(h("x", 7)), listOf(h("x", 7, deleted = true))).single().deleted)
        assertTrue(Highlights.merge(listOf(h("x", 7, deleted = true)), listOf(h("x", 7))).single().deleted)
    }

    @Test
    fun wordsSnapsAPressToWholeWords() {
        // Offsets: "Hello" 0-4, comma 5, "wide" 7-10, "world" 12-16, "!" 17, "It's" 19-22,
        // "well-known" 24-33, "Next" 36-39. Results are end-exclusive pairs.
        val text = "Hello, wide world! It's well-known.\nNext"
        assertEquals(0 to 5, Highlights.words(text, 2, 2))          // inside "Hello"
        assertEquals(0 to 5, Highlights.words(text, 5, 5))          // just after it
        assertEquals(7 to 17, Highlights.words(text, 9, 15)) // "wide world"
        assertEquals(7 to 17, Highlights.words(text, 15, 9))        // the end before the start
        assertEquals(19 to 23, Highlights.words(text, 20, 20))      // "It's"
        assertEquals(24 to 34, Highlights.words(text, 30, 30))      // "well-known"
        assertEquals(0 to 17, Highlights.words(text, 3, 16))
        assertEquals(36 to 40, Highlights.words(text, 36, 99))      // clamped to the text
        assertNull(Highlights.words("  ,  ", 1, 3))
        assertNull(Highlights.words("", 0, 0))
        // Every one of the 41 × 41 start and end pairs must give null or a non-empty span inside
        // the text with no whitespace at either edge.
        for (a in 0..text.length) for (b in 0..text.length) {
            val (s, e) = Highlights.words(text, a, b) ?: continue
            assertTrue(s in 0 until e && e <= text.length)
            assertFalse(text[s].isWhitespace() || text[e - 1].isWhitespace())
        }
    }

    @Test
    fun chapterTextCountsAsTheLayoutDoesAndAnchorKeepsMarksInPlace() {
        val chapter = Book.Chapter(
            "One",
            listOf(
                Block.Text(listOf(Para("ab"), Para("cd"))),
                Block.Image("pic.png"),
                Block.Text(listOf(Para("the quote here"))),
            ),
        )
        val text = Highlights.chapterText(chapter)
        assertEquals(chapter.length, text.length)
        // Each paragraph ends with a newline and the image is one U+FFFC character, so "quote"
        // sits at 11 to 16 (3 + 3 + 1 + 4).
        assertEquals("ab\ncd\n\uFFFCthe quote here\n", text)

        val book = Book("B", listOf(chapter))
        val quote = Highlights.new(0, 11, 16, "quote")
        // This one has the same text at wrong offsets; anchor finds "quote" again and moves it
        // back to 11 to 16.
        val moved = quote.copy(id = "m", start = 1, end = 6)
        val gone = Highlights.new(0, 0, 2, "ab").copy(deleted = true)
        // The deleted highlight and this one, with first argument 4, are both left out of the
        // anchored list.
        val elsewhere = Highlights.new(4, 0, 2, "ab")
        val anchored = Highlights.anchor(listOf(quote, moved, gone, elsewhere), book)
        assertEquals(listOf(11 to 16, 11 to 16), anchored.map { it.start to it.end })
        assertEquals(setOf(quote.id, "m"), anchored.map { it.id }.toSet())
        assertEquals("quote", text.substring(anchored[0].start, anchored[0].end))
    }

    @Test
    fun fileAndNoteForms() {
        val json = Json { encodeDefaults = true; ignoreUnknownKeys = true }
        val sidecar = json.encodeToString(HighlightFile.serializer(), HighlightFile(highlights = listOf(h("a", 1)), book = "B"))
        assertTrue(sidecar.contains("\"format\":\"readers-highlights\""))
        // A false dirty is kept out of the sidecar even with encodeDefaults on, while a true one
        // survives the round trip below.
        assertFalse(sidecar.contains("dirty"))
        val local = json.encodeToString(HighlightFile.serializer(), HighlightFile(highlights = listOf(h("a", 1)), dirty = true))
        assertTrue(json.decodeFromString(HighlightFile.serializer(), local).dirty)
        assertEquals("readers-highlights", json.decodeFromString(HighlightFile.serializer(), "{}").format)

        assertEquals("My Book.txt", Highlights.noteFileName("My Book.epub"))
        assertEquals("a_b_c.txt", Highlights.noteFileName("a/b:c"))
        val note = Highlights.noteText(
            "My Book.epub",
            listOf(h("x", 1, start = 9, comment = "why"), h("y", 1, deleted = true), h("z", 1, start = 2)),
            "en",
        )
        // The title line drops the extension, and the deleted y is left out, so only x and z give
        // a quoted abc.
        assertTrue(note.startsWith("My Book\n"))
        assertEquals(2, Regex("“abc”").findAll(note).count())
        assertTrue(note.contains("Note: why"))
    }
}
