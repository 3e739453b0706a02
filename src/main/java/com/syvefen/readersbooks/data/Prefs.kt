package com.syvefen.readersbooks.data

/** Shelf keep-duration options, in days. */
val SHELF_KEEP_DAYS = listOf(0, 30, 90, 180)
