package com.syvefen.readersbooks.remote

/** How far a listing has expanded so far: `books` across `folders` folders, with `failed` folders
 *  that couldn't be read. */
data class Progress(val folders: Int, val books: Int, val failed: Int = 0)
