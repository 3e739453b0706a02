/*
 * Keeps each book's highlights in a local store under a SHA-1 key and exchanges them in the
 * background with a library sidecar file and a plain-text notes folder. The public calls `open`,
 * `change`, `adopt`, `place` and `shelf` all lead to `sync`. `sync` guards each key with the
 * `running` and `again` sets, so only one exchange per book runs at a time, and a request that
 * arrives during one causes a single follow-up pass. `exchange` reloads the store after its
 * network work and drops its merge if the local list changed meanwhile. Positions coming back from
 * the sidecar are either saved on the library entry or handed to the reader through `arrived`,
 * which the reader clears with `taken`.
 */
package com.syvefen.readersbooks.remote

import com.syvefen.readersbooks.App
import com.syvefen.readersbooks.books.Entry
import com.syvefen.readersbooks.books.Highlight
import com.syvefen.readersbooks.books.HighlightFile
import com.syvefen.readersbooks.books.Highlights
import com.syvefen.readersbooks.books.Library
import com.syvefen.readersbooks.books.Position
import com.syvefen.readersbooks.data.Settings
import java.io.File
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import okhttp3.Credentials

/**
 * Keeps a book's highlights in a local store and exchanges them in the background
 * with the sidecar file beside a library book and with a plain-text note.
 */
class HighlightSync(private val app: App) {

    /**
     * One file store under the app's files directory, shared by every book and keyed by `key`.
     */
    private val store = HighlightStore(File(app.filesDir, "highlights"))
    /**
     * A SupervisorJob keeps one failed child coroutine from cancelling the other running
     * exchanges.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** The open book's key and its highlights. */
    private val _current = MutableStateFlow<Pair<String, List<Highlight>>?>(null)
    /**
     * Stays null until a book is opened; it carries the key so `exchange` can tell whether the
     * book it merged is the one on screen.
     */
    val current: StateFlow<Pair<String, List<Highlight>>?> = _current

    /**
     * A position from the sidecar for the book being opened, waiting for the reader
     * to take it.
     */
    private val _arrived = MutableStateFlow<Pair<String, Position>?>(null)
    val arrived: StateFlow<Pair<String, Position>?> = _arrived
    /**
     * The reader calls this once it has applied the position, so the same position is not applied
     * twice.
     */
    fun taken() { _arrived.value = null }

    /** Keys with a sync in progress, and those that need another pass once it ends. */
    private val running = HashSet<String>()
    /**
     * Both sets are read and written only while holding the lock on `running`; a key is added to
     * `again` only while it is in `running`.
     */
    private val again = HashSet<String>()
    /** Keys in `again` whose follow-up pass is for a book being opened. */
    private val reopened = HashSet<String>()
    /** Positions the reader handed in for keys in `again`, carried into the follow-up pass. */
    private val carried = HashMap<String, Position>()

    /** Hex SHA-1 of the book's source, or of its id when it has none. */
    fun key(entry: Entry): String =
        MessageDigest.getInstance("SHA-1")
            .digest((entry.source ?: entry.id).toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    /** What is on this device for the book. */
    private fun load(key: String): HighlightFile = store.load(key)

    /**
     * Every write goes through here, so the dirty flag is what later tells `exchange` and `forget`
     * whether the store holds unsent changes.
     */
    private fun save(key: String, highlights: List<Highlight>, dirty: Boolean, book: String = "") =
        store.save(key, highlights, dirty, book)

    /** The reading position recorded on the entry, if it was ever opened. */
    private fun positionOf(entry: Entry): Position? =
        if (entry.opened > 0L)
            /**
             * `opened` marks whether the book was ever opened, and its value also becomes the
             * position's last field, the one read back as `modified`.
             */
            Position(entry.chapter, entry.charOffset, entry.progress, entry.opened)
        else null

    /**
     * Open a book's highlights from the local store and start an exchange in the
     * background. [leftAt] is where the reader last left it here.
     */
    fun open(entry: Entry, leftAt: Position?) {
        val k = key(entry)
        // The stored list is published at once, before any network work, so the reader shows
        // highlights without waiting.
        _current.value = k to load(k).highlights
        // Clears a position left from an earlier book so it cannot be applied to this one.
        _arrived.value = null
        // `opening` lets `exchange` pass a sidecar position to the reader instead of saving it on
        // the entry.
        sync(entry, carrying = leftAt, opening = true)
    }

    /** The reader changed the highlights: store them as dirty and sync. */
    fun change(entry: Entry, highlights: List<Highlight>) {
        val k = key(entry)
        // The list is saved as dirty before syncing, so if the exchange fails the change is still
        // marked for a later pass.
        save(k, highlights, dirty = true, book = bookName(entry))
        _current.value = k to highlights
        sync(entry)
    }

    /**
     * Move a book's highlights onto another book. When the note file name changes,
     * the note under the old name is emptied.
     */
    fun adopt(from: Entry, to: Entry) {
        val oldKey = key(from)
        val newKey = key(to)
        // The old list is read before `move` so the later check can test whether the old note had
        // live highlights.
        val oldHighlights = load(oldKey).highlights
        // When `move` returns null, nothing else happens: no note is emptied and no sync starts.
        val moved = store.move(oldKey, newKey, bookName(to)) ?: return
        if (_current.value?.first == oldKey) _current.value = newKey to moved
        val previous = bookName(from)
        // The old note is emptied only when the two names give different note files and the old
        // note actually held live highlights.
        if (Highlights.noteFileName(previous) != Highlights.noteFileName(bookName(to)) &&
            Highlights.live(oldHighlights).isNotEmpty()
        ) {
            notes(app.prefs.settings.value)?.let { account ->
                scope.launch {
                    // Errors from writing the empty note are swallowed; `sync(to)` still writes
                    // the new note.
                    runCatching {
                        Sidecar.writeNote(
                            account.folder, account.auth, previous,
                            emptyList(), Locale.getDefault().language,
                        )
                    }
                }
            }
        }
        sync(to)
    }

    /**
     * Whether the reader keeps highlights for [entry]: every book of the phone's library has them
     * (a drive book syncs them to its sidecar, another book to its note); a book opened from
     * outside the library has none.
     */
    fun fromLibrary(entry: Entry): Boolean = app.library.get(entry.id) != null

    /** Position pushes waiting for the reader to rest, by key. */
    private val resting = HashMap<String, Job>()

    /**
     * The reader turned a page: once it rests for [PROGRESS_DELAY_MS], the book syncs, which
     * carries the new position to the sidecar.
     */
    fun progressChanged(entry: Entry) {
        val k = key(entry)
        synchronized(resting) {
            resting.remove(k)?.cancel()
            resting[k] = scope.launch {
                delay(PROGRESS_DELAY_MS)
                val mine = synchronized(resting) { resting[k] === coroutineContext[Job] && resting.remove(k) != null }
                if (mine) place(entry.id)
            }
        }
    }

    /** The reader closed [entry]: what waits is sent now. */
    fun close(entry: Entry) {
        synchronized(resting) { resting.remove(key(entry))?.cancel() }
        place(entry.id)
    }

    /** Sync the library book with this id, if it is there. */
    fun place(id: String) {
        // An id that is not in the library is ignored.
        val entry = app.library.get(id) ?: return
        sync(entry)
    }

    /**
     * Sync every book on the shelf. Stale books are removed from the library only
     * once their exchange has settled.
     */
    fun shelf() {
        val books = app.library.books.value
        // The books that count as stale are chosen by the library from the shelf-keep-days
        // setting.
        val stale = Library.stale(books, app.prefs.settings.value.shelfKeepDays)
            .map { it.id }.toSet()
        for (entry in app.library.books.value) {
            if (entry.id in stale) {
                // A stale book is removed only if `settled` returns true; otherwise it stays and
                // is tried again on a later `shelf` call.
                scope.launch { if (settled(entry)) app.library.remove(entry.id) }
            } else {
                sync(entry)
            }
        }
    }

    /** The book was deleted; drop its local file unless a library book still has unsynced changes. */
    fun forget(entry: Entry) {
        val k = key(entry)
        // A book outside the library loses its file even when dirty; a dirty library book keeps
        // its file.
        if (!entry.fromLibrary || !load(k).dirty) store.delete(k)
    }

    /** The name the book's notes are filed under. */
    fun bookName(entry: Entry): String {
        // The name is chosen in this order: sourceName, then the title when there is no source,
        // then the last URL segment, then the remote index name, and finally the title.
        entry.sourceName?.let { return it }
        val source = entry.source ?: return entry.title
        if (source.startsWith("http://") || source.startsWith("https://")) {
            val last = source.substringBefore('?').trimEnd('/').substringAfterLast('/')
            return runCatching {
                // Keep a literal plus instead of decoding it to a space.
                URLDecoder.decode(last.replace("+", "%2B"), "UTF-8")
            }.getOrDefault(last)
        }
        // A source that is not a URL is looked up by ref in the remote index.
        return app.remote.index.value.books.firstOrNull { it.ref == source }?.name
            ?: entry.title
    }

    /** Where a library book's highlights sit and the credentials for that file. */
    private class Place(val address: String, val auth: String)

    private fun sidecar(settings: Settings, entry: Entry): Place? {
        /**
         * A null result means this entry has no sidecar to exchange with.
         */
        if (!entry.fromLibrary || !settings.libraryConfigured) return null
        return Place(
            entry.source + ".highlights.json",
            Credentials.basic(settings.username.trim(), settings.password, Charsets.UTF_8),
        )
    }

    /** Where the phone writes its plain-text notes, and the credentials for that. */
    private class NotesAccount(val folder: String, val auth: String)

    private fun notes(settings: Settings): NotesAccount? {
        val folder = settings.notesUrl.trim()
        if (folder.isEmpty()) return null
        /**
         * Empty notes credentials fall back to the library username and password.
         */
        val user = settings.notesUsername.trim().ifEmpty { settings.username.trim() }
        val password = settings.notesPassword.ifEmpty { settings.password }
        if (user.isEmpty() || password.isEmpty()) return null
        return NotesAccount(
            if (folder.endsWith("/")) folder else "$folder/",
            Credentials.basic(user, password, Charsets.UTF_8),
        )
    }

    /**
     * A book outside the library that has unsynced highlights and a notes account
     * to write them to.
     */
    private fun noteOnly(settings: Settings, entry: Entry, k: String): Boolean =
        !entry.fromLibrary && notes(settings) != null && load(k).dirty

    private fun sync(entry: Entry, carrying: Position? = null, opening: Boolean = false) {
        val k = key(entry)
        val settings = app.prefs.settings.value
        // Returns before taking the lock when there is nowhere to send the highlights.
        if (sidecar(settings, entry) == null && !noteOnly(settings, entry, k)) return
        synchronized(running) {
            // If an exchange is already running for this key, the key is marked in `again` and
            // this call returns; the running exchange starts a follow-up pass when it ends.
            if (!running.add(k)) {
                again.add(k)
                // A book opened while its exchange runs still gets the sidecar's position, and
                // the position it was left at is still sent.
                if (opening) reopened.add(k)
                carrying?.let { carried[k] = it }
                return
            }
        }
        scope.launch {
            exchange(k, entry, settings, carrying, opening)
            // Both keys are removed under one lock, so a concurrent `sync` either sees the key
            // running and sets `again`, or starts a fresh exchange; `chase` is true when `again`
            // held the key.
            val (chase, open, carry) = synchronized(running) {
                running.remove(k)
                Triple(again.remove(k), reopened.remove(k), carried.remove(k))
            }
            // The follow-up re-reads the entry from the library so it works with current data.
            if (chase) app.library.get(entry.id)?.let { sync(it, carry, open) }
        }
    }

    /**
     * Exchange a library book's highlights and report whether it is settled: the
     * exchange succeeded, no other change came in meanwhile and nothing is left dirty.
     */
    suspend fun settled(entry: Entry): Boolean {
        val k = key(entry)
        val settings = app.prefs.settings.value
        if (sidecar(settings, entry) == null) return false
        // If another exchange holds the key, this returns false at once rather than waiting.
        synchronized(running) { if (!running.add(k)) return false }
        // Unlike `sync`, this runs in the caller's coroutine, so the result is known before
        // `shelf` removes the book.
        val done = exchange(k, entry, settings, null, false)
        // A change that came in while this ran means the book is not settled.
        val chase = synchronized(running) { running.remove(k); reopened.remove(k); carried.remove(k); again.remove(k) }
        // Settled means the exchange succeeded, no `sync` call came in during it, and the store is
        // no longer dirty.
        return done && !chase && !load(k).dirty
    }

    /** Merge with the sidecar, write the note, and take what arrives. */
    private suspend fun exchange(
        k: String,
        entry: Entry,
        settings: Settings,
        carrying: Position?,
        opening: Boolean,
    ): Boolean {
        // `before` is the snapshot that every later comparison checks against to detect changes
        // made during the network calls.
        val before = load(k)
        return runCatching {
            val sidecar = sidecar(settings, entry)
            if (sidecar == null) {
                if (noteOnly(settings, entry, k))
                    notes(settings)?.let { account ->
                        Sidecar.writeNote(
                            account.folder, account.auth, bookName(entry),
                            before.highlights, Locale.getDefault().language,
                        )
                        // Clear the dirty flag only if nothing changed meanwhile; the check and
                        // the save hold the store, so no change can come in between them.
                        synchronized(store) {
                            if (load(k).highlights == before.highlights)
                                // Rewriting the same list with dirty set to false marks the note
                                // as delivered.
                                save(k, before.highlights, false, bookName(entry))
                        }
                    }
                // Returns early, so the note-only path still counts as a success.
                return@runCatching
            }
            val onOpen = positionOf(entry)
            // A position the reader passed in (`carrying`) takes priority over the one stored on
            // the entry.
            val marks = Sidecar.sync(
                sidecar.address, sidecar.auth, bookName(entry),
                before.highlights, carrying ?: onOpen,
            )
            // The note is rewritten when local changes were pending, when the sidecar reports
            // `marks`, or when the merge changed the list.
            if (before.dirty || marks.marks || marks.merged != before.highlights)
                notes(settings)?.let { account ->
                    Sidecar.writeNote(
                        account.folder, account.auth, bookName(entry),
                        marks.merged, Locale.getDefault().language,
                    )
                }
            // A change made meanwhile wins over the merge; the check and the save hold the store,
            // so no change can come in between them.
            synchronized(store) {
                if (load(k).highlights != before.highlights) return@runCatching
                if (before.dirty || marks.merged != before.highlights)
                    // Saving here clears the dirty flag; an unchanged, clean list is not written
                    // again.
                    save(k, marks.merged, dirty = false, book = bookName(entry))
            }
            val isCurrent = _current.value?.first == k
            // The reader's list is updated only when the merge changed it and the book is still
            // the current one.
            if (marks.merged != before.highlights && isCurrent)
                _current.value = k to marks.merged
            // A book not open here gets the position saved; an open one being
            // opened hands it to the reader.
            val place = marks.theirs
            if (place != null) {
                // A book that is not open gets the sidecar position saved on its library entry; an
                // open book only receives it while being opened, and otherwise the position is
                // dropped.
                if (!isCurrent)
                    app.library.savePosition(
                        entry.id, place.chapter, place.charOffset, place.progress, place.modified,
                    )
                else if (opening) _arrived.value = k to place
            }
        }.isSuccess
    }

    private companion object {
        /** How long the reader must rest on a page before its position is sent. */
        const val PROGRESS_DELAY_MS = 5_000L
    }

    /** The note text for a book's stored highlights. */
    fun export(entry: Entry): String =
        Highlights.noteText(
            bookName(entry), load(key(entry)).highlights, Locale.getDefault().language,
        )
}
