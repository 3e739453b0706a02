package com.syvefen.readersbooks.ui

/** Maps a list index to the content type of the item at that index. */
private class ChapterTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The content type depends on the item at index, not on index itself.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
