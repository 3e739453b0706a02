package com.syvefen.readersbooks.ui

/** Key function for [ChapterListColumn]'s LazyColumn items that always yields null. */
private object NullChapterKey : (Any?) -> Any? {
    /**
     * Ignores its argument, so every chapter item gets the same null key.
     */
    override fun invoke(item: Any?): Any? = null
}
