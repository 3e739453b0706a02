package com.syvefen.readersbooks.data

/** How the shelf is ordered; the menu lists these in declaration order. */
enum class ShelfSort {
    OPENED, TITLE, ADDED, SIZE,
}
