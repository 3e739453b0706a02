package com.syvefen.readersbooks.books

/** The ebook formats this reader understands. */
enum class BookFormat { EPUB, MOBI, FB2, TXT }
