package com.syvefen.readersbooks.ui

/** Built text together with its [TextMap] and drop ranges. */
internal class Built(
    val text: CharSequence,
    val map: TextMap,
    val drops: List<IntArray>,
)
