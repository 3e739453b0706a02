/*
 * Click handler that passes the menu state and its captured book to bookListMenuLambda.
 */
package com.syvefen.readersbooks.ui

import androidx.compose.runtime.MutableState
import com.syvefen.readersbooks.remote.RemoteBook

private class BookListMenuAction(
  private val book: RemoteBook,
  private val bookMenu: MutableState<RemoteBook?>,
) : Function0<Unit> {
  public override operator fun invoke() {
    // The state comes first and the book second.
    bookListMenuLambda(this.bookMenu,this.book)
  }
}
