/*
 * Enumerates the UI's screens as a sealed hierarchy, so an exhaustive when must handle each one;
 * argument-free screens are singletons, and data-class screens with equal arguments compare equal.
 */
package com.syvefen.readersbooks.ui

sealed class Screen {
    data object Shelf : Screen()
    data object Library : Screen()
    data object LibraryFolders : Screen()
    data object Search : Screen()
    data object Settings : Screen()
    data object News : Screen()
    data class Periodical(val key: String) : Screen()
    /**
     * Folder(path) equals Folder(path, false), because recursive defaults to false.
     */
    data class Folder(val path: String, val recursive: Boolean = false) : Screen()
    data class Chapters(val id: String) : Screen()
    data class Book(val id: String) : Screen()
    data class SendToLibrary(val id: String) : Screen()
    /**
     * Both arguments default to null, so Issues() with neither set is a valid screen.
     */
    data class Issues(val magazine: String? = null, val folder: String? = null) : Screen()
    data object AllBooks : Screen()
}
