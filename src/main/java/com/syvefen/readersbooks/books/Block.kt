/*
 * Models chapter content as either paragraphs of text or a single image.
 */
package com.syvefen.readersbooks.books

/** One block of content: a run of paragraphs or a single image. */
sealed class Block {
    /**
     * Example: paragraphs "ab" and "c" give length 5.
     */
    class Text(val paragraphs: List<Para>) : Block() {
        /** Characters in these paragraphs (each counted with one extra for its break). */
        val length: Int = paragraphs.sumOf { it.text.length + 1 }
    }

    class Image(val source: String, val look: Look? = null) : Block()
}
