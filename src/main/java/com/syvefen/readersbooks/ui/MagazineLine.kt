package com.syvefen.readersbooks.ui

import com.syvefen.readersbooks.books.Entry

/** One heading's worth of magazine issues. */
internal data class MagazineLine(val key: String, val issues: List<Entry>)
