package com.syvefen.readersbooks.remote

import com.syvefen.readersbooks.data.BookSort
import com.syvefen.readersbooks.data.FolderSort
import java.text.Normalizer
import java.util.Locale

/** Folder path arithmetic, sorting and search for remote books. A path is "" for the provider root, else slash-joined segments. */
object Folders {

    /** True when folder is parent itself or anywhere beneath it. "" is the provider root, which holds everything. */
    fun under(parent: String, folder: String): Boolean =
        parent.isEmpty() || folder == parent || folder.startsWith("$parent/")

    /** True when the folder falls under any root the user deliberately left out. */
    fun leftOut(excluded: List<String>, folder: String): Boolean =
        excluded.any { it.isNotEmpty() && under(it, folder) }

    /** True when the folder belongs to the library: anywhere when no root chosen or inside one (the transcriptions root always counts), and not inside any root the user left out. */
    fun inLibrary(chosen: List<String>, folder: String, excluded: List<String> = emptyList()): Boolean =
        !leftOut(excluded, folder) &&
            (chosen.isEmpty() || under("transcriptions", folder) || chosen.any { under(it, folder) })

    /** The chosen location a nested subfolder displays under, used to group every folder under its root instead of letting nesting scatter the list. Null when it is itself a root. */
    fun partOf(chosen: List<String>, folder: String): String? =
        chosen.firstOrNull { it != folder && under(it, folder) }
            // Transcriptions is a library root even when it sits outside the chosen tree, so a folder under it groups there rather than scattering.
            ?: if (folder != "transcriptions" && under("transcriptions", folder) && chosen.isNotEmpty()) "transcriptions" else null

    /** The library roots: the single "" provider root with no choice, else the chosen locations plus the transcriptions root. */
    fun roots(chosen: List<String>): List<String> =
        if (chosen.isEmpty()) listOf("") else (chosen + "transcriptions").distinct()

    /** Replaces the books directly in folder with the ones found there, keeping books outside it and books in its subfolders that are still listed. */
    fun merge(books: List<RemoteBook>, folder: String, subfolders: List<String>, found: List<RemoteBook>): List<RemoteBook> {
        // The listed subfolders, held as a set for the membership test below.
        val stale = subfolders.toSet()
        val kept = books.filter {
            // A book in a deeper folder survives only if the child of folder on its path is still
            // listed. Under folder "a", a book in "a/b/c" stays only when "a/b" is in subfolders.
            // Under the root, the child is the top segment.
            it.folder != folder && (!under(folder, it.folder) || (if (folder.isEmpty()) it.folder.substringBefore('/') else "$folder/" + it.folder.removePrefix("$folder/").substringBefore('/')) in stale)
        }
        // Only books directly in folder come from found. Found books in deeper folders are
        // dropped, so subfolder contents come only from kept.
        val scanned = found.filter { it.folder == folder }
        return kept + scanned
    }

    /** The first path segment. */
    fun top(folder: String): String = folder.substringBefore('/')

    /** The relative path of folder under base, with "" for base itself. */
    fun relative(base: String, folder: String): String =
        if (folder == base) "" else if (base.isEmpty()) folder else folder.removePrefix("$base/")

    /** Groups books by folder, or by the folder's top segment when top is set, so a root and everything beneath it reads as one group. */
    fun grouped(books: List<RemoteBook>, top: Boolean): List<Folder> =
        books.groupBy { if (top) top(it.folder) else it.folder }.map { (path, found) ->
            Folder(path, found.size, found.maxOf { it.modified }, if (top) found.map { it.folder }.toSet().size else 1)
        }

    fun sortFolders(folders: List<Folder>, sort: FolderSort): List<Folder> = when (sort) {
        // NAME has no tie-breaker, but sortedBy is stable, so paths that differ only in case keep
        // their input order.
        FolderSort.NAME -> folders.sortedBy { it.path.lowercase() }
        FolderSort.NEWEST -> folders.sortedWith(compareByDescending<Folder> { it.modified }.thenBy { it.path.lowercase() })
        FolderSort.COUNT -> folders.sortedWith(compareByDescending<Folder> { it.count }.thenBy { it.path.lowercase() })
    }

    /** Books whose title, author or folder contains every space-separated term, ignoring case and diacritics. */
    fun search(books: List<RemoteBook>, query: String): List<RemoteBook> {
        // The query goes through the same plain() as the haystack, so both sides match on the same
        // normalised form.
        val terms = plain(query).split(' ').filter { it.isNotEmpty() }
        // A blank query matches nothing rather than every book.
        if (terms.isEmpty()) return emptyList()
        return books.filter { book ->
            val haystack = plain("${book.title} ${book.author} ${book.folder.replace('/', ' ')}")
            // This is a substring test, so "ann" matches "joanna".
            terms.all { haystack.contains(it) }
        }
    }

    private val MARKS = Regex("\\p{M}+")
    private val SEPARATORS = Regex("[\\s_\\-–—.,;:()\\[\\]'’\"«»]+")

    /**
     * NFD splits accented letters into a base letter plus combining marks, and those marks are
     * then stripped. Separators collapse to one space, so "Élan_Vital" becomes "elan vital".
     */
    fun plain(text: String): String =
        MARKS.replace(Normalizer.normalize(text.lowercase(), Normalizer.Form.NFD), "").replace(SEPARATORS, " ").trim()

    /** Orders books by the chosen sort, reading the opened map only for BookSort.OPENED. Name breaks ties in the time-based sorts. */
    fun sortBooks(books: List<RemoteBook>, sort: BookSort, opened: Map<String, Long> = emptyMap()): List<RemoteBook> = when (sort) {
        BookSort.NEWEST -> books.sortedWith(compareByDescending<RemoteBook> { it.modified }.thenBy { it.name.lowercase() })
        BookSort.OLDEST -> books.sortedWith(compareBy<RemoteBook> { it.modified }.thenBy { it.name.lowercase() })
        BookSort.NAME -> books.sortedBy { it.name.lowercase() }
        // Books with an author group by author; those without one sort to the end by title.
        BookSort.AUTHOR -> books.sortedWith(compareBy<RemoteBook> { it.author.isEmpty() }.thenBy { it.author.lowercase() }.thenBy { it.title.lowercase() })
        // A book with no opened entry counts as 0, so it sorts after every opened book.
        BookSort.OPENED -> books.sortedWith(compareByDescending<RemoteBook> { opened[it.ref] ?: 0L }.thenBy { it.name.lowercase() })
    }
}
