/*
 * Runs one worker of a concurrent folder walk. Every reference and collection it takes is shared
 * with its peers and read or written only while holding the shared lock. Each pass claims a path,
 * lists it, then folds the listing into the shared books, queue and counters before claiming
 * again.
 */
package com.syvefen.readersbooks.remote

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * One of the walk's workers. It claims folder paths from the shared [queue], lists each
 * one off the network without the lock held, then folds the result back in under [lock],
 * so only the cheap bookkeeping is serialised. A worker idles while other listings are
 * still in flight, since one of them may yet surface subfolders of its own. It returns
 * once nothing is left to claim, the breadth cap is reached, or the walk has failed
 * fatally.
 *
 * A 404 on one of [roots] or [seeded] sweeps that folder's books instead of counting the
 * folder as failed.
 */
internal class WalkWorker(
    private val lock: Mutex,
    private val library: RemoteLibrary,
    private val remote: Remote,
    private val fatal: Ref.ObjectRef<Throwable?>,
    private val folders: Ref.IntRef,
    private val inFlight: MutableSet<String>,
    private val queue: RemoteLibrary.Walk,
    private val dirty: Ref.BooleanRef,
    private val books: MutableList<RemoteBook>,
    private val failed: MutableList<String>,
    private val roots: List<String>,
    private val seeded: Set<String>,
) {
    suspend fun run() {
        while (true) {
            val path = lock.withLock {
                // A fatal error or the breadth cap stops a worker outright,
                // leaving any unclaimed folders behind.
                if (fatal.element != null || folders.element + inFlight.size >= MAX_WALK) {
                    null
                } else {
                    // The claimed path enters inFlight before the lock is released, so peers that
                    // find the queue empty see pending work and idle instead of returning.
                    queue.next()?.also { inFlight.add(it) }
                        // Nothing queued, but a listing still in flight may enqueue
                        // subfolders: wait rather than stop.
                        ?: if (inFlight.isEmpty()) null else ""
                }
            } ?: return

            // An empty string here is the idle signal from the claim step, not a folder to list.
            if (path.isEmpty()) {
                delay(IDLE_POLL_MS) // outside the critical section: polling holds no lock
                continue
            }

            // The listing runs without the lock, so other workers can claim and fold in results
            // meanwhile.
            val result = library.listWithRetries(remote, path)

            lock.withLock {
                // The path leaves inFlight in the same critical section that enqueues its
                // subfolders, so peers never see the queue and inFlight both empty while work
                // remains.
                inFlight.remove(path)
                result.onSuccess { listing ->
                    listing.folders.filterNot { Folders.leftOut(library.excluded, remote.folderPath(it)) }
                        .forEach { queue.add(it) }
                    // Only successful listings raise this count, so failed folders do not use up
                    // the breadth cap.
                    folders.element++
                    // Subfolders are drawn only from this listing.
                    val merged = Folders.merge(books, remote.folderPath(path),
                        listing.folders.map(remote::folderPath), listing.books)
                    // The merge reads the current books, and the result then replaces the list's
                    // contents in place because peers hold the same list.
                    books.clear()
                    books += merged
                }
                result.onFailure { error ->
                    when {
                        error is Unauthorized -> {
                            // Once set, every worker, this one included, returns at its next
                            // claim.
                            fatal.element = error
                            // Hand this folder back to the queue for a retry.
                            queue.retry(path)
                        }
                        // A seeded folder that is gone: drop the books under it.
                        (path in roots || path in seeded) && error.message == "HTTP 404" -> {
                            // Only a literal 404 counts as the folder being gone.
                            val folder = remote.folderPath(path)
                            books.removeAll { Folders.under(folder, it.folder) }
                        }
                        // Any other failure is recorded and the walk goes on.
                        else -> failed += path
                    }
                }
                // Dirty is set after any outcome, including a recorded failure.
                dirty.element = true
                // Publishing inside the lock keeps the three counts from a single consistent
                // moment.
                library._progress.value = Progress(folders.element, books.size, failed.size)
            }
        }
    }

    /**
     * These limits apply to each worker separately but are checked against shared counts.
     */
    private companion object {
        /** Upper bound on folders listed or in flight during one walk. */
        const val MAX_WALK = 20000

        /**
         * How long a worker with nothing to claim waits before checking again while a
         * peer still has a folder in flight.
         */
        const val IDLE_POLL_MS = 200L
    }
}
