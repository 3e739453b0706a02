package com.syvefen.readersbooks.data

/** How a list of library books is ordered; the menus list these in declaration order. */
enum class BookSort {
    NEWEST, OLDEST, NAME, AUTHOR, OPENED,
}
