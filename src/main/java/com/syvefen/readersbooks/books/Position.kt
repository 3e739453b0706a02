package com.syvefen.readersbooks.books

import kotlinx.serialization.Serializable

/** Persisted reading position; every field defaults to zero when absent. */
@Serializable
data class Position(
    val chapter: Int = 0,
    val charOffset: Int = 0,
    val progress: Int = 0,
    val modified: Long = 0L
)
