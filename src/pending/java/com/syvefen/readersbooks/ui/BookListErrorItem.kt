/*
 * Renders a Throwable as one lazy-list row: fetchError turns it into text in the current
 * composition, and Small shows that text with row padding.
 */
package com.syvefen.readersbooks.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

private class BookListErrorItem(
  private val e: Throwable,
) : Function3<LazyItemScope?, Composer?, Int, Unit> {
  public override operator fun invoke(
    scope: LazyItemScope?,
    composer: Composer?,
    changed: Int,
  ) {
    // Both fetchError and Small get the same composer and 0 as changed flags, not the incoming
    // value.
    Small(fetchError(this.e,composer,0),
        Modifier.padding(horizontal = rowPadH, vertical = rowPadV),0L,4,null,composer,0)
  }
}
