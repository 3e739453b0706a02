/*
 * The whole settings state is one immutable Settings value held in a MutableStateFlow and loaded
 * from SharedPreferences once, when the object is built. Each setter and set function goes through
 * update, which builds a changed copy under a lock, drops changes that alter nothing, writes every
 * field back in one edit and then publishes the new value. Enums are stored by constant name and
 * string lists as JSON arrays. A key that was never written, or a stored enum name that no longer
 * matches a constant, reads back as the Settings default.
 */
package com.syvefen.readersbooks.data

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

/** Shelf keep-duration options, in days. */
val SHELF_KEEP_DAYS = listOf(0, 30, 90, 180)

/**
 * The app's settings, kept in its SharedPreferences. Every write publishes a new [Settings] on
 * [settings], which the screens collect; a new Prefs over the same context reads back what was
 * written. Nothing here suspends: the writes come from click handlers.
 */
class Prefs(context: Context) {
    // The application context is used, so the store does not keep hold of whatever context was
    // passed in.
    private val store: SharedPreferences =
        context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
    // load runs here, during construction, so store has to be declared above this line.
    private val state = MutableStateFlow(load())

    // A read-only view; only update ever changes state.
    val settings: StateFlow<Settings> = state.asStateFlow()

    // Each property reads the current state, and its setter goes through update, so assigning the
    // value it already has neither writes nor emits.
    var readerSp: Int
        get() = state.value.readerSp
        set(value) = update { copy(readerSp = value) }
    var bookSerif: Boolean
        get() = state.value.bookSerif
        set(value) = update { copy(bookSerif = value) }
    var font: FontChoice
        get() = state.value.font
        set(value) = update { copy(font = value) }
    var textSize: TextSize
        get() = state.value.textSize
        set(value) = update { copy(textSize = value) }
    var keepScreenOn: Boolean
        get() = state.value.keepScreenOn
        set(value) = update { copy(keepScreenOn = value) }
    var haptics: Boolean
        get() = state.value.haptics
        set(value) = update { copy(haptics = value) }
    var shelfKeepDays: Int
        get() = state.value.shelfKeepDays
        set(value) = update { copy(shelfKeepDays = value) }
    // setLibrary also resets this to an empty string when the library account is no longer
    // started.
    var sendFolder: String
        get() = state.value.sendFolder
        set(value) = update { copy(sendFolder = value) }
    var librarySort: BookSort
        get() = state.value.librarySort
        set(value) = update { copy(librarySort = value) }
    var librarySubfolders: Boolean
        get() = state.value.librarySubfolders
        set(value) = update { copy(librarySubfolders = value) }

    /** Fixes the theme to the opposite of what is shown now. */
    fun toggleTheme(currentlyDark: Boolean) =
        update { copy(theme = if (currentlyDark) ThemeMode.LIGHT else ThemeMode.DARK) }

    /**
     * Sets the library account. Blank in all three forgets the library, and with it the folder
     * choices that belonged to that drive.
     */
    fun setLibrary(url: String, username: String, password: String) = update {
        // The URL and username are trimmed, while the password is kept as typed so any spaces in
        // it survive; for example "  host " becomes "host".
        val next = copy(url = url.trim(), username = username.trim(), password = password)
        // When the new account does not count as started, the folder lists, the asked flag and the
        // send folder are cleared in the same update, so a single save and a single emission cover
        // both changes.
        if (next.libraryStarted) next
        else next.copy(
            libraryFolders = emptyList(), libraryExcluded = emptyList(),
            libraryFoldersAsked = false, sendFolder = "",
        )
    }

    // The notes account follows the same trimming rule, but it clears nothing else.
    fun setNotes(url: String, username: String, password: String) =
        update { copy(notesUrl = url.trim(), notesUsername = username.trim(), notesPassword = password) }

    /** The folders the library draws from; empty means the whole drive. */
    fun setLibraryFolders(folders: List<String>) = update { copy(libraryFolders = folders.distinct()) }

    /** The folders left out of the library. */
    fun setLibraryExcluded(folders: List<String>) = update { copy(libraryExcluded = folders.distinct()) }

    // The default is true, so a call with no argument records that the question was asked.
    fun setLibraryFoldersAsked(asked: Boolean = true) = update { copy(libraryFoldersAsked = asked) }
    fun setLibraryTopFolders(top: Boolean) = update { copy(libraryTopFolders = top) }
    fun setFolderSort(sort: FolderSort) = update { copy(folderSort = sort) }
    fun setShelfSort(sort: ShelfSort) = update { copy(shelfSort = sort) }
    fun setAllBooksSort(sort: BookSort) = update { copy(allBooksSort = sort) }
    fun setNewsByPeriodical(on: Boolean) = update { copy(newsByPeriodical = on) }
    fun setNewsRefresh(on: Boolean) = update { copy(newsRefresh = on) }
    fun setNewsKiosk(on: Boolean) = update { copy(newsKiosk = on) }

    // Every change funnels through here: build the next value, skip it if equal, save, then
    // publish.
    private fun update(change: Settings.() -> Settings) {
        // The lock keeps the read-modify-write atomic, so two callers cannot both start from the
        // same old value and lose one of their changes.
        synchronized(this) {
            val next = state.value.change()
            // Settings has copy, so it is a data class and == compares it field by field; an
            // unchanged result returns before disk or collectors are touched.
            if (next == state.value) return
            // Saving comes before publishing, and apply updates the in-memory preferences at once,
            // so a new Prefs made in reaction to the emission already reads the new value.
            save(next)
            state.value = next
        }
    }

    // All fields are written on each change, not only the one that moved; every key here has to
    // match the one load reads.
    private fun save(s: Settings) {
        store.edit()
            .putString(URL, s.url)
            .putString(USERNAME, s.username)
            .putString(PASSWORD, s.password)
            .putString(NOTES_URL, s.notesUrl)
            .putString(NOTES_USERNAME, s.notesUsername)
            .putString(NOTES_PASSWORD, s.notesPassword)
            .putString(LIBRARY_FOLDERS, listText(s.libraryFolders))
            .putString(LIBRARY_EXCLUDED, listText(s.libraryExcluded))
            .putBoolean(LIBRARY_FOLDERS_ASKED, s.libraryFoldersAsked)
            .putBoolean(LIBRARY_TOP_FOLDERS, s.libraryTopFolders)
            .putBoolean(LIBRARY_SUBFOLDERS, s.librarySubfolders)
            .putString(LIBRARY_SORT, s.librarySort.name)
            .putString(ALL_BOOKS_SORT, s.allBooksSort.name)
            .putString(FOLDER_SORT, s.folderSort.name)
            .putString(SHELF_SORT, s.shelfSort.name)
            .putInt(SHELF_KEEP, s.shelfKeepDays)
            .putString(SEND_FOLDER, s.sendFolder)
            .putBoolean(NEWS_BY_PERIODICAL, s.newsByPeriodical)
            .putBoolean(NEWS_KIOSK, s.newsKiosk)
            .putBoolean(NEWS_REFRESH, s.newsRefresh)
            .putInt(READER_SP, s.readerSp)
            .putBoolean(BOOK_SERIF, s.bookSerif)
            .putString(FONT, s.font.name)
            .putString(TEXT_SIZE, s.textSize.name)
            .putBoolean(KEEP_SCREEN_ON, s.keepScreenOn)
            .putBoolean(HAPTICS, s.haptics)
            .putString(THEME, s.theme.name)
            .apply()
    }

    // Each field falls back to the value in a default Settings, so on a fresh install this returns
    // the same as Settings().
    private fun load(): Settings {
        val d = Settings()
        return Settings(
            url = string(URL, d.url),
            username = string(USERNAME, d.username),
            password = string(PASSWORD, d.password),
            notesUrl = string(NOTES_URL, d.notesUrl),
            notesUsername = string(NOTES_USERNAME, d.notesUsername),
            notesPassword = string(NOTES_PASSWORD, d.notesPassword),
            libraryFolders = list(LIBRARY_FOLDERS),
            libraryExcluded = list(LIBRARY_EXCLUDED),
            libraryFoldersAsked = store.getBoolean(LIBRARY_FOLDERS_ASKED, d.libraryFoldersAsked),
            libraryTopFolders = store.getBoolean(LIBRARY_TOP_FOLDERS, d.libraryTopFolders),
            librarySubfolders = store.getBoolean(LIBRARY_SUBFOLDERS, d.librarySubfolders),
            librarySort = enum(LIBRARY_SORT, d.librarySort),
            allBooksSort = enum(ALL_BOOKS_SORT, d.allBooksSort),
            folderSort = enum(FOLDER_SORT, d.folderSort),
            shelfSort = enum(SHELF_SORT, d.shelfSort),
            shelfKeepDays = store.getInt(SHELF_KEEP, d.shelfKeepDays),
            sendFolder = string(SEND_FOLDER, d.sendFolder),
            newsByPeriodical = store.getBoolean(NEWS_BY_PERIODICAL, d.newsByPeriodical),
            newsKiosk = store.getBoolean(NEWS_KIOSK, d.newsKiosk),
            newsRefresh = store.getBoolean(NEWS_REFRESH, d.newsRefresh),
            readerSp = store.getInt(READER_SP, d.readerSp),
            bookSerif = store.getBoolean(BOOK_SERIF, d.bookSerif),
            font = enum(FONT, d.font),
            textSize = enum(TEXT_SIZE, d.textSize),
            keepScreenOn = store.getBoolean(KEEP_SCREEN_ON, d.keepScreenOn),
            haptics = store.getBoolean(HAPTICS, d.haptics),
            theme = enum(THEME, d.theme),
        )
    }

    private fun string(key: String, default: String) = store.getString(key, null) ?: default

    // It matches names with firstOrNull rather than valueOf, so an unknown name falls back to the
    // default instead of throwing; for example, "COUNT" under FolderSort gives FolderSort.COUNT,
    // while "SIZE" gives the default.
    private inline fun <reified E : Enum<E>> enum(key: String, default: E): E =
        store.getString(key, null)?.let { name -> enumValues<E>().firstOrNull { it.name == name } } ?: default

    /** A list keeps its order, which a string set would not; it is stored as a JSON array. */
    private fun list(key: String): List<String> = runCatching {
        // A missing key returns an empty list straight from list. Malformed JSON, or an element
        // that is not a primitive, throws inside runCatching and also gives an empty list.
        Json.parseToJsonElement(store.getString(key, null) ?: return emptyList())
            .jsonArray.map { it.jsonPrimitive.content }
    }.getOrDefault(emptyList())

    // The inverse of list: listOf("a", "b") is stored as the text ["a","b"], which list parses
    // back in the same order.
    private fun listText(list: List<String>) = JsonArray(list.map(::JsonPrimitive)).toString()

    // These key strings are the stored format; renaming one leaves the old value unread, and load
    // then uses the default for that setting.
    private companion object {
        // The name of the SharedPreferences file that holds every key below.
        const val FILE = "settings"
        const val URL = "url"
        const val USERNAME = "username"
        const val PASSWORD = "password"
        const val NOTES_URL = "notes_url"
        const val NOTES_USERNAME = "notes_username"
        const val NOTES_PASSWORD = "notes_password"
        const val LIBRARY_FOLDERS = "library_folders"
        const val LIBRARY_EXCLUDED = "library_excluded"
        const val LIBRARY_FOLDERS_ASKED = "library_folders_asked"
        const val LIBRARY_TOP_FOLDERS = "library_top_folders"
        const val LIBRARY_SUBFOLDERS = "library_subfolders"
        const val LIBRARY_SORT = "library_sort"
        const val ALL_BOOKS_SORT = "all_books_sort"
        const val FOLDER_SORT = "folder_sort"
        const val SHELF_SORT = "shelf_sort"
        const val SHELF_KEEP = "shelf_keep_days"
        const val SEND_FOLDER = "send_folder"
        const val NEWS_BY_PERIODICAL = "news_by_periodical"
        const val NEWS_KIOSK = "news_kiosk"
        const val NEWS_REFRESH = "news_refresh"
        const val READER_SP = "reader_sp"
        const val BOOK_SERIF = "book_serif"
        const val FONT = "font"
        const val TEXT_SIZE = "text_size"
        const val KEEP_SCREEN_ON = "keep_screen_on"
        const val HAPTICS = "haptics"
        const val THEME = "theme"
    }
}
