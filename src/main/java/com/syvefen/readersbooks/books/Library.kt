package com.syvefen.readersbooks.books

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import com.syvefen.readersbooks.data.Settings
import com.syvefen.readersbooks.remote.Index
import java.io.File
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * The books on this phone. Their entries are kept as JSON in the app's files ("library.json"),
 * the book files in a folder of their own ("books"). [books] is ordered newest-opened first
 * (a book never opened counts from when it was added).
 *
 * Every change is written to disk before the call returns; reads are plain and cheap. The
 * callbacks [onRemoved] and [onMoved] run on the calling thread, after the change is saved.
 */
class Library(context: Context) {

    private val resolver = context.contentResolver
    private val dir = File(context.filesDir, "books")
    private val store = File(context.filesDir, "library.json")
    private val lock = Any()

    private val _books = MutableStateFlow(load())
    val books: StateFlow<List<Entry>> = _books.asStateFlow()

    /** Called with a book just removed, its file already gone. */
    var onRemoved: (Entry) -> Unit = {}

    /** Called when a book's source or source name changed, so that what hangs on them (highlights, notes) can follow. */
    var onMoved: (from: Entry, to: Entry) -> Unit = { _, _ -> }

    init {
        dir.mkdirs()
        // Leftovers of imports cut short.
        dir.listFiles { f -> f.name.endsWith(PART) }?.forEach { it.delete() }
    }

    fun get(id: String): Entry? = _books.value.firstOrNull { it.id == id }

    /** The book that came from the library file [ref], if it is on the phone. */
    fun bySource(ref: String): Entry? = _books.value.firstOrNull { it.source == ref }

    /** Where the book's file is. */
    fun file(entry: Entry): File = File(dir, entry.fileName)

    /** The book read from its file. Throws when it can't be read. */
    fun book(entry: Entry): Book {
        val f = file(entry)
        val key = "${entry.fileName}:${entry.format}:${f.length()}:${f.lastModified()}"
        synchronized(cache) { cache[key]?.let { return it } }
        val book = BookFiles.read(f, entry.format)
        synchronized(cache) {
            cache[key] = book
            while (cache.size > CACHED) cache.remove(cache.keys.first())
        }
        return book
    }

    /** A few parsed books, least recently added first. */
    private val cache = LinkedHashMap<String, Book>()

    /** The book's pictures. */
    fun images(entry: Entry): ImageStore = BookFiles.images(file(entry), entry.format)

    /**
     * Copies in the book that [uri] names. When the library already has that book (same file, or
     * same package id and title) the entry already there is the result and nothing is added.
     */
    fun import(uri: Uri): Result<Entry> = runCatching {
        val name = displayName(uri)
        val temp = File.createTempFile("import", PART, dir.also { it.mkdirs() })
        try {
            val input = resolver.openInputStream(uri) ?: throw IOException("cannot open $uri")
            input.use { from -> temp.outputStream().use { from.copyTo(it) } }
            val candidate = describe(temp, name)
            synchronized(lock) {
                _books.value.firstOrNull { BookIdentity.same(it, candidate) }?.let { return@runCatching it }
                place(temp, candidate)
                commit(_books.value + candidate)
            }
            candidate
        } finally {
            temp.delete()
        }
    }

    /**
     * Takes in a book downloaded from the library file [source] (the file is moved in, or
     * deleted when it can't be read). An entry of the same source is replaced, keeping its id
     * and reading position; so is a book on the phone that came from nowhere and is the same
     * book, which then takes this source.
     */
    fun importFile(file: File, name: String, source: String, modified: Long, keep: Boolean): Result<Entry> {
        var moved: Pair<Entry, Entry>? = null
        val result = runCatching {
            try {
                val fresh = describe(file, name)
                synchronized(lock) {
                    val all = _books.value
                    val old = all.firstOrNull { it.source == source }
                        ?: all.firstOrNull { it.source == null && BookIdentity.same(it, fresh) }
                    val entry = (old?.let { fresh.copy(id = it.id, fileName = it.id + "." + fresh.fileName.substringAfterLast('.')) } ?: fresh)
                        .copy(source = source, sourceName = name, sourceModified = modified, kept = keep)
                    val kept = if (old == null) entry else entry.copy(
                        added = old.added,
                        opened = old.opened,
                        chapter = old.chapter,
                        charOffset = old.charOffset,
                        progress = old.progress,
                        places = old.places,
                    )
                    place(file, kept)
                    if (old != null && old.fileName != kept.fileName) this.file(old).delete()
                    commit(if (old == null) all + kept else all.map { if (it.id == old.id) kept else it })
                    if (old != null && (old.source != kept.source || old.sourceName != kept.sourceName)) moved = old to kept
                    kept
                }
            } finally {
                file.delete()
            }
        }
        moved?.let { (from, to) -> onMoved(from, to) }
        return result
    }

    /** Saves where reading stands; [article] also records it as that magazine article's place. */
    fun savePosition(
        id: String,
        chapter: Int,
        char: Int,
        percent: Int,
        modified: Long = System.currentTimeMillis(),
        article: Int? = null,
    ) {
        change(id) { e ->
            val place = Place(chapter.coerceAtLeast(0), char.coerceAtLeast(0))
            e.copy(
                chapter = place.chapter,
                charOffset = place.charOffset,
                progress = percent.coerceIn(0, 100),
                opened = modified,
                places = if (article == null) e.places else e.places + (article to place),
            )
        }
    }

    /** Whether the book stays on the phone through shelf clean-ups. */
    fun setKept(id: String, kept: Boolean) = change(id) { it.copy(kept = kept) }

    /** Removes the book and its file. */
    fun remove(id: String) {
        val entry = synchronized(lock) {
            val entry = get(id) ?: return
            commit(_books.value.filter { it.id != id })
            entry
        }
        file(entry).delete()
        onRemoved(entry)
    }

    /** Ties the book to the library file [ref] named [name], e.g. once it has been sent there. */
    fun link(id: String, ref: String, name: String) {
        var before: Entry? = null
        val after = change(id) { before = it; it.copy(source = ref, sourceName = name) } ?: return
        before?.let { if (it.source != after.source || it.sourceName != after.sourceName) onMoved(it, after) }
    }

    /**
     * Re-points books whose library file is gone from a complete [index] of this account at the
     * file they became: the one of the same size and name, else the only one of the same size and
     * time. Highlights follow through [onMoved].
     */
    fun matchRemote(index: Index, settings: Settings, books: List<Entry>) {
        if (!settings.libraryConfigured || !index.complete || index.books.isEmpty()) return
        val url = settings.url.trim().trimEnd('/')
        if (index.source.isNotEmpty() && !index.source.startsWith(url)) return
        val refs = index.books.mapTo(HashSet()) { it.ref }
        val moves = ArrayList<Pair<Entry, Entry>>()
        synchronized(lock) {
            val taken = _books.value.mapNotNullTo(HashSet()) { it.source }
            for (listed in books) {
                val old = get(listed.id) ?: continue
                val source = old.source ?: continue
                if (!old.fromLibrary || source in refs || !source.startsWith(url) || old.size <= 0) continue
                val sized = index.books.filter { it.size == old.size && it.ref !in taken }
                val match = sized.singleOrNull { it.name == old.sourceName }
                    ?: sized.singleOrNull()?.takeIf { old.sourceModified > 0 && it.modified == old.sourceModified }
                    ?: continue
                val new = old.copy(source = match.ref, sourceName = match.name, sourceModified = match.modified)
                commit(_books.value.map { if (it.id == old.id) new else it })
                taken += match.ref
                moves += old to new
            }
        }
        for ((from, to) in moves) onMoved(from, to)
    }

    /** Applies [edit] to the book with [id] and saves; the changed entry, or null when not here. */
    private fun change(id: String, edit: (Entry) -> Entry): Entry? = synchronized(lock) {
        val old = get(id) ?: return null
        val new = edit(old)
        if (new != old) commit(_books.value.map { if (it.id == id) new else it })
        new
    }

    /** Publishes and saves [all], newest-opened first. Call with the lock held. */
    private fun commit(all: List<Entry>) {
        val sorted = all.sortedByDescending { maxOf(it.opened, it.added) }
        _books.value = sorted
        val tmp = File(store.path + ".tmp")
        tmp.writeText(json.encodeToString(ListSerializer(Entry.serializer()), sorted))
        if (!tmp.renameTo(store)) {
            store.delete()
            if (!tmp.renameTo(store)) throw IOException("cannot write $store")
        }
    }

    private fun load(): List<Entry> {
        if (!store.exists()) return emptyList()
        return runCatching { json.decodeFromString(ListSerializer(Entry.serializer()), store.readText()) }
            .getOrElse {
                // Kept aside rather than overwritten by the next change.
                store.renameTo(File(store.path + ".bad"))
                emptyList()
            }
    }

    /** Reads [file] enough to make its entry: format, title, magazine flag and identity. */
    private fun describe(file: File, name: String): Entry {
        val format = BookFiles.formatOf(file, name)
        val book = BookFiles.read(file, format)
        val id = UUID.randomUUID().toString()
        return Entry(
            id = id,
            fileName = id + "." + format.name.lowercase(),
            title = book.title.trim().ifEmpty { name.substringBeforeLast('.').trim() }.ifEmpty { name },
            format = format,
            added = System.currentTimeMillis(),
            magazine = book.magazine != null,
            size = file.length(),
            fingerprint = BookIdentity.fingerprint(file),
            bookId = BookIdentity.epubId(file, format),
        )
    }

    /** Moves [file] to where [entry] keeps its book. */
    private fun place(file: File, entry: Entry) {
        val target = file(entry)
        dir.mkdirs()
        if (target.exists()) target.delete()
        if (!file.renameTo(target)) {
            file.copyTo(target, overwrite = true)
            file.delete()
        }
    }

    /** The name the content provider gives [uri], else its last path segment. */
    private fun displayName(uri: Uri): String {
        val shown = runCatching {
            resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { c ->
                if (c.moveToFirst() && !c.isNull(0)) c.getString(0) else null
            }
        }.getOrNull()
        return shown?.takeIf { it.isNotBlank() } ?: uri.lastPathSegment?.substringAfterLast('/') ?: "book"
    }

    companion object {
        private const val PART = ".part"
        private const val CACHED = 2
        private const val DAY = 24L * 60 * 60 * 1000

        private val json = Json {
            ignoreUnknownKeys = true
            encodeDefaults = true
        }

        /**
         * The books a shelf clean-up may take off the phone: copies of library books, not kept,
         * neither opened nor added in the last [keepDays] days. None when [keepDays] is 0.
         */
        fun stale(books: List<Entry>, keepDays: Int, now: Long = System.currentTimeMillis()): List<Entry> {
            if (keepDays <= 0) return emptyList()
            val cutoff = now - keepDays * DAY
            return books.filter { it.fromLibrary && !it.kept && maxOf(it.opened, it.added) < cutoff }
        }
    }
}
