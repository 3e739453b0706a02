/*
 * Talks to a WebDAV server over OkHttp with HTTP Basic credentials, turning PROPFIND listings into
 * folders and books and serving ranged reads, downloads, existence checks and uploads. Every ref
 * it hands out or accepts is a full URL built from the canonical base, with each path segment
 * percent-encoded the same way, so refs from listings compare equal to those built by folderRef
 * and fileRef. PROPFIND replies are parsed by a pull parser into Items, which toBook filters by
 * extension and skipped folders. Blocking network calls run on Dispatchers.IO.
 */
package com.syvefen.readersbooks.remote

import java.io.File
import java.io.IOException
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.time.OffsetDateTime
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.Credentials
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

/** WebDAV backend (Nextcloud/ownCloud/any DAV). Logins are plain HTTP Basic. */
class WebDav(url: String, private val username: String, private val password: String) : Remote {

    /**
     * The slash is added before canonicalising, and canonical keeps the trailing empty segment, so
     * base always ends in '/' and folderRef can append segments directly.
     */
    private val base = canonical(url.trim().let { if (it.endsWith("/")) it else "$it/" })
    private val auth = Credentials.basic(username, password, Charsets.UTF_8)

    override suspend fun roots() = listOf(base)

    // Builds the raw string already encoded as UTF-8 (for OkHttp)
    override fun folderRef(path: String): String {
        var p = base
        // Empty segments are dropped, so "/a//b/" and "a/b" give the same ref. URLEncoder writes a
        // space as '+', which is replaced by %20, while a literal '+' is already %2B and is left
        // alone: "a b/c+d" gives base + "a%20b/c%2Bd/".
        path.split('/').filter { it.isNotEmpty() }.forEach { p += URLEncoder.encode(it, "UTF-8").replace("+", "%20") + "/" }
        return p
    }

    override fun fileRef(folder: String, name: String): String =
        folderRef(folder) + URLEncoder.encode(name, "UTF-8").replace("+", "%20")

    /**
     * Inverse of folderRef: the ref's path below base, with each segment decoded and rejoined with
     * '/'.
     */
    override fun folderPath(ref: String): String =
        relative(ref).split('/').filter { it.isNotEmpty() }.joinToString("/") { decoded(it) }

    // The whole tree of books in one recursive request
    override suspend fun listAll(): List<RemoteBook>? = withContext(Dispatchers.IO) {
        val items = runCatching {
            // The derived client keeps the shared client's settings and only lengthens the read
            // timeout, since an infinite-depth listing can take long to arrive.
            val scan = http.newBuilder().readTimeout(10, TimeUnit.MINUTES).build()
            propfind(base, "infinity", scan)
        }.getOrNull() ?: return@withContext null
        // If none of the folders is nested, the whole tree did not come back, so null is returned
        val flattened = items.any { it.isDir && relative(it.href).count { c -> c == '/' } >= 1 }
        if (!flattened) return@withContext null
        items.filter { !it.isDir }.mapNotNull { it.toBook() }
    }

    // Direct subfolders + books in folder itself (Depth: 1)
    override suspend fun list(folder: String): Listing = withContext(Dispatchers.IO) {
        val items = propfind(folder, "1", http)
        val folders = items
            .filter { it.isDir && !skipFolder(decoded(it.href.trimEnd('/').substringAfterLast('/'))) }
            .map { it.href }
        val books = items.filter { !it.isDir }.mapNotNull { it.toBook() }
        Listing(folders, books)
    }

    private fun Item.toBook(): RemoteBook? {
        val rel = relative(href)
        val name = decoded(rel.substringAfterLast('/'))
        // A name without a dot yields an empty extension and is dropped.
        if (name.substringAfterLast('.', "").lowercase() !in BOOK_EXTENSIONS) return null
        // For "Books/Sci/a.epub" dir is "Books/Sci"; a book at the root has an empty dir.
        val dir = rel.substringBeforeLast('/', "").split('/')
            .filter { it.isNotEmpty() }
            .joinToString("/") { decoded(it) }
        // Any skipped folder along the path hides the book, not only the immediate parent.
        if (dir.split('/').any { skipFolder(it) }) return null
        return RemoteBook(name, dir, href, size, modified, created)
    }

    // The part of href after the connection's root, in the form it came in
    private fun relative(href: String): String {
        val root = URI(base).rawPath.trimEnd('/')
        val path = runCatching { URI(href).rawPath }.getOrDefault(href)
        return path.removePrefix(root).trim('/')
    }

    /** [url] with each path segment decoded and encoded again as [folderRef] encodes. */
    private fun canonical(url: String): String = runCatching {
        val u = URI(url)
        val path = u.rawPath.split('/').joinToString("/") {
            if (it.isEmpty()) it else URLEncoder.encode(decoded(it), "UTF-8").replace("+", "%20")
        }
        "${u.scheme}://${u.rawAuthority}$path"
    }.getOrDefault(url)

    /**
     * URLDecoder reads '+' as a space, so a literal '+' is escaped first to come back as '+'. A
     * malformed escape such as "%zz" returns the input unchanged.
     */
    private fun decoded(s: String): String =
        runCatching { URLDecoder.decode(s.replace("+", "%2B"), "UTF-8") }.getOrElse { s }

    private fun propfind(url: String, depth: String, client: OkHttpClient): List<Item> {
        // Only the four properties parse reads are requested.
        val body = """<?xml version="1.0" encoding="utf-8"?><d:propfind xmlns:d="DAV:"><d:prop><d:resourcetype/><d:getcontentlength/><d:getlastmodified/><d:creationdate/></d:prop></d:propfind>"""
        val req = Request.Builder()
            .url(url)
            .method("PROPFIND", body.toRequestBody("application/xml".toMediaType()))
            .header("Authorization", auth)
            .header("Depth", depth)
            .build()
        client.newCall(req).execute().use { resp ->
            check(resp.code)
            val stream = resp.body?.byteStream() ?: throw IOException("empty answer")
            return parse(stream, url)
        }
    }

    /**
     * created defaults to 0 when the server sends no creation date.
     */
    private class Item(val href: String, val isDir: Boolean, val size: Long, val modified: Long, val created: Long = 0L)

    private fun parse(stream: java.io.InputStream, requested: String): List<Item> {
        val out = mutableListOf<Item>()
        val factory = XmlPullParserFactory.newInstance()
        factory.isNamespaceAware = true
        val parser = factory.newPullParser()
        /**
         * A null encoding lets the parser detect it from the XML declaration.
         */
        parser.setInput(stream, null)

        var href: String? = null
        var isDir = false
        var size = 0L
        var modified = 0L
        var created = 0L
        /**
         * Set only between resourcetype tags, so a "collection" element elsewhere does not mark an
         * entry as a folder.
         */
        var inRes = false
        var evt = parser.eventType
        while (evt != XmlPullParser.END_DOCUMENT) {
            when (evt) {
                XmlPullParser.START_TAG -> when (parser.name) {
                    "response" -> { href = null; isDir = false; size = 0L; modified = 0L; created = 0L }
                    "href" -> href = parser.nextText().trim()
                    "resourcetype" -> inRes = true
                    "collection" -> if (inRes) isDir = true
                    "getcontentlength" -> size = parser.nextText().trim().toLongOrNull() ?: 0L
                    "getlastmodified" -> modified = parseDate(parser.nextText().trim())
                    "creationdate" -> created = parseIso(parser.nextText().trim())
                }
                // Fields are reset at each response start and an Item is emitted at its end, so
                // values never leak between entries; an entry with no href is dropped.
                XmlPullParser.END_TAG -> when (parser.name) {
                    "resourcetype" -> inRes = false
                    "response" -> {
                        val h = href
                        if (h != null) {
                            // Hrefs are usually absolute paths; resolve joins them to the scheme
                            // and host of the requested URL.
                            val abs = runCatching { URI(requested).resolve(h).toString() }
                                .getOrElse {
                                    if (h.startsWith("http")) h
                                    else { val u = URI(requested); "${u.scheme}://${u.rawAuthority}$h" }
                                }
                            // Servers escape different characters ('+', apostrophes, brackets): every
                            // href is re-encoded the way folderRef and fileRef encode, so refs from a
                            // listing, a send and the self entry compare equal.
                            val ref = canonical(abs)
                            // The requested folder itself comes back in its own listing; comparing
                            // canonical forms without trailing slashes removes it.
                            if (ref.trimEnd('/') != canonical(requested).trimEnd('/')) {
                                out += Item(ref, isDir, size, modified, created)
                            }
                        }
                    }
                }
            }
            evt = parser.next()
        }
        return out
    }

    /**
     * An unparseable date gives 0.
     */
    private fun parseDate(s: String): Long =
        runCatching { ZonedDateTime.parse(s, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli() }.getOrDefault(0L)

    /**
     * creationdate is expected in ISO form with offset; an RFC 1123 value is tried next, and
     * failing both gives 0.
     */
    private fun parseIso(s: String): Long =
        runCatching { OffsetDateTime.parse(s).toInstant().toEpochMilli() }.getOrElse { parseDate(s) }

    override suspend fun readRange(ref: String, start: Long?, length: Int, size: Long): Pair<ByteArray, Long>? =
        withContext(Dispatchers.IO) {
            // With no start and no known size, ask for the suffix "bytes=-N" (the last N bytes)
            val st = start ?: if (size > 0) max(0L, size - length) else null
            // With size 1000 and length 300: no start gives st 700 and "bytes=700-999"; start 950
            // clips len to 50, giving "bytes=950-999". With size 0 and no start the request is
            // "bytes=-300".
            val len = if (st != null && size > 0) min(length.toLong(), max(1L, size - st)) else length.toLong()
            val range = if (st == null) "bytes=-$len" else "bytes=$st-${st + len - 1}"
            var attempt = 0
            while (true) {
                try {
                    // identity: the response bytes must match the file's bytes, without compression
                    val req = Request.Builder().url(ref).get()
                        .header("Authorization", auth)
                        .header("Range", range)
                        .header("Accept-Encoding", "identity")
                        .build()
                    return@withContext http.newCall(req).execute().use { resp ->
                        // range start past the end of the file
                        if (resp.code == 416) return@use ByteArray(0) to 0L
                        check(resp.code)
                        if (resp.code != 206) return@use null     // the server cannot serve ranges
                        // From "bytes 700-999/1000" total is 1000; a missing header or "*" gives
                        // 0.
                        val total = resp.header("Content-Range")?.substringAfterLast('/')?.toLongOrNull() ?: 0L
                        (resp.body?.bytes() ?: ByteArray(0)) to total
                    }
                } catch (e: Unauthorized) {
                    throw e  // a refused login is not retried
                } catch (e: IOException) {
                    // Three attempts at most, with pauses of 500 and 1000 ms between them; the
                    // third failure is rethrown.
                    attempt++
                    if (attempt >= 3) throw e
                    delay(attempt * 500L)  // a short pause before asking again
                }
            }
            @Suppress("UNREACHABLE_CODE") null
        }

    override suspend fun download(book: RemoteBook, dest: File) {
        withContext(Dispatchers.IO) {
            val req = Request.Builder().url(book.ref).get().header("Authorization", auth).build()
            http.newCall(req).execute().use { resp ->
                check(resp.code)
                val stream = resp.body?.byteStream() ?: throw IOException("empty answer")
                // dest is overwritten, and both streams are closed even if copying fails.
                stream.use { inp -> dest.outputStream().use { out -> inp.copyTo(out) } }
            }
        }
    }

    override suspend fun exists(ref: String): Boolean = withContext(Dispatchers.IO) {
        // HEAD fetches no body; a 404 means absent, and other codes go through check before true
        // is returned.
        val req = Request.Builder().url(ref).head().header("Authorization", auth).build()
        http.newCall(req).execute().use { resp ->
            if (resp.code == 404) return@use false
            check(resp.code)
            true
        }
    }

    override suspend fun upload(ref: String, file: File) {
        withContext(Dispatchers.IO) {
            val media = "application/octet-stream".toMediaType()
            // A large file takes long to upload, so the write timeout is raised
            val upClient = http.newBuilder().writeTimeout(10, TimeUnit.MINUTES).build()
            val req = Request.Builder().url(ref)
                .put(file.asRequestBody(media))
                .header("Authorization", auth)
                .build()
            upClient.newCall(req).execute().use { resp -> check(resp.code) }
        }
    }
}
