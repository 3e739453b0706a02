/*
 * Runs a worker coroutine that takes books off a shared queue, asks the remote for each book's
 * kind and records the result in the library's kinds map. The queue, sortBusy, _kinds, _sorting
 * and the shared done counter are only touched inside the lock, so several workers can drain one
 * queue together.
 */
package com.syvefen.readersbooks.remote

import java.util.concurrent.CancellationException

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// ── Worker that sorts unsorted books from the queue
internal suspend fun CoroutineScope.sortBooksWorker(
    lock: Mutex,
    queue: ArrayDeque<RemoteBook>,
    library: RemoteLibrary,
    remote: Remote,
    done: Ref.IntRef
) {
    while (isActive) {
        // The book is marked busy in the same locked step that removes it, and an empty queue ends
        // this worker.
        val book = lock.withLock { queue.removeFirstOrNull()?.also { library.sortBusy += it.ref } } ?: return
        val told = try {
            News.kind(RemoteBookReader(remote, book))
        } catch (e: Unauthorized) {
            // Not authorized: drop the remaining queue and stop this worker
            lock.withLock { queue.clear(); library.sortBusy -= book.ref }; return
        } catch (e: CancellationException) { throw e }
          catch (e: Exception) { News.Told(null, 0L) }
        lock.withLock {
            library.sortBusy -= book.ref
            val prev = library._kinds.value[book.ref]
            // Count failed attempts while the book is unchanged
            val tries = if (told.news != null) 0
                else if (prev != null && prev.modified == book.modified) prev.tries + 1 else 1
            // With no answer from the remote, a kind from kindOf whose news is true is reused,
            // with its title emptied, instead of a new record.
            val fromText = library.kindOf(book).takeIf { told.news == null && it?.news == true }
            library._kinds.value = library._kinds.value + (book.ref to (fromText?.copy(title = "")
                ?: Kind(book.size, book.modified, told.news, tries, told.date, RemoteLibrary.KIND_VERSION, told.title ?: "")))
            done.element++
            library._sorting.value = done.element to maxOf(library._sorting.value?.second ?: 0, done.element)
            // Kinds are saved after every 25 finished books, such as at 25 and 50.
            if (done.element % 25 == 0) library.saveKinds()
        }
    }
}
