/*
 * Holds every argument of one libraryScreen call and replays that call with a fresh Composer and
 * force value, so the screen can be drawn again with the same inputs.
 */
package com.syvefen.readersbooks.ui

import androidx.compose.runtime.Composer
import com.syvefen.readersbooks.App

/**
 * Calls the library screen again on recomposition, with all the captured arguments.
 */
class LibraryScreenRecompose(
    private val nav: Nav,
    private val app: App,
    private val title: String,
    private val items: List<*>,
    private val subtitle: String,
    private val groups: List<*>,
    private val entries: List<*>,
    private val expanded: Boolean,
    private val searchQuery: String,
    private val downloaded: Map<*, *>,
    private val status: String,
    private val downloadEnabled: Boolean,
    private val content: Function2<*, *, *>,
    private val onPrimary: Function1<*, *>,
    private val onSecondary: Function1<*, *>,
    private val onAppend: Function1<*, *>,
    private val changed: Int,
    private val changed1: Int,
    private val defaults: Int
) : Function2<Composer, Int, Unit> {
    /**
     * Argument order must match libraryScreen's parameter list exactly: the captured changed,
     * changed1 and defaults values come before the composer and force supplied by the caller.
     * Several fields share a type (Strings, Function1s), so reordering them would still compile
     * but would send the wrong value.
     */
    override operator fun invoke(composer: Composer, force: Int): Unit = libraryScreen(nav, app, title, items, subtitle, groups, entries, expanded, searchQuery, downloaded, status, downloadEnabled, content, onPrimary, onSecondary, onAppend, changed, changed1, defaults, composer, force)
}
