/*
 * Renders the stored order text as a spaced header row in a lazy list.
 */
package com.syvefen.readersbooks.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class BookListOrderItem(
  private val order: String,
) : Function3<LazyItemScope?, Composer?, Int, Unit> {
  public override operator fun invoke(
    scope: LazyItemScope?,
    composer: Composer?,
    changed: Int,
  ) {
    // Only the horizontal padding uses rowPadH; the vertical spacing is fixed at 8dp above and 4dp
    // below instead of rowPadV.
    Small(this.order,Modifier.padding(horizontal = rowPadH).padding(top = 8.dp,
        bottom = 4.dp),0L,1,null,composer,0)
  }
}
