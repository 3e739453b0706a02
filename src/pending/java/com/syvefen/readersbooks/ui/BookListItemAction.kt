/*
 * Click handler that takes no arguments and passes its captured book, app, coroutine scope,
 * navigation, pending-list state, failure state and settings state to bookListBookAction.
 */
package com.syvefen.readersbooks.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.syvefen.readersbooks.App
import com.syvefen.readersbooks.data.Settings
import com.syvefen.readersbooks.remote.RemoteBook
import kotlinx.coroutines.CoroutineScope

private class BookListItemAction(
  private val book: RemoteBook,
  private val app: App,
  private val scope: CoroutineScope,
  private val nav: Nav,
  private val pending: State<List<String>>,
  private val failed: MutableState<Throwable?>,
  private val settings: State<Settings?>,
) : Function0<Unit> {
  public override operator fun invoke() {
    // failed is handed over as MutableState, so bookListBookAction can write a Throwable into it.
    bookListBookAction(this.book,this.app,this.scope,this.nav,this.pending,this.failed,this.settings)
  }
}
