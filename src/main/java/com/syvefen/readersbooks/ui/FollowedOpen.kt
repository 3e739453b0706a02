/*
 * Suspends until the followed folder's fetch completes, then chooses the navigation target from
 * the fetched list.
 */
package com.syvefen.readersbooks.ui

import androidx.compose.runtime.State
import com.syvefen.readersbooks.App
import com.syvefen.readersbooks.data.Settings
import com.syvefen.readersbooks.remote.Followed

/**
 * Open a followed source: fetch its entries and open the book directly when there is only
 * one, otherwise show its issues. Suspends until the followed folder's fetch completes.
 */
internal suspend fun fetchFollowed(app: App, followed: Followed, settings: Settings, nav: Nav) {
    val listed = app.following.fetch(settings, followed.folder).await()
    // Only a successful fetch navigates; an empty list also goes to Issues, and a failure does
    // nothing.
    listed.onSuccess { opened ->
        if (opened.size == 1) openBook(nav, opened.first())
        else nav.push(Screen.Issues(folder = followed.folder))
    }
}
