/*
 * Carries lists of titles, picture flags and paths read through kotlinx.serialization, plus a key
 * held only in memory.
 */
package com.syvefen.readersbooks.remote

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * Every field has a default, so input missing a field still decodes; key is never written and
 * decodes as empty.
 */
@Serializable
data class FrontPage(
    val titles: List<String> = emptyList(),
    val pictures: List<Boolean> = emptyList(),
    val cover: Boolean = false,
    val paths: List<String> = emptyList(),
    @Transient val key: String = ""
)
