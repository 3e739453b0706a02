package com.syvefen.readersbooks.data

/**
 * Every setting of the app, as one immutable value. Prefs publishes a new one on each write.
 */
data class Settings(
    // The library account (WebDAV).
    val url: String = "",
    val username: String = "",
    val password: String = "",
    // The notes account; an empty username or password falls back to the library's.
    val notesUrl: String = "",
    val notesUsername: String = "",
    val notesPassword: String = "",
    // Library folders: none chosen means the whole drive.
    val libraryFolders: List<String> = emptyList(),
    val libraryExcluded: List<String> = emptyList(),
    val libraryFoldersAsked: Boolean = false,
    val libraryTopFolders: Boolean = true,
    val librarySubfolders: Boolean = false,
    val librarySort: BookSort = BookSort.NEWEST,
    val allBooksSort: BookSort = BookSort.NEWEST,
    val folderSort: FolderSort = FolderSort.NAME,
    val shelfSort: ShelfSort = ShelfSort.OPENED,
    /** One of [SHELF_KEEP_DAYS]; 0 keeps shelf books for ever. */
    val shelfKeepDays: Int = 0,
    /** The library folder books are sent to; "" is the library's root. */
    val sendFolder: String = "",
    val newsByPeriodical: Boolean = false,
    val newsKiosk: Boolean = false,
    val newsRefresh: Boolean = false,
    /** The reader's text size in sp; 0 means auto. */
    val readerSp: Int = 0,
    val bookSerif: Boolean = true,
    val font: FontChoice = FontChoice.SERIF,
    val textSize: TextSize = TextSize.MEDIUM,
    val keepScreenOn: Boolean = false,
    val haptics: Boolean = true,
    val theme: ThemeMode = ThemeMode.SYSTEM,
) {
    /** The library account is complete: an address, a username and a password. */
    val libraryConfigured: Boolean
        get() = url.isNotBlank() && username.isNotBlank() && password.isNotEmpty()

    /** Some part of the library account has been entered. */
    val libraryStarted: Boolean
        get() = url.isNotBlank() || username.isNotBlank() || password.isNotEmpty()
}
