package com.syvefen.readersbooks.ui

import com.syvefen.readersbooks.books.Entry

// Default content type for list items: none.
internal class NoContentType : (Entry) -> Any? { override fun invoke(p1: Entry): Any? = null }
