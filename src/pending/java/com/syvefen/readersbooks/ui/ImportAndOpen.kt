package com.syvefen.readersbooks.ui

import android.net.Uri
import com.syvefen.readersbooks.App
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Imports the picked file off the main thread, then opens it on success.
internal suspend fun importAndOpen(nav: Nav, app: App, uri: Uri) {
    val r = withContext(Dispatchers.IO) { app.library.import(uri) }
    // The flags are set before navigating, so success and failure both end the importing state.
    nav.importing = false
    nav.importFailed = r.isFailure
    // The route follows the same magazine rule as a tapped shelf row.
    r.getOrNull()?.let { nav.push(if (it.magazine) Screen.Chapters(it.id) else Screen.Book(it.id)) }
}
