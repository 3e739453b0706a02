package com.syvefen.readersbooks.ui

/** Built text together with its [TextMap] and drop ranges. */
private class Built(
    val text: CharSequence,
    val map: TextMap,
    val drops: List<IntArray>,
)
