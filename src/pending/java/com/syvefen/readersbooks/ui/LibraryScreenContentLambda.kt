/*
 * Composable content lambda for the library screen that captures the query, books, title, tags,
 * categories, loading flag, selection, counts, sort, filter visibility, an inner content lambda
 * and the paging values. It forwards all of them, together with the composer, to
 * libraryScreenLambda.
 */
package com.syvefen.readersbooks.ui

import androidx.compose.runtime.Composer
import com.syvefen.readersbooks.App

private class LibraryScreenContentLambda(
  private val nav: Nav,
  private val app: App,
  private val query: String,
  private val books: List<Any?>,
  private val title: String,
  private val tags: List<Any?>,
  private val categories: List<Any?>,
  private val loading: Boolean,
  private val selected: String,
  private val counts: Map<Any?, Any?>,
  private val sort: String,
  private val showFilters: Boolean,
  private val content: Function2<Composer?, Int, Unit>,
  private val page: Int,
  private val pageSize: Int,
  private val offset: Int,
) : Function2<Composer?, Int, Unit> {
  public override operator fun invoke(composer: Composer?, changed: Int) {
    // nav without this. refers to the same field; changed is passed through unchanged, so
    // libraryScreenLambda gets the caller's change flags.
    libraryScreenLambda(nav,this.app,this.query,this.books,this.title,this.tags,
        this.categories,this.loading,this.selected,this.counts,this.sort,this.showFilters,
        this.content,this.page,this.pageSize,this.offset,composer,changed)
  }
}
