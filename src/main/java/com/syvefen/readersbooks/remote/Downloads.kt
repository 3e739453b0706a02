/*
 * Downloads remote books into the local library one at a time, and publishes in-progress refs and
 * the latest failure as state flows. keep starts a background fetch, fetch reuses an existing
 * library entry for the same ref, or marks the ref pending, waits on the mutex, checks again, then
 * downloads and imports. Failures from keep stay in failed until seen clears them.
 */
package com.syvefen.readersbooks.remote

import com.syvefen.readersbooks.App
import com.syvefen.readersbooks.books.Entry
import com.syvefen.readersbooks.data.Settings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class Downloads(private val app: App) {

    /**
     * SupervisorJob stops one failed launch from cancelling the others in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Serializes downloads so only one runs at a time
    private val one = Mutex()

    /**
     * Refs are added before waiting on the lock and removed in finally; keep reads this to skip
     * repeat requests.
     */
    private val _pending = MutableStateFlow<List<String>>(emptyList())
    val pending: StateFlow<List<String>> = _pending

    /**
     * Holds the latest book and error from a keep launch, or null when there is none.
     */
    private val _failed = MutableStateFlow<Pair<RemoteBook, Throwable>?>(null)

    val failed: StateFlow<Pair<RemoteBook, Throwable>?> = _failed

    fun seen() {
        _failed.value = null
    }

    suspend fun fetch(s: Settings, book: RemoteBook, keep: Boolean = false, again: Boolean = false): Result<Entry> {
        // Unless again forces a new download, this returns the entry already imported from this
        // ref. It marks that entry kept when asked, then reads it again so the result shows the
        // change.
        fun inLibrary(): Result<Entry>? = if (again) null else app.library.bySource(book.ref)?.let {
            if (keep && !it.kept) app.library.setKept(it.id, true)
            Result.success(app.library.get(it.id) ?: it)
        }
        inLibrary()?.let { return it }
        _pending.update { it + book.ref }
        try {
            one.withLock {
                // A fetch of the same book that held the lock meanwhile may have brought it in.
                inLibrary()?.let { return it }
                return withContext(Dispatchers.IO) {
                    runCatching {
                        app.library.importFile(app.remote.fetch(s, book), book.name, book.ref, book.modified, keep)
                            .getOrThrow()
                    }
                }
            }
        } finally {
            _pending.update { it - book.ref }
        }
    }

    fun keep(s: Settings, book: RemoteBook, again: Boolean = false) {
        if (book.ref in _pending.value) return
        scope.launch {
            // A first download is always kept; a re-download stays kept only if the entry was.
            val keep = !again || (app.library.bySource(book.ref)?.kept ?: false)
            fetch(s, book, keep = keep, again = again)
                .onFailure { _failed.value = book to it }
        }
    }

    /**
     * An entry with sourceModified 0 never counts as outdated; a stored value of 100 and a remote
     * value of 200 gives true.
     */
    fun newer(entry: Entry, book: RemoteBook): Boolean =
        entry.sourceModified > 0L && book.modified > entry.sourceModified
}
