package com.syvefen.readersbooks.remote

import com.syvefen.readersbooks.books.Highlight
import com.syvefen.readersbooks.books.HighlightFile
import com.syvefen.readersbooks.books.Highlights
import com.syvefen.readersbooks.books.Position
import java.net.URLEncoder
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Reads and writes the sidecar file that carries a book's highlights on the server,
 * and keeps a per-book note in the notes folder.
 */
object Sidecar {

    /**
     * Unknown keys are skipped so files with extra fields still load; encodeDefaults writes fields
     * left at their defaults, such as format, which this constructor never sets.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        prettyPrint = true
    }

    /** Percent-encode one path segment the way WebDAV servers expect (no '+' for spaces). */
    fun enc(segment: String): String =
        URLEncoder.encode(segment, "UTF-8").replace("+", "%20")

    /** The result of merging with a server file. [marks] tells whether the merged marks were
        uploaded. [theirs] carries the server's reading position only when it is newer than
        ours and should be adopted locally; null otherwise. */
    class Synced(val merged: List<Highlight>, val marks: Boolean, val theirs: Position?)

    /**
     * Download the sidecar, merge it with our own highlights, and upload the result when
     * the marks changed or our reading position is newer.
     */
    fun sync(
        address: String,
        auth: String,
        bookName: String,
        ours: List<Highlight>,
        position: Position?,
    ): Synced {
        var theirMarks: List<Highlight> = emptyList()
        var theirPos: Position? = null
        var existed = false
        http.newCall(Request.Builder().url(address).get().header("Authorization", auth).build())
            .execute().use { resp ->
                when (resp.code) {
                    404 -> {}
                    else -> {
                        // Set for any non-404 response, so an existing file still gets rewritten
                        // when the merge leaves no marks.
                        existed = true
                        check(resp.code)
                        // An unreadable file is treated like one with no marks.
                        val theirs = runCatching {
                            json.decodeFromString(HighlightFile.serializer(), resp.body?.string().orEmpty())
                        }.getOrNull()
                        // JSON without this format tag counts as having no marks and no position.
                        if (theirs?.format == "readers-highlights") {
                            theirMarks = theirs.highlights
                            theirPos = theirs.position
                        }
                    }
                }
            }
        val marks = Highlights.merge(ours, theirMarks)
        // Upload only when the merge differs from the server's marks, and never create a file just
        // to hold zero marks.
        val wrote = marks != Highlights.merge(theirMarks, emptyList()) &&
                    (marks.isNotEmpty() || existed)
        // Both comparisons are strict, so equal timestamps neither push nor adopt a position.
        val pushPos = position != null && (theirPos == null || position.modified > theirPos.modified)
        val adoptPos = theirPos != null && (position == null || theirPos.modified > position.modified)
        if (wrote || pushPos) {
            val out = json.encodeToString(
                HighlightFile.serializer(),
                HighlightFile(
                    highlights = marks,
                    book = bookName,
                    position = if (pushPos) position else theirPos,
                )
            )
            http.newCall(
                Request.Builder().url(address)
                    .put(out.toRequestBody("application/json".toMediaType()))
                    .header("Authorization", auth).build()
            ).execute().use { check(it.code) }
        }
        return Synced(marks, wrote, if (adoptPos) theirPos else null)
    }

    /** Keep one plain-text note per book current under the notes folder, or delete it when no
        marks are live, so a book whose marks all vanished never leaves a stale note. */
    fun writeNote(
        notesFolder: String,
        auth: String,
        bookName: String,
        all: List<Highlight>,
        language: String,
    ) {
        val dir = notesFolder + enc("Reader's Books") + "/"
        val file = dir + enc(Highlights.noteFileName(bookName))
        if (Highlights.live(all).isEmpty()) {
            // No live marks: delete the note (404 just means it was already gone).
            http.newCall(Request.Builder().url(file).delete().header("Authorization", auth).build())
                .execute().use { r -> if (r.code != 404) check(r.code) }
            return
        }
        http.newCall(
            Request.Builder().url(dir).method("MKCOL", null).header("Authorization", auth).build()
        ).execute().use { r ->
            when (r.code) {
                // 201 means created; 405 and 301 are taken to mean the folder already exists.
                201, 405, 301 -> {}
                else -> check(r.code)
            }
        }
        val body = Highlights.noteText(bookName, all, language)
        http.newCall(
            Request.Builder().url(file)
                .put(body.toRequestBody("text/plain; charset=utf-8".toMediaType()))
                .header("Authorization", auth).build()
        ).execute().use { check(it.code) }
    }
}
