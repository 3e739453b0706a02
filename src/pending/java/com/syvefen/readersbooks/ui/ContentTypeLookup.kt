package com.syvefen.readersbooks.ui

private class ContentTypeLookup(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<*>
) : (Int) -> Any? {
    /**
     * The index must lie within items; the content type comes from that item.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
