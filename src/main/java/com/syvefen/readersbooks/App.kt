/*
 * Builds each app-wide service lazily on first access, all sharing the Application context. At
 * startup it forces the settings and the library into existence and cleans up shared credentials.
 * It then wires library removal and move events into highlight and follow state, and starts
 * highlight shelving. Because the callbacks are plain lambdas on the library, any later
 * reassignment of onRemoved or onMoved replaces this wiring.
 */
package com.syvefen.readersbooks

import android.app.Application
import com.syvefen.readersbooks.books.Library
import com.syvefen.readersbooks.data.CredentialsShare
import com.syvefen.readersbooks.data.Prefs
import com.syvefen.readersbooks.remote.Downloads
import com.syvefen.readersbooks.remote.Following
import com.syvefen.readersbooks.remote.FrontStore
import com.syvefen.readersbooks.remote.HighlightSync
import com.syvefen.readersbooks.remote.RemoteLibrary

/**
 * App-wide singletons, created lazily once and reused.
 * They hold the Application context.
 */
class App : Application() {
    /** App settings. */
    val prefs: Prefs by lazy { Prefs(this) }

    /** The on-device library. */
    val library: Library by lazy { Library(this) }

    /** The remote library. */
    val remote: RemoteLibrary by lazy { RemoteLibrary(this) }

    /** Highlight synchronisation. */
    val highlights: HighlightSync by lazy { HighlightSync(this) }

    /** Downloads. */
    val downloads: Downloads by lazy { Downloads(this) }

    /** Followed items. */
    val following: Following by lazy { Following(this) }

    /** Stored fronts. */
    val fronts: FrontStore by lazy { FrontStore(this) }

    override fun onCreate() {
        super.onCreate()
        // Create eagerly at startup.
        prefs
        library
        // Runs before the library callbacks are attached, with the Application as context.
        CredentialsShare.cleanUp(this)
        // A removed book drops its highlights and followed state; a moved one keeps its highlights.
        library.onRemoved = {
            highlights.forget(it)
            following.removed(it)
        }
        // The old and new identities are both passed on, so highlights move with the book instead
        // of being dropped.
        library.onMoved = { from, to -> highlights.adopt(from, to) }
        // Reading highlights here runs its lazy initializer during startup, after the library
        // callbacks exist.
        highlights.shelf()
    }
}
