package com.syvefen.readersbooks.ui

/** Maps a list index to the content type of the item at that index. */
private class ChapterTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The content type depends on the item at p1, not on p1 itself.
     */
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
