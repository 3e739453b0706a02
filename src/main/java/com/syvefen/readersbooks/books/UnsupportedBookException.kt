package com.syvefen.readersbooks.books

/** Thrown for a book that can't be read. */
class UnsupportedBookException(message: String) : Exception(message)
