/*
 * What every request to the drive shares: one OkHttp client, the rule that turns a status code into
 * success or an exception, and which files and folders count as part of a library.
 */
package com.syvefen.readersbooks.remote

import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

/** The one client for the drive and the notes folder; long transfers override its timeouts per call. */
internal val http: OkHttpClient = OkHttpClient.Builder()
    .connectTimeout(20, TimeUnit.SECONDS)
    .readTimeout(60, TimeUnit.SECONDS)
    .writeTimeout(60, TimeUnit.SECONDS)
    .build()

/**
 * Returns for any 2xx. 401 is a wrong login ([Unauthorized]); anything else, 403 included, is an
 * IOException whose message is exactly "HTTP <code>", which callers compare with "HTTP 404".
 */
internal fun check(code: Int) {
    if (code in 200..299) return
    if (code == 401) throw Unauthorized()
    throw IOException("HTTP $code")
}

/** File extensions (lowercase, no dot) the library lists as books. */
internal val BOOK_EXTENSIONS: Set<String> = setOf("epub", "fb2", "mobi", "azw", "azw3", "txt")

/**
 * Folders a scan never enters: hidden ones and the trash and thumbnail folders that servers and
 * NAS boxes keep beside the user's files.
 */
internal fun skipFolder(name: String): Boolean =
    name.startsWith(".") || name.startsWith("@") || name.startsWith("#") || name.startsWith("$") ||
        name.equals("lost+found", ignoreCase = true)
