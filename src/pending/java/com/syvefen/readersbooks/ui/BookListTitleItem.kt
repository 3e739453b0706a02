/*
 * Renders a failed book as one tappable lazy-list row whose text is the book's title, an em dash
 * and the fetchError text for the stored Throwable.
 */
package com.syvefen.readersbooks.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.syvefen.readersbooks.App
import com.syvefen.readersbooks.remote.RemoteBook

private class BookListTitleItem(
  private val book: RemoteBook,
  private val e: Throwable,
  private val app: App,
) : Function3<LazyItemScope?, Composer?, Int, Unit> {
  public override operator fun invoke(
    scope: LazyItemScope?,
    composer: Composer?,
    changed: Int,
  ) {
    // For example, the title "Emma" with error text "timed out" gives "Emma — timed out"; because
    // clickable comes before padding, the padded area is tappable too.
    val text: String = "${this.book.title} — ${fetchError(this.e,composer,0)}"
    // Tapping the failed entry marks the downloads as seen
    Small(text,Modifier.noRippleClickable { this.app.downloads.seen() }.padding(
        horizontal = rowPadH, vertical = rowPadV),0L,4,null,composer,0)
  }
}
