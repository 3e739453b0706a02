/*
 * Maps pages to their starting character offsets and back, using a linear scan.
 */
package com.syvefen.readersbooks.ui

/** The laid-out result of a chapter: its pages plus page↔character mapping. */
class ChapterLayout(val pages: List<PageDef>) {
    val pageCount get() = pages.size
    fun pageStartChar(page: Int): Int = pages[page].startChar

    /** Last page whose startChar <= charOffset. */
    fun pageFor(charOffset: Int): Int {
        var best = 0
        for (i in pages.indices) {
            // Breaks at the first later start, so starts must ascend; an offset before every start
            // yields page 0.
            if (pages[i].startChar <= charOffset) best = i else break
        }
        return best
    }
}
