package com.syvefen.readersbooks.remote

import kotlinx.serialization.Serializable

/**
 * Follow record for one folder.
 *
 * [seen] holds the refs of books the user no longer counts as new.
 */
@Serializable
data class Followed(
    val folder: String,
    val seen: Set<String> = emptySet(),
    /** When the folder was last checked. */
    val checkedAt: Long = 0,
)
