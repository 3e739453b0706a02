/*
 * Lays out hand-built chapters with paginate on a fixed Frame and checks the result. A long
 * chapter of generated paragraphs must split into several pages whose start characters rise
 * strictly and map back through pageFor, with no Lines piece below the frame's height. A short
 * chapter with a drop cap, a table look and a rule must yield Lines, Grid and Rule pieces. Native
 * graphics mode makes TextPaint measure real glyphs.
 */
package com.syvefen.readersbooks.ui

import android.text.TextPaint
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.syvefen.readersbooks.books.Block
import com.syvefen.readersbooks.books.Book
import com.syvefen.readersbooks.books.ImageStore
import com.syvefen.readersbooks.books.Look
import com.syvefen.readersbooks.books.Para
import com.syvefen.readersbooks.books.ParaKind
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The page engine on a plain chapter: pages follow each other and map back to characters. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = android.app.Application::class)
class PageLayoutTest {
    /**
     * Both tests lay out into this Frame: 600 by 800 by default, with a 32-pixel anti-aliased
     * paint and an empty image store. The 800 height is the bound the first test checks pieces
     * against.
     */
    private fun frame(width: Int = 600, height: Int = 800) = Frame(
        TextPaint(TextPaint.ANTI_ALIAS_FLAG).apply { textSize = 32f },
        0x80000000.toInt(), width, height, 2f, ImageStore.EMPTY, false,
    )

    /**
     * Ten words that chapter() cycles through, so paragraphs differ yet stay predictable.
     */
    private val words = "river stone lantern meadow harbour willow candle orchard compass thistle".split(" ")

    /**
     * A heading, then [paragraphs] paragraphs of the label plus 50 words, in one Text block.
     * Paragraph n starts at words[n % 10], so paragraph 1 opens with "stone".
     */
    private fun chapter(paragraphs: Int): Book.Chapter = Book.Chapter(
        "One",
        listOf(
            Block.Text(
                listOf(Para("Chapter One", ParaKind.HEADING)) +
                    (1..paragraphs).map { n -> Para("Paragraph $n " + (0 until 50).joinToString(" ") { words[(n + it) % words.size] }) },
            ),
        ),
    )

    @Test
    fun aLongChapterFillsSeveralPagesInOrder() {
        // Forty paragraphs of 52 words each must fill more than three pages at this size.
        val ch = chapter(40)
        val layout = paginate(ch, frame())
        assertTrue("pages: ${layout.pageCount}", layout.pageCount > 3)
        val starts = (0 until layout.pageCount).map { layout.pageStartChar(it) }
        assertEquals(0, starts[0])
        assertTrue(starts.zipWithNext().all { (a, b) -> a < b })
        assertTrue(starts.last() < ch.length)
        // Every character maps to the page that starts at or before it.
        assertEquals(2, layout.pageFor(starts[2]))
        // starts[3] - 1 is the last character of page 2, so it must still map to 2. Int.MAX_VALUE,
        // past the end, must fall on the last page.
        assertEquals(2, layout.pageFor(starts[3] - 1))
        assertEquals(layout.pageCount - 1, layout.pageFor(Int.MAX_VALUE))
        // No piece runs past the page's height.
        for (page in layout.pages) for (piece in page.pieces) {
            // Only Lines pieces are checked, and y + height must stay within the default height of
            // 800.
            if (piece is Piece.Lines) assertTrue(piece.y + piece.height <= 800)
        }
    }

    @Test
    fun rulesTablesAndDropCapsLayOut() {
        // The table look is passed as this raw cell array and judged only by its effect, a Grid
        // piece.
        val cells = Look(cells = intArrayOf(0, 4, 0, 0, 1, 1, 5, 10, 0, 1, 1, 1), table = 1)
        val ch = Book.Chapter(
            "T",
            listOf(
                Block.Text(
                    listOf(
                        Para("Once upon a time there was a long first paragraph " + words.joinToString(" ").repeat(4), look = Look(dropCap = 1)),
                        Para("Name Value", look = cells),
                        Para("After the table", look = Look(rule = true)),
                    ),
                ),
            ),
        )
        val layout = paginate(ch, frame())
        val pieces = layout.pages.flatMap { it.pieces }
        assertTrue(pieces.any { it is Piece.Grid })
        assertTrue(pieces.any { it is Piece.Rule })
        // Each kind of piece is looked for across all pages, so the test does not depend on which
        // page it lands on.
        assertTrue(pieces.filterIsInstance<Piece.Lines>().any { it.clip >= 0 })
    }
}
