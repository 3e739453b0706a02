package com.syvefen.readersbooks.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/**
 * Row that shows the empty-list text with the same padding as the other rows.
 */
private class BookListEmptyItem(
  private val empty: String,
) : Function3<LazyItemScope?, Composer?, Int, Unit> {
  public override operator fun invoke(
    p1: LazyItemScope?,
    p2: Composer?,
    p3: Int,
  ) {
    Small(this.empty,Modifier.padding(horizontal = rowPadH, vertical = rowPadV),0L,2,null,
        p2,0)
  }
}
