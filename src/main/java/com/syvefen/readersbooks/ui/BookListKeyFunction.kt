/*
 * Turns a per-item key lambda into an index-based one by applying it to items[index].
 */
package com.syvefen.readersbooks.ui

private class BookListKeyFunction(
  private val key: Function1<Any?, Any>,
  private val items: List<Any?>,
) : Function1<Int, Any> {
  public override operator fun invoke(index: Int): Any {
    // The index must lie within items, or List.get throws IndexOutOfBoundsException.
    return this.key.invoke(this.items.get(index))
  }
}
