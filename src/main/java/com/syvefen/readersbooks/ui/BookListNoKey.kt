package com.syvefen.readersbooks.ui

// Default per-item lambda: every item maps to null
private object BookListNoKey : Function1<Any?, Any?> {
  /**
   * Stateless singleton, so one shared instance serves every list.
   */
  public override operator fun invoke(it: Any?): Any? {
    return null
  }
}
