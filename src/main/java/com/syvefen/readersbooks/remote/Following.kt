/*
 * Tracks followed remote folders and downloads the books that newly appear in them. Follow state
 * lives in _folders, and every change goes through update, which publishes the new list and writes
 * it to follow.json. fetch starts or joins one coroutine per folder. That coroutine relists the
 * folder, downloads the fresh books one at a time and marks each as seen, then prunes the
 * seen-set. While it runs, _fetching and _failed expose its progress and errors. A folder must be
 * followed before fetch can deliver anything; otherwise the check ends with an empty success.
 */
package com.syvefen.readersbooks.remote

import com.syvefen.readersbooks.App
import com.syvefen.readersbooks.books.Entry
import com.syvefen.readersbooks.data.Settings
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Keeps followed folders' books arriving by themselves: applies the
 * decisions in [Follow] (fresh books, seen-sets, pruning) over the cached
 * index, downloads arrivals through [App.downloads], and persists follow
 * state so it survives restarts.
 */
class Following(private val app: App) {
    private val file = File(app.filesDir, "follow.json")
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * A missing or unparseable file makes the decode throw, and runCatching then starts with no
     * followed folders.
     */
    private val _folders =
        MutableStateFlow(runCatching { json.decodeFromString<FollowState>(file.readText()).folders }.getOrDefault(emptyList()))
    val folders: StateFlow<List<Followed>> = _folders

    /** In-flight checks by folder with their progress. Written/cleared by [fetch]. */
    private val _fetching = MutableStateFlow<Map<String, Fetching>>(emptyMap())
    val fetching: StateFlow<Map<String, Fetching>> = _fetching
    /** Why the last check of each folder stopped early (download error mid-run)
     *  or failed outright, keyed by folder; [fetch] clears its entry when the
     *  next check starts, so a stale failure disappears on its own. */
    private val _failed = MutableStateFlow<Map<String, Throwable>>(emptyMap())
    val failed: StateFlow<Map<String, Throwable>> = _failed
    /**
     * Holds one Deferred per folder and is guarded by locking on the map itself. Completed entries
     * stay in the map until fetch replaces them.
     */
    private val running = HashMap<String, Deferred<Result<List<Entry>>>>()

    /**
     * Synchronising makes the read-modify-write atomic on this instance, so UI calls and fetch
     * coroutines cannot overwrite each other's changes. A failed file write is ignored and the
     * in-memory list still changes.
     */
    @Synchronized
    private fun update(change: (List<Followed>) -> List<Followed>) {
        val next = change(_folders.value)
        _folders.value = next
        runCatching { file.writeText(json.encodeToString(FollowState(next))) }
    }

    fun isFollowed(folder: String) = _folders.value.any { it.folder == folder }

    /** Follow from this moment: books already in [folder] count as seen. */
    fun follow(folder: String) {
        // Empty names and folders that are already followed are ignored, so the list never holds
        // duplicates.
        if (folder.isEmpty() || isFollowed(folder)) return
        val books = app.remote.index.value.books
        update { it + Followed(folder, Follow.firstSeen(books, folder)) }
    }

    fun unfollow(folder: String) = update { l -> l.filter { it.folder != folder } }

    /**
     * The library hook: a book this app downloaded from server [source] was
     * removed. It gets marked seen in every followed folder so it does not
     * come back on its own.
     */
    fun removed(e: Entry) {
        // Entries with no source did not come from a server and are ignored.
        val source = e.source ?: return
        // Updates only when some folder lacks the source. If every folder has already seen it, no
        // file write happens.
        if (_folders.value.any { source !in it.seen })
            update { l -> l.map { it.copy(seen = it.seen + source) } }
    }

    /**
     * The books [f] would fetch next: [Follow.fresh] over [books], skipping
     * sources already on [shelf].
     */
    fun fresh(f: Followed, books: List<RemoteBook>, shelf: List<Entry>): List<RemoteBook> =
        Follow.fresh(books, f, shelf.mapNotNull { it.source }.toSet())

    /** Drop the state of every followed folder. */
    fun forget() = update { emptyList() }

    /**
     * Fetch everything [folders] currently say is new, one at a time. Calls
     * for the same folder share the fetch that is already running.
     */
    fun fetch(s: Settings, folder: String): Deferred<Result<List<Entry>>> {
        synchronized(running) {
            // An active fetch is shared. A finished or cancelled one falls through and a new run
            // starts.
            running[folder]?.takeIf { it.isActive }?.let { return it }
            // The SupervisorJob keeps one folder's failure from cancelling fetches of other
            // folders.
            return scope.async { fetchFolder(s, folder) }.also { running[folder] = it }
        }
    }

    private suspend fun fetchFolder(s: Settings, folder: String): Result<List<Entry>> {
        val out = ArrayList<Entry>()
        // Fresh start: a stale failure from the last run must not linger while
        // this one downloads (and disappears entirely if it now succeeds).
        _failed.update { it - folder }
        _fetching.update { it + (folder to Fetching(0, 0)) }
        try {
            // Relist the folder first; if that fails, report it and stop.
            app.remote.relist(s, folder).exceptionOrNull()?.let { e ->
                _failed.update { it + (folder to e) }
                return Result.failure(e)
            }
            // If the folder was unfollowed while relisting, the run returns an empty success.
            val followed = _folders.value.firstOrNull { it.folder == folder } ?: return Result.success(out)
            // Reversed, and each book marked seen as soon as it arrives: a
            // mid-batch failure then loses at most the book that failed.
            val pending = fresh(followed, app.remote.index.value.books, app.library.books.value).reversed()
            // Show the whole backlog up front. The map is shared across
            // folders; each call only rewrites its own entry.
            _fetching.update { it + (folder to Fetching(0, pending.size)) }
            for (b in pending) {
                app.downloads.fetch(s, b).getOrElse {
                    _failed.update { f -> f + (folder to it) }
                    // Books already downloaded stay downloaded; keep them and
                    // report the failure only when nothing was delivered.
                    return if (out.isEmpty()) Result.failure(it) else Result.success(out)
                }.let {
                    out += it
                    // Marks b.ref as seen right after each download, so a later failure or restart
                    // cannot fetch it again.
                    b.ref.let { ref -> update { l -> l.map { f -> if (f.folder == folder) f.copy(seen = f.seen + ref) else f } } }
                    // One tick per delivered book.
                    _fetching.update { f -> f + (folder to Fetching(out.size, pending.size)) }
                }
            }
            // Prune the seen-set against the index and stamp the check time.
            update { l ->
                l.map { f ->
                    if (f.folder == folder)
                        // Prunes against the index as it stands after the relist. The checked time
                        // is stamped only when every pending book arrived, not on early returns.
                        Follow.prune(f, app.remote.index.value.books).copy(checkedAt = System.currentTimeMillis())
                    else f
                }
            }
            return Result.success(out)
        } finally {
            // Runs on every exit, including failures and cancellation, so the progress entry never
            // outlives the run.
            _fetching.update { it - folder }
        }
    }
}
