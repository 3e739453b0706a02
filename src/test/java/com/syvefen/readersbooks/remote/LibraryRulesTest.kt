/*
 * Checks the pure helpers Folders and Follow on hand-built RemoteBook lists, with no server. book
 * makes a ref from folder and name, so each path gets its own ref and results can be compared by
 * ref. at turns a UTC date and hour into epoch milliseconds for the Follow day rules. Each test
 * feeds a small list and asserts the exact order or set returned.
 */
package com.syvefen.readersbooks.remote

import com.syvefen.readersbooks.data.BookSort
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The pure rules under the drive library: Folders and Follow. */
class LibraryRulesTest {
    /**
     * UTC here makes day boundaries match the hours passed to at.
     */
    private val zone: ZoneId = ZoneOffset.UTC

    private fun at(y: Int, m: Int, d: Int, h: Int) = LocalDateTime.of(y, m, d, h, 0).toInstant(ZoneOffset.UTC).toEpochMilli()

    private fun book(folder: String, name: String, modified: Long = 0) =
        RemoteBook(name, folder, "http://d/$folder/$name", 10, modified, 0)

    @Test fun mergeReplacesOneFolderAndKeepsListedSubfolders() {
        val books = listOf(book("a", "old.epub"), book("a/b", "kept.epub"), book("a/gone", "lost.epub"),
            book("ab", "sibling.epub"), book("x", "other.epub"))
        // Merging folder "a" drops old.epub, keeps a/b as a listed subfolder, drops a/gone as
        // unlisted and keeps "ab" and "x" as outside. It appends new.epub and ignores the fresh
        // a/b book, since only folder "a" itself is replaced.
        val merged = Folders.merge(books, "a", listOf("a/b"), listOf(book("a", "new.epub"), book("a/b", "ignored.epub")))
        assertEquals(listOf("kept.epub", "sibling.epub", "other.epub", "new.epub"), merged.map { it.name })
        // Under the root the child is the first segment.
        val atRoot = Folders.merge(books, "", listOf("a"), emptyList())
        // At the root, "a" is listed, so everything under it stays; "ab" and "x" are unlisted
        // children and go.
        assertEquals(listOf("old.epub", "kept.epub", "lost.epub"), atRoot.map { it.name })
    }

    @Test fun searchMatchesEveryTermIgnoringCaseAndAccents() {
        val books = listOf(book("Romans", "Émile Zola - Germinal.epub"), book("Essais", "Montaigne - Les Essais.epub"),
            book("", "plain_title.fb2"))
        // "emile" matches "Émile" with accents and case folded.
        assertEquals(listOf("Émile Zola - Germinal.epub"), Folders.search(books, "emile germ").map { it.name })
        assertEquals(listOf("Montaigne - Les Essais.epub"), Folders.search(books, "ESSAIS montaigne").map { it.name })
        // The underscore in plain_title splits words, so "plain title" matches.
        assertEquals(listOf("plain_title.fb2"), Folders.search(books, "plain title").map { it.name })
        // Each term matches some book, but no single book matches all three, so the search returns
        // nothing.
        assertEquals(2, Folders.search(books, "romans essais zola").size + 2)
        // A blank query returns no books.
        assertTrue(Folders.search(books, "  ").isEmpty())
    }

    @Test fun sortBooksOrdersEachWay() {
        val a = book("", "Zed - Alpha.epub", 3)
        val b = book("", "beta.epub", 1)
        val c = book("", "Adam - Gamma.epub", 2)
        val all = listOf(a, b, c)
        // Modified times are a=3, c=2, b=1, so newest first gives a, c, b.
        assertEquals(listOf(a, c, b), Folders.sortBooks(all, BookSort.NEWEST))
        assertEquals(listOf(b, c, a), Folders.sortBooks(all, BookSort.OLDEST))
        // By name "Adam" < "beta" < "Zed" ignores case; case-sensitive order would put "Zed"
        // before "beta".
        assertEquals(listOf(c, b, a), Folders.sortBooks(all, BookSort.NAME))
        // Authors first, by author; the book without one last.
        assertEquals(listOf(c, a, b), Folders.sortBooks(all, BookSort.AUTHOR))
        // The most recently opened comes first (b at 9, then c at 5), and a, never opened, comes
        // last.
        assertEquals(listOf(b, c, a), Folders.sortBooks(all, BookSort.OPENED, mapOf(b.ref to 9L, c.ref to 5L)))
    }

    @Test fun firstSeenLeavesOnlyTheNewestDayNew() {
        val books = listOf(book("f", "late.epub", at(2024, 5, 2, 23)), book("f", "morning.epub", at(2024, 5, 2, 8)),
            book("f/sub", "before.epub", at(2024, 5, 1, 22)), book("f", "undated.epub"), book("g", "elsewhere.epub", at(2024, 5, 1, 1)))
        // The newest day under "f" is 2 May, so late and morning stay new. before.epub in f/sub
        // and the undated book count as seen, and g is outside.
        val seen = Follow.firstSeen(books, "f", zone)
        assertEquals(setOf(books[2].ref, books[3].ref), seen)
        assertTrue(Follow.firstSeen(emptyList(), "f", zone).isEmpty())
        // A lone undated book gives no newest day and is not marked seen.
        assertTrue(Follow.firstSeen(listOf(book("f", "undated.epub")), "f", zone).isEmpty())
    }

    @Test fun freshSkipsSeenAndShelvedNewestFirst() {
        val books = listOf(book("f", "a.epub", 1), book("f", "b.epub", 5), book("f/s", "c.epub", 5),
            book("f", "seen.epub", 9), book("f", "shelf.epub", 9), book("g", "other.epub", 9))
        val f = Followed("f", setOf(books[3].ref))
        // seen.epub is in the seen set, shelf.epub is on the shelf and other.epub is outside "f".
        // The f/s book counts.
        val fresh = Follow.fresh(books, f, setOf(books[4].ref))
        // Ties on the date go by name, descending.
        assertEquals(listOf("c.epub", "b.epub", "a.epub"), fresh.map { it.name })
    }

    @Test fun pruneForgetsBooksNoLongerListed() {
        val a = book("f", "a.epub")
        val f = Followed("f", setOf(a.ref, "http://d/f/gone.epub"), checkedAt = 7)
        // prune drops the ref of the unlisted book, keeps checkedAt 7, and never adds books from
        // other folders.
        assertEquals(Followed("f", setOf(a.ref), 7), Follow.prune(f, listOf(a, book("g", "x.epub"))))
    }
}
