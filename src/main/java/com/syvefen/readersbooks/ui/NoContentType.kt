package com.syvefen.readersbooks.ui

import com.syvefen.readersbooks.books.Entry

// Default content type for list items: none.
internal class NoContentType : (Entry) -> Any? { override fun invoke(entry: Entry): Any? = null }
