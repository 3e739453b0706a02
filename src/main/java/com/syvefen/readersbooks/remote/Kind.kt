/*
 * Serializable metadata record; every field after news has a default, so serialized input may omit
 * them.
 */
package com.syvefen.readersbooks.remote

import kotlinx.serialization.Serializable

@Serializable
data class Kind(
    val size: Long,
    val modified: Long,
    val news: Boolean?,
    val tries: Int = 0,
    val date: Long = 0L,
    val version: Int = 0,
    val title: String? = null
)
