/*
 * Rebuilds one folder's share of the library index by walking its tree on the remote and splicing
 * the result into the saved index.
 */
package com.syvefen.readersbooks.remote

import com.syvefen.readersbooks.data.Settings
import java.io.IOException

/** Lists the folder [name] breadth-first and merges its books into the index. */
suspend fun RemoteLibrary.relistFolder(remote: Remote, name: String, source: String, settings: Settings): Result<Unit> {
    val root = remote.folderRef(name)
    val files = mutableListOf<RemoteBook>()
    // This FIFO queue makes the walk breadth-first.
    val queue = ArrayDeque(listOf(root))
    var rootMissing = false
    // Stops after 20000 books.
    while (queue.isNotEmpty() && files.size < 20000) {
        val folder = queue.removeFirst()
        val listing = try { remote.list(folder) } catch (e: IOException) {
            // A 404 on the root means the folder is gone, so its books are dropped; any other
            // IOException returns a failure and leaves the index unchanged.
            if (folder == root && e.message == "HTTP 404") { rootMissing = true; break }
            return Result.failure(e)
        } ?: break
        // Excluded subfolders are never queued.
        queue += listing.folders.filter { !Folders.leftOut(settings.libraryExcluded, remote.folderPath(it)) }
        files += listing.books
    }
    // Skip when a scan is running or the index now belongs to another source.
    if (scanning || _index.value.source != source) return Result.success(Unit)
    val base = _index.value
    // Books under the folder are replaced by the new listing (none if the folder is gone); left-out ones stay.
    val merged = base.books.filter {
        !(Folders.under(name, it.folder) && !Folders.leftOut(settings.libraryExcluded, it.folder))
    } + (if (rootMissing) emptyList() else files)
    // Save only when the set of books changed.
    if (merged.toSet() != base.books.toSet()) save(base.copy(books = merged))
    return Result.success(Unit)
}
