/*
 * Holds a table cell's column, span, header flag and pieces.
 */
package com.syvefen.readersbooks.ui

internal class Cell(val col: Int, val span: Int, val header: Boolean) {
    val pieces = ArrayList<IntArray>()
}
