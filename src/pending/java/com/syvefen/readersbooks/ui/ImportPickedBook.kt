/*
 * Imports the picked document on the IO dispatcher, then clears the importing flag, records
 * whether the import failed and opens the book if it succeeded.
 */
package com.syvefen.readersbooks.ui

import android.net.Uri

import com.syvefen.readersbooks.App

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun importPickedBook(nav: Nav, app: App, uri: Uri) {
    val entry = withContext(Dispatchers.IO) { app.library.import(uri) }
    nav.importing = false
    nav.importFailed = entry.isFailure
    entry.getOrNull()?.let { openBook(nav, it) }
}
