package com.syvefen.readersbooks.books

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * A book's highlights as one JSON file: the sidecar beside a library book on the server, and the
 * local store on the phone. [format] tells such a file from any other JSON.
 *
 * [dirty] is the local store's mark for changes not yet sent. It is written only when true, so a
 * sidecar (which is always built with the default, even with encodeDefaults) never carries it.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class HighlightFile(
    val format: String = FORMAT,
    val highlights: List<Highlight> = emptyList(),
    /** The name the book's notes are filed under. */
    val book: String = "",
    /** The reading position, carried by the sidecar. */
    val position: Position? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val dirty: Boolean = false,
) {
    companion object {
        const val FORMAT = "readers-highlights"
    }
}
