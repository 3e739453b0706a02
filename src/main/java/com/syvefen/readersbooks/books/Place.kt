/*
 * Holds a chapter number and a character offset, serializable with kotlinx.serialization.
 */
package com.syvefen.readersbooks.books

import kotlinx.serialization.Serializable

@Serializable
data class Place(
    val chapter: Int,
    val charOffset: Int
)
