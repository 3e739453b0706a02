/*
 * Turns a per-item content-type lambda into an index-based one by applying it to items[index].
 */
package com.syvefen.readersbooks.ui

private class BookListContentTypeFunction(
  private val contentType: Function1<Any?, Any?>,
  private val items: List<Any?>,
) : Function1<Int, Any?> {
  public override operator fun invoke(index: Int): Any? {
    return this.contentType.invoke(this.items.get(index))
  }
}
