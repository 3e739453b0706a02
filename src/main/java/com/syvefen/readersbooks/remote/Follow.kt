/*
 * Decides which remote books in a followed folder count as new. firstSeen seeds a folder's seen
 * set, fresh filters and orders what remains, and prune drops seen refs whose books left the
 * listing. Every method takes the listing and record as values and returns new ones, so callers
 * must store the result.
 */
package com.syvefen.readersbooks.remote

import java.time.Instant
import java.time.ZoneId

/**
 * Follow mode bookkeeping — which remote files count as new.
 *
 * "New" is "in the folder" minus "marked as seen" minus "already on the phone".
 *
 * Pure: the list is whatever is on the server and the folder records are passed in
 * and handed back, so the follow-mode behaviour runs on the plain JVM.
 */
object Follow {

    /**
     * What a folder's history starts as, taken over the books under [folder].
     *
     * Every book is marked as seen except those modified on the same local date (in
     * [zone]) as the newest one. Books without a date count as seen; if the newest
     * book has no date, or there are no books, nothing is marked.
     */
    fun firstSeen(
        books: List<RemoteBook>,
        folder: String,
        zone: ZoneId = ZoneId.systemDefault(),
    ): Set<String> {
        val under = books.filter { Folders.under(folder, it.folder) }
        // An empty folder gives null here, so nothing is marked.
        val latest = under.maxOfOrNull { it.modified } ?: return emptySet()
        // A modified value of zero or less is treated as undated.
        if (latest <= 0L) return emptySet()
        val latestDay = Instant.ofEpochMilli(latest).atZone(zone).toLocalDate()
        // For example, if the newest book is at 23:00 local time, a book from 08:00 that day stays
        // new, while one from the day before is marked seen.
        return under.filterNot {
            // Undated books fail this test, so they are marked seen.
            it.modified > 0 &&
                Instant.ofEpochMilli(it.modified).atZone(zone).toLocalDate() == latestDay
        }.map { it.ref }.toSet()
    }

    /**
     * What is ready for the user: books under the folder that are neither seen nor on
     * the phone, newest first, ties broken by name (descending, case-insensitive).
     */
    fun fresh(
        books: List<RemoteBook>,
        f: Followed,
        onPhone: Set<String>,
    ): List<RemoteBook> = books
        .filter { Folders.under(f.folder, it.folder) && it.ref !in f.seen && it.ref !in onPhone }
        .sortedWith(
            compareByDescending<RemoteBook> { it.modified }
                .thenByDescending { it.name.lowercase() }
        )

    /**
     * Forget marks for books that are no longer listed under the followed folder.
     */
    fun prune(f: Followed, books: List<RemoteBook>): Followed {
        // For example, seen {a, b} with only a still listed becomes {a}.
        val keep = books.filter { Folders.under(f.folder, it.folder) }.map { it.ref }.toSet()
        return f.copy(seen = f.seen.filter { it in keep }.toSet())
    }
}
