package com.syvefen.readersbooks.ui

import android.text.StaticLayout

/** One laid-out cell: its position, width and text layout. */
internal class LaidCell(
    val x: Int,
    val width: Int,
    /** Vertical offset of the cell's text within its row. */
    val dy: Int,
    val layout: StaticLayout,
    val map: TextMap,
)
