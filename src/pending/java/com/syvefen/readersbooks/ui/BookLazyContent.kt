/*
 * Packs the arguments of bookScreenLazyContent into a (LazyListScope) -> Unit object, so a
 * magazine article's list content can go where a LazyListScope lambda is expected.
 */
package com.syvefen.readersbooks.ui

import androidx.compose.foundation.lazy.LazyListScope

import com.syvefen.readersbooks.books.ImageStore
import com.syvefen.readersbooks.books.Magazine

/** Fills the lazy list of a magazine article view via [bookScreenLazyContent]. */
private class BookLazyContent(
    private val magazine: Magazine,
    private val article: Magazine.Article,
    private val colors: ReaderColors,
    private val onAction: (Any?) -> Unit,
    private val store: ImageStore,
    private val typography: ReaderTypography,
) : (LazyListScope) -> Unit {
    /**
     * Passes every stored field on unchanged, with the receiving scope last.
     */
    override fun invoke(scope: LazyListScope) =
        bookScreenLazyContent(magazine, article, colors, onAction, store, typography, scope)
}
