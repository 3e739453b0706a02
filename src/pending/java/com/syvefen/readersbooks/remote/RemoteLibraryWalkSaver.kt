package com.syvefen.readersbooks.remote

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.collections.ArrayDeque
import kotlin.jvm.internal.Ref

/** Every two seconds while [scope] is active, saves a partial snapshot of the walk
 *  if it is marked dirty. */
internal suspend fun RemoteLibrary.saveWhileActive(
    scope: CoroutineScope, lock: Mutex, dirty: Ref.BooleanRef,
    idx: Ref.ObjectRef<Index>, books: ArrayList<RemoteBook>,
    queue: ArrayDeque<String>, inFlight: HashSet<String>,
    failed: ArrayList<String>, folders: Ref.IntRef
) {
    while (scope.isActive) {
        // Waits before each check; cancellation ends the loop here.
        delay(2000)
        // The flag is read under the lock, which is released before snapshot receives the same
        // non-reentrant Mutex.
        lock.withLock { dirty.element }.let { hasChanges ->
            if (hasChanges) {
                save(snapshot(lock, dirty, idx, books, queue, inFlight, failed, folders, false))
            }
        }
    }
}
