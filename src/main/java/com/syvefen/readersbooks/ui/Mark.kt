/*
 * Marks a character range with a strength and a commented flag.
 */
package com.syvefen.readersbooks.ui

internal class Mark(
  val start: Int,
  val end: Int,
  val strength: Float,
  val commented: Boolean,
)
