/*
 * Holds a page's pieces and derives the character offset where the page starts.
 */
package com.syvefen.readersbooks.ui

class PageDef(val pieces: List<Piece>) {
  /** Character offset where this page starts. */
  val startChar = pieces.firstOrNull()?.let {
    when (it) {
      is Piece.Rule -> it.place
      is Piece.Picture -> it.place
      is Piece.Lines -> it.startChar
      is Piece.Grid -> pieces.filterIsInstance<Piece.Lines>().firstOrNull()?.startChar ?: it.place
    }
  } ?: 0
}
