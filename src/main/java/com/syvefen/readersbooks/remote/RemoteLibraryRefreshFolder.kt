package com.syvefen.readersbooks.remote

import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.collections.ArrayDeque

/** Re-lists the folder tree under [name] into a fresh list in the background (the previous
 *  index stays visible). The walk is bounded, and the folder's books in the index are
 *  replaced only if the walk completed, no scan is running and the index source is still
 *  [source]. */
internal suspend fun RemoteLibrary.refreshFolderLoop(remote: Remote, name: String, source: String) {
    try {
        val root = remote.folderRef(name)
        // Folder missing outright (HTTP 404 on the root): its books are removed from the index.
        var gone = false
        val found = ArrayList<RemoteBook>()
        val queue = ArrayDeque(listOf(root))
        // Breadth-first walk; the cap is checked only between listings, so one folder's books can
        // push found past 20000.
        while (queue.isNotEmpty() && found.size < 20000) {
            val dir = queue.removeFirst()
            val listing = try {
                remote.list(dir)
            } catch (e: IOException) {
                if (dir == root && e.message == "HTTP 404") {
                    gone = true
                    break
                }
                return              // any other failure: keep the old list
            } ?: break              // no listing: stop walking
            // Left-out folders are never entered, as in the walk and the relist.
            queue.addAll(listing.folders.filterNot { Folders.leftOut(excluded, remote.folderPath(it)) })
            found.addAll(listing.books)
        }
        // If a scan started or the index source changed during the walk, the result is discarded.
        if (scanning || _index.value.source != source) return
        val snap = _index.value
        val old = snap.books
        // Folders.under drops subfolders but keeps siblings sharing the prefix, e.g. "a/bc" for
        // "a/b", and takes "" as the root; books in left-out folders stay.
        val updated = old.filterNot { Folders.under(name, it.folder) && !Folders.leftOut(excluded, it.folder) } +
            if (gone) emptyList() else found
        // Saved whenever a book came, went or changed (a file replaced under the same ref), even
        // when the folder ended up empty.
        if (updated.sortedBy { it.ref } != old.sortedBy { it.ref })
            save(snap.copy(books = updated))
    } catch (e: CancellationException) {
        // Rethrown so cancellation is not swallowed by the Throwable catch below.
        throw e
    } catch (_: Throwable) {
        // Best effort: a failed background refresh is ignored.
    } finally {
        // Runs on every exit, including the early returns.
        refreshing = false
    }
}
