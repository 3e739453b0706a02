package com.syvefen.readersbooks.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/**
 * Row that shows the text fetchError builds from the captured throwable, using row padding.
 */
private class BookListErrorItem(
  private val e: Throwable,
) : Function3<LazyItemScope?, Composer?, Int, Unit> {
  public override operator fun invoke(
    p1: LazyItemScope?,
    p2: Composer?,
    p3: Int,
  ) {
    Small(fetchError(this.e,p2,0),
        Modifier.padding(horizontal = rowPadH, vertical = rowPadV),0L,4,null,p2,0)
  }
}
