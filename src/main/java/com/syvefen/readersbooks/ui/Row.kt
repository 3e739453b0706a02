package com.syvefen.readersbooks.ui

/** A laid-out table row: its height, column edges and cells. */
internal class Row(
    val height: Int,
    val edges: IntArray,
    val cells: MutableList<LaidCell>,
    val place: Int,
)
