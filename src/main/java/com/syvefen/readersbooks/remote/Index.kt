package com.syvefen.readersbooks.remote

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so encoded data missing fields still decodes; Index() is empty yet
 * complete.
 */
@Serializable
data class Index(
    val scannedAt: Long = 0,
    /** What this index was built from. */
    val source: String = "",
    val books: List<RemoteBook> = emptyList(),
    /** False when a crawl stopped early; [frontier] holds what is left to visit. */
    val complete: Boolean = true,
    /** Pending crawl state so an incomplete index can be resumed. */
    val frontier: List<String> = emptyList(),
    val failed: List<String> = emptyList(),
    val folders: Int = 0,
)
