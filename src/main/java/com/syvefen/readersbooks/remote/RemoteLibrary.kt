/*
 * The library on the drive: an index of its books kept as JSON in the app's files, built by a scan
 * (one whole-tree listing where the server gives it, else a walk by WalkWorker with a snapshot
 * every 2 s through walkSaver), kept fresh by relist and refreshFolder, and read by the screens
 * through shown, folders, books and the news lists. Each book's Kind (news or not) is kept beside
 * it in a second JSON file, found by sortBooks. Every call that reaches the drive builds its
 * WebDav from the settings it is given.
 */
package com.syvefen.readersbooks.remote

import com.syvefen.readersbooks.App
import com.syvefen.readersbooks.data.Settings
import java.io.File
import java.io.IOException
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

class RemoteLibrary(private val app: App) {
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val indexFile = File(app.filesDir, "remote-index.json")
    private val kindsFile = File(app.filesDir, "remote-kinds.json")
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    internal val _index = MutableStateFlow(read(indexFile) { json.decodeFromString(Index.serializer(), it) } ?: Index())
    val index: StateFlow<Index> = _index

    /** Null when no scan is running. */
    internal val _progress = MutableStateFlow<Progress?>(null)
    val progress: StateFlow<Progress?> = _progress

    private val _error = MutableStateFlow<Throwable?>(null)
    /** Why the last scan stopped ([Unauthorized] for a wrong login); cleared when a scan starts. */
    val error: StateFlow<Throwable?> = _error

    /** Each book's kind, by ref. */
    internal val _kinds = MutableStateFlow(
        read(kindsFile) { json.decodeFromString(KINDS, it) } ?: emptyMap()
    )
    val kinds: StateFlow<Map<String, Kind>> = _kinds

    /** (done, total) while sortBooks runs, else null. */
    internal val _sorting = MutableStateFlow<Pair<Int, Int>?>(null)
    val sorting: StateFlow<Pair<Int, Int>?> = _sorting

    internal val _newsRefreshing = MutableStateFlow(false)
    val newsRefreshing: StateFlow<Boolean> = _newsRefreshing

    @Volatile internal var scanning = false
        private set
    @Volatile internal var refreshing = false
    /** The settings' left-out folders, copied when a scan or refresh starts. */
    @Volatile internal var excluded: List<String> = emptyList()
        private set
    /** Refs a sort worker is reading; touched only under the sort lock. */
    internal val sortBusy: MutableSet<String> = HashSet()

    /** Bumped by every scan and by accountChanged: a scan that is no longer current saves nothing. */
    private val generation = AtomicInteger()
    private var scanJob: Job? = null
    private var sortJob: Job? = null
    private var refreshJob: Job? = null
    private var newsJob: Job? = null
    private val sortLock = Mutex()
    /** One sortBooks at a time, so two never queue the same book. */
    private val sortRun = Mutex()
    /** The last library sources seen (source → magazine), for [kindOf]. */
    @Volatile private var known: Map<String, Boolean> = emptyMap()

    // ── Files

    private fun <T> read(file: File, decode: (String) -> T): T? =
        runCatching { decode(file.readText()) }.getOrNull()

    private fun write(file: File, text: String) {
        runCatching {
            val tmp = File(file.path + ".tmp")
            tmp.writeText(text)
            if (!tmp.renameTo(file)) { file.writeText(text); tmp.delete() }
        }
    }

    /** Publish [index] and write it to the app's files. */
    internal fun save(index: Index) = synchronized(indexFile) {
        _index.value = index
        write(indexFile, json.encodeToString(Index.serializer(), index))
    }

    /** Write the kinds; callers hold the sort lock. */
    internal fun saveKinds() = synchronized(kindsFile) {
        write(kindsFile, json.encodeToString(KINDS, _kinds.value))
    }

    // ── Account

    private fun remoteFor(s: Settings): Remote = WebDav(s.url, s.username.trim(), s.password)

    /** What an index built with [s] comes from: the address and the user. */
    private fun source(s: Settings): String =
        s.url.trim().trimEnd('/') + "/|" + s.username.trim()

    /** Whether the index was built from this account. */
    fun matches(settings: Settings): Boolean = _index.value.source == source(settings)

    // ── Scan

    /**
     * Start a scan unless one runs. [again] walks from the roots; otherwise an interrupted index
     * goes on from its frontier and a finished one with failed folders retries only those.
     */
    fun requestScan(settings: Settings, again: Boolean) {
        if (!settings.libraryConfigured) return
        synchronized(this) {
            if (scanJob?.isActive == true) return
            val token = generation.incrementAndGet()
            scanning = true
            excluded = settings.libraryExcluded
            _error.value = null
            _progress.value = Progress(0, 0)
            scanJob = scope.launch {
                var ok = false
                try {
                    ok = scan(settings, again, token)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    if (token == generation.get()) _error.value = e
                } finally {
                    if (token == generation.get()) {
                        scanning = false
                        _progress.value = null
                    }
                }
                // Beside the scan job, once it has ended, so a scan can be asked for while the books are sorted.
                val scan = coroutineContext.job
                if (ok) sortJob = scope.launch { scan.join(); sortBooks(settings, librarySources()) }
            }
            // A scan cancelled before it started never reaches its finally.
            scanJob?.invokeOnCompletion {
                if (token == generation.get()) {
                    scanning = false
                    _progress.value = null
                }
            }
        }
    }

    /** A rescan from the roots after the chosen folders changed, with no questions asked. */
    fun syncQuietly(settings: Settings) = requestScan(settings, true)

    /** Stop the scan; what it found so far is saved as an incomplete index. */
    fun cancel() {
        scanJob?.cancel()
    }

    /** The account changed: stop everything under way and forget the last error. */
    fun accountChanged() {
        generation.incrementAndGet()
        listOfNotNull(scanJob, sortJob, refreshJob, newsJob).forEach { it.cancel() }
        scanning = false
        refreshing = false
        _newsRefreshing.value = false
        _progress.value = null
        _error.value = null
    }

    /** Sign out: stop, and drop the index, the kinds and the followed folders. */
    fun forget() {
        accountChanged()
        save(Index())
        indexFile.delete()
        _kinds.value = emptyMap()
        kindsFile.delete()
        app.following.forget()
    }

    /** Runs one scan; true when it finished with every folder listed and no fatal error. */
    private suspend fun scan(settings: Settings, again: Boolean, token: Int): Boolean {
        val remote = remoteFor(settings)
        val source = source(settings)
        val old = _index.value.takeIf { it.source == source && it.scannedAt > 0 }
        val roots = Folders.roots(settings.libraryFolders).map(remote::folderRef)
        val resume = !again && old != null && !old.complete && old.frontier.isNotEmpty()
        val retry = !again && old != null && old.complete && old.failed.isNotEmpty()
        if (!resume && !retry) {
            remote.listAll()?.let { books ->
                if (token == generation.get()) {
                    save(Index(System.currentTimeMillis(), source, books, true,
                        folders = books.map { it.folder }.distinct().size))
                }
                return true
            }
        }
        val lock = Mutex()
        val fatal = Ref.ObjectRef<Throwable?>()
        val folders = Ref.IntRef().apply { element = if (resume || retry) old!!.folders else 0 }
        val inFlight = HashSet<String>()
        val queue = Walk()
        val seeds = when {
            resume -> old!!.frontier
            retry -> old!!.failed
            else -> roots
        }
        seeds.forEach(queue::add)
        val dirty = Ref.BooleanRef()
        val books = ArrayList(when {
            resume || retry -> old!!.books
            // A new walk keeps what it already knows, so the list does not empty while it runs;
            // every listed folder replaces its own books. Books outside the library stay known, for Library folders.
            else -> old?.books.orEmpty()
        })
        val failed = ArrayList(if (resume) old!!.failed else emptyList())
        val idx = Ref.ObjectRef<Index>().apply { element = (old ?: Index()).copy(source = source) }
        val seeded = if (resume || retry) seeds.toSet() else emptySet()
        try {
            coroutineScope {
                val saver = launch { walkSaver(lock, this@RemoteLibrary, dirty, idx, books, queue, inFlight, failed, folders) }
                List(WORKERS) {
                    launch {
                        WalkWorker(lock, this@RemoteLibrary, remote, fatal, folders, inFlight, queue,
                            dirty, books, failed, roots, seeded).run()
                    }
                }.joinAll()
                saver.cancel()
            }
        } finally {
            withContext(NonCancellable) {
                val complete = lock.withLock { fatal.element == null && queue.isEmpty() && inFlight.isEmpty() }
                if (token == generation.get()) {
                    save(snapshot(lock, dirty, idx, books, queue, inFlight, failed, folders, complete))
                    fatal.element?.let { _error.value = it }
                }
            }
        }
        return fatal.element == null
    }

    /** The walk's state as an index, taken under [lock]; it becomes the new [idx]. */
    internal suspend fun snapshot(
        lock: Mutex,
        dirty: Ref.BooleanRef,
        idx: Ref.ObjectRef<Index>,
        books: ArrayList<RemoteBook>,
        queue: Walk,
        inFlight: HashSet<String>,
        failed: ArrayList<String>,
        folders: Ref.IntRef,
        complete: Boolean,
    ): Index = lock.withLock {
        dirty.element = false
        idx.element.copy(
            scannedAt = System.currentTimeMillis(),
            books = books.toList(),
            complete = complete,
            frontier = queue.pending() + inFlight,
            failed = failed.distinct(),
            folders = folders.element,
        ).also { idx.element = it }
    }

    /** One folder's listing, tried up to 3 times; failures come back as values, never thrown. */
    internal suspend fun listWithRetries(remote: Remote, ref: String): Result<Listing> {
        var attempt = 0
        while (true) {
            try {
                return Result.success(remote.list(ref))
            } catch (e: CancellationException) {
                throw e
            } catch (e: IOException) {
                // A wrong login or a client error will not change on a retry.
                if (e is Unauthorized || e.message?.startsWith("HTTP 4") == true || ++attempt >= 3) return Result.failure(e)
                delay(attempt * 500L)
            } catch (e: Exception) {
                return Result.failure(e)
            }
        }
    }

    /** The folders a walk has still to list, each ref once. Used under the walk's lock. */
    internal class Walk {
        private val queue = ArrayDeque<String>()
        private val seen = HashSet<String>()

        fun next(): String? = queue.removeFirstOrNull()

        /** Queue [ref] unless this walk has queued it before. */
        fun add(ref: String) {
            if (seen.add(ref)) queue.addLast(ref)
        }

        /** Hand [ref] back, first in line. */
        fun retry(ref: String) {
            seen.add(ref)
            queue.addFirst(ref)
        }

        fun pending(): List<String> = queue.toList()

        fun isEmpty(): Boolean = queue.isEmpty()
    }

    // ── Relist and refresh

    /** List [folder] (a path) and its subfolders again and splice them into the index. */
    suspend fun relist(settings: Settings, folder: String): Result<Unit> =
        try {
            relistFolder(remoteFor(settings), folder, source(settings), settings)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }

    /** Refresh the folder where new books land ([REFRESHED]) in the background. */
    fun refreshFolder(settings: Settings) {
        if (!settings.libraryConfigured) return
        synchronized(this) {
            if (refreshing || scanning) return
            refreshing = true
            excluded = settings.libraryExcluded
            val job = scope.launch { refreshFolderLoop(remoteFor(settings), REFRESHED, source(settings)) }
            refreshJob = job
            job.invokeOnCompletion { synchronized(this) { if (refreshJob === job) refreshing = false } }
        }
    }

    // ── Browse

    /** The index's books inside the chosen folders and outside the left-out ones. */
    fun shown(settings: Settings): List<RemoteBook> =
        _index.value.books.filter { Folders.inLibrary(settings.libraryFolders, it.folder, settings.libraryExcluded) }

    fun folders(settings: Settings): List<Folder> =
        Folders.sortFolders(Folders.grouped(shown(settings), settings.libraryTopFolders), settings.folderSort)

    /** Every folder of the index with its count, whatever the settings. */
    fun knownFolders(): List<Folder> = Folders.grouped(_index.value.books, false)

    fun books(settings: Settings, path: String, withSubs: Boolean): List<RemoteBook> =
        shown(settings).filter { if (withSubs) Folders.under(path, it.folder) else it.folder == path }

    fun hasSubfolders(settings: Settings, path: String): Boolean =
        shown(settings).any { it.folder != path && Folders.under(path, it.folder) }

    // ── Download and send

    /** Download [book] to a file of its own in the cache, for Library.importFile. */
    suspend fun fetch(s: Settings, book: RemoteBook): File = withContext(Dispatchers.IO) {
        val dir = File(app.cacheDir, "downloads").apply { mkdirs() }
        // Files an import left behind an hour ago are no one's any more.
        val old = System.currentTimeMillis() - 3_600_000
        dir.listFiles()?.filter { it.lastModified() < old }?.forEach { it.delete() }
        val dest = File(dir, UUID.randomUUID().toString() + "." + book.extension.ifEmpty { "bin" })
        val part = File(dest.path + ".part")
        try {
            remoteFor(s).download(book, part)
            if (!part.renameTo(dest)) throw IOException("cannot keep ${book.name}")
        } finally {
            part.delete()
        }
        dest
    }

    /** Upload [file] as [name] into [folder] (a path) and add it to the index. */
    suspend fun send(settings: Settings, folder: String, name: String, file: File): RemoteBook {
        val remote = remoteFor(settings)
        val ref = remote.fileRef(folder, name)
        remote.upload(ref, file)
        val book = RemoteBook(name, folder, ref, file.length(), System.currentTimeMillis(), 0)
        synchronized(indexFile) {
            val now = _index.value
            if (now.source == source(settings)) save(now.copy(books = now.books.filter { it.ref != ref } + book))
        }
        return book
    }

    // ── News

    private fun librarySources(): Map<String, Boolean> =
        app.library.books.value.mapNotNull { e -> e.source?.let { it to e.magazine } }.toMap()

    /** A kind known without reading the drive: a downloaded copy that the library took for a magazine. */
    internal fun kindOf(book: RemoteBook): Kind? =
        if (known[book.ref] == true) Kind(book.size, book.modified, true, 0, 0L, KIND_VERSION) else null

    private fun stale(k: Kind?, b: RemoteBook): Boolean =
        k == null || k.size != b.size || k.modified != b.modified || k.version < KIND_VERSION ||
            (k.news == null && k.tries < MAX_TRIES)

    /**
     * Find the kind of every shown EPUB whose kind is missing or out of date, by ranged reads of
     * its package and nav. [known] maps library sources to their magazine flag.
     */
    internal suspend fun sortBooks(settings: Settings, known: Map<String, Boolean>) = sortRun.withLock {
        this.known = known
        val remote = remoteFor(settings)
        val queue = ArrayDeque<RemoteBook>()
        sortLock.withLock {
            val kinds = _kinds.value
            shown(settings).filter { it.extension == "epub" && it.ref !in sortBusy && stale(kinds[it.ref], it) }
                .forEach(queue::add)
        }
        if (queue.isEmpty()) return@withLock
        _sorting.value = 0 to queue.size
        val done = Ref.IntRef()
        try {
            coroutineScope {
                List(SORTERS) { launch { sortBooksWorker(sortLock, queue, this@RemoteLibrary, remote, done) } }.joinAll()
            }
        } finally {
            withContext(NonCancellable) { sortLock.withLock { saveKinds() } }
            _sorting.value = null
        }
    }

    /** Relist the folders news comes from, then sort what is new. */
    fun refreshNews(settings: Settings, known: Map<String, Boolean>) {
        if (!settings.libraryConfigured) return
        synchronized(this) {
            if (_newsRefreshing.value) return
            _newsRefreshing.value = true
            val kinds = _kinds.value
            val folders = _index.value.books
                .filter { it.ref in known || kinds[it.ref]?.news == true }
                .map { it.folder }.distinct()
            val job = scope.launch { refreshNewsFolders(folders, settings, known) }
            newsJob = job
            job.invokeOnCompletion { synchronized(this) { if (newsJob === job) _newsRefreshing.value = false } }
        }
    }

    fun issueDate(b: RemoteBook, kinds: Map<String, Kind>): Long = News.date(b, kinds[b.ref]?.date ?: 0L)

    fun issueTitle(b: RemoteBook, kinds: Map<String, Kind>): String? = kinds[b.ref]?.title

    /** The shown books that are news issues, newest first. */
    fun news(settings: Settings, kinds: Map<String, Kind>): List<RemoteBook> =
        shown(settings).filter { kinds[it.ref]?.news == true }
            .sortedWith(compareByDescending<RemoteBook> { issueDate(it, kinds) }.thenBy { it.name.lowercase() })

    fun periodicals(settings: Settings, kinds: Map<String, Kind>): List<Periodical> =
        Periodicals.group(news(settings, kinds), { kinds[it.ref]?.title }, { issueDate(it, kinds) })

    internal companion object {
        val KINDS = MapSerializer(String.serializer(), Kind.serializer())
        /** Folders listed at once during a walk. */
        const val WORKERS = 4
        /** Books read at once while sorting. */
        const val SORTERS = 3
        /** What SortBooksWorker writes as Kind.version; older kinds are read again. */
        const val KIND_VERSION = 2
        /** Reads of an unchanged book that gave no answer before it is left alone. */
        const val MAX_TRIES = 3
        /** The folder refreshFolder lists: where transcriptions and other new books land. */
        const val REFRESHED = "transcriptions"
    }
}
