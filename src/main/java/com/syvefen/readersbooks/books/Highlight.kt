package com.syvefen.readersbooks.books

import kotlinx.serialization.Serializable

/**
 * One highlight in a book: a range of one chapter, in the chapter's reading offsets (see
 * [Highlights.chapterText]), with `end` exclusive. A removed highlight stays as a tombstone
 * (`deleted`, text and comment emptied) so that the removal reaches other devices.
 */
@Serializable
data class Highlight(
    val id: String,
    val chapter: Int,
    val start: Int,
    val end: Int,
    /** The quoted text, as it read when the highlight was made. */
    val text: String = "",
    val comment: String = "",
    /** When this highlight last changed (ms since the epoch); the newest copy of an id wins. */
    val updated: Long = 0L,
    val deleted: Boolean = false,
)
