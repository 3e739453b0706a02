/*
 * Renders the stored empty-list message as one lazy-list row, passing it to Small with rowPadH and
 * rowPadV padding.
 */
package com.syvefen.readersbooks.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

private class BookListEmptyItem(
  private val empty: String,
) : Function3<LazyItemScope?, Composer?, Int, Unit> {
  public override operator fun invoke(
    scope: LazyItemScope?,
    composer: Composer?,
    changed: Int,
  ) {
    // The scope and changed arguments are ignored; composer is passed on, and 0 is sent as the
    // changed flags.
    Small(this.empty,Modifier.padding(horizontal = rowPadH, vertical = rowPadV),0L,2,null,
        composer,0)
  }
}
