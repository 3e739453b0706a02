/*
 * Every two seconds, while the scope is active, checks the dirty flag and, if it is set, builds a
 * snapshot of the walk state and saves it through the library.
 */
package com.syvefen.readersbooks.remote

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// Periodically saves a snapshot of the walk while there are unsaved changes.
internal suspend fun CoroutineScope.walkSaver(
    lock: Mutex,
    library: RemoteLibrary,
    dirty: Ref.BooleanRef,
    idx: Ref.ObjectRef<Index>,
    books: ArrayList<RemoteBook>,
    queue: RemoteLibrary.Walk,
    inFlight: HashSet<String>,
    failed: ArrayList<String>,
    folders: Ref.IntRef,
) {
    while (isActive) {
        delay(2000)
        // The flag is read under the lock, and that lock is released before snapshot is called,
        // which is itself given the lock.
        if (lock.withLock { dirty.element }) library.save(library.snapshot(lock, dirty, idx, books, queue, inFlight, failed, folders, false))
    }
}
