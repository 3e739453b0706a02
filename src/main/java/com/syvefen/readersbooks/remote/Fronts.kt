/*
 * Builds a front page from an EPUB-style archive: `front` reads the archive directory, finds the
 * package document, maps manifest ids to archive paths, and scans the largest spine files for
 * `<h1>` titles and first pictures. Archive access goes through the `News` helpers. `picture` adds
 * an extension check and a size cap, and `plain` turns heading markup into text. Markup is read
 * with the regexes below rather than an XML parser, so attributes must be double-quoted, and most
 * attribute names match case-sensitively.
 */
package com.syvefen.readersbooks.remote

import java.net.URLDecoder
import java.util.Locale

object Fronts {

    /**
     * Cap on the articles in a `Front`; the scan stops once this many are collected.
     */
    const val ARTICLES = 3

    // Once the first article is at least this long, a shorter file ends the scan.
    private const val SHORT = 2_000L
    // At most this many spine files are tried.
    private const val TRIES = 7

    // Largest picture read from the archive, in bytes.
    private const val PICTURE_LIMIT = 6_000_000L

    /**
     * `picture` is null when there is no usable picture. `path` is the archive path of the
     * article's spine file.
     */
    class Article(val title: String, val picture: ByteArray?, val path: String = "")
    class Front(val cover: ByteArray?, val articles: List<Article>)

    // Reads the package document of a book and collects its cover and the first few
    // articles that carry an <h1> heading, each with its first picture.
    suspend fun front(read: News.Reader): Front? {
        /**
         * Any missing step (directory, a key ending in `.opf` in any case, or its contents) makes
         * the whole result null.
         */
        val entries = News.directory(read) ?: return null
        val opf = entries.keys.firstOrNull { it.lowercase().endsWith(".opf") } ?: return null
        val text = News.member(read, entries, opf) ?: return null
        /**
         * Hrefs in the package document are relative to its folder, e.g. `OEBPS/content.opf` gives
         * base `OEBPS/`.
         */
        val base = if (opf.contains('/')) opf.substringBeforeLast('/') + "/" else ""

        val items = HashMap<String, String>()
        var nav: String? = null
        var cover: String? = null
        /**
         * Items without an href are skipped. A later item with the same id overwrites the earlier
         * one, and the last nav or cover-image item wins.
         */
        for (m in ITEM.findAll(text)) {
            val tag = m.value
            val path = HREF.find(tag)?.groupValues?.get(1) ?: continue
            val full = News.normalize(base + decoded(path))
            ID.find(tag)?.let { items[it.groupValues[1]] = full }
            if (NAV.containsMatchIn(tag)) nav = full
            if (COVER_ITEM.containsMatchIn(tag)) cover = full
        }
        // Without a cover-image item, a <meta name="cover"> may name the cover's manifest id.
        if (cover == null) {
            COVER_META.find(text)?.let { meta ->
                CONTENT.find(meta.value)?.let { cover = items[it.groupValues[1]] }
            }
        }

        // Spine files linked from the nav document are preferred; if none are, the whole
        // spine is used. Either way the largest files come first.
        val onNav = nav?.let { n ->
            val navBase = if (n.contains('/')) n.substringBeforeLast('/') + "/" else ""
            News.member(read, entries, n)?.let { page ->
                ANCHOR.findAll(page).map { News.normalize(navBase + decoded(it.groupValues[1])) }.toSet()
            }
        } ?: emptySet()
        /**
         * Spine ids missing from the manifest, repeats, the nav file and paths absent from the
         * archive are dropped, so the `getValue` calls below cannot throw.
         */
        val spine = ITEMREF.findAll(text)
            .mapNotNull { items[it.groupValues[1]] }
            .distinct()
            .filter { it != nav && it in entries }
            .toList()
        /**
         * E.g. a spine of files sized 9000, 500 and 3000 bytes with no nav links is tried as 9000,
         * 3000, 500.
         */
        val chosen = spine.filter { it in onNav }.ifEmpty { spine }
            .sortedByDescending { entries.getValue(it).size }
            .take(TRIES)

        val out = mutableListOf<Article>()
        /**
         * Set once, to the size of the first accepted article's file.
         */
        var shortest = 0L
        for (path in chosen) {
            if (out.size >= ARTICLES) break
            // After a long first article, a short file ends the scan.
            if (shortest >= SHORT && entries.getValue(path).size < SHORT) break
            val html = News.member(read, entries, path) ?: continue
            // Files without a heading or with an empty title are skipped but still used up one of
            // the `TRIES`.
            val heading = H1.find(html) ?: continue
            val title = plain(heading.groupValues[1])
            if (title.isEmpty()) continue

            // <img> in HTML, <image href> in SVG; data URIs and external pictures are skipped.
            val pic = IMG.find(html)?.let { it.groupValues[1].ifEmpty { it.groupValues[2] } }
            val dir = if (path.contains('/')) path.substringBeforeLast('/') + "/" else ""
            // With a first file of 9000 bytes, a later 500-byte file ends the loop; a first file
            // of 1500 bytes never does.
            if (out.isEmpty()) shortest = entries.getValue(path).size
            // The picture path is resolved against the article's own folder, not the package base.
            out += Article(title, picture(read, entries, pic?.takeUnless { it.startsWith("data:") || "://" in it }?.let {
                News.normalize(dir + decoded(it))
            }), path)
        }
        /**
         * The cover is read even when no article was found, giving a `Front` with an empty list.
         */
        return Front(picture(read, entries, cover), out)
    }

    private suspend fun picture(read: News.Reader, entries: Map<String, News.Entry>, path: String?): ByteArray? {
        // A path without a dot gives an empty extension and so no picture.
        val ext = path?.substringAfterLast('.', "")?.lowercase() ?: return null
        return if (ext in PICTURES) News.bytes(read, entries, path, PICTURE_LIMIT) else null
    }

    // Turns an HTML fragment into plain text with collapsed whitespace.
    fun plain(html: String): String {
        // Breaks become spaces before other tags are removed, so words split by `<br>` stay apart.
        val text = html.replace(BREAK, " ").replace(TAG, "").replace("&nbsp;", " ")
        // Decimal and hex numeric entities; invalid code points become a space.
        return News.unescape(text.replace(NUMERIC) {
            val spec = it.groupValues[1]
            val code = runCatching {
                if (spec.startsWith("x") || spec.startsWith("X")) spec.substring(1).toInt(16)
                else spec.toInt()
            }.getOrNull()
            // E.g. `&#x41;` gives 65, which is "A". `&#0;` and numbers too large for an `Int` give
            // a space.
            if (code == null || code !in 1..0x10FFFF) " " else String(Character.toChars(code))
        }).replace('\u00a0', ' ').replace(SPACES, " ").trim()
    }

    private val ITEM = Regex("<item\\b[^>]*>", RegexOption.IGNORE_CASE)
    private val ID = Regex("\\bid=\"([^\"]+)\"")
    private val HREF = Regex("\\bhref=\"([^\"]+)\"")
    private val NAV = Regex("properties=\"[^\"]*\\bnav\\b")
    private val COVER_ITEM = Regex("properties=\"[^\"]*\\bcover-image\\b")
    private val COVER_META = Regex("<meta\\b[^>]*name=\"cover\"[^>]*>", RegexOption.IGNORE_CASE)
    private val CONTENT = Regex("\\bcontent=\"([^\"]+)\"")
    /**
     * Matches keep document order, which is the spine's reading order.
     */
    private val ITEMREF = Regex("<itemref\\b[^>]*idref=\"([^\"]+)\"")
    private val H1 = Regex("<h1\\b[^>]*>(.*?)</h1>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
    private val IMG = Regex("<img\\b[^>]*\\bsrc=\"([^\"]+)\"|<image\\b[^>]*\\bhref=\"([^\"]+)\"", RegexOption.IGNORE_CASE)
    private val BREAK = Regex("<br\\b[^>]*>", RegexOption.IGNORE_CASE)
    private val TAG = Regex("<[^>]*>")
    private val SPACES = Regex("\\s+")
    private val NUMERIC = Regex("&#(x[0-9a-fA-F]+|\\d+);")
    /**
     * The match stops at '#', so `ch1.xhtml#s2` yields `ch1.xhtml` and links that are only
     * fragments do not match.
     */
    private val ANCHOR = Regex("<a\\b[^>]*\\bhref=\"([^\"#]+)", RegexOption.IGNORE_CASE)

    // Percent-decodes an href without its fragment, keeping '+' as a plus;
    // falls back to the href as given.
    private fun decoded(path: String): String =
        runCatching { URLDecoder.decode(path.substringBefore('#').replace("+", "%2B"), "UTF-8") }
            .getOrDefault(path)

    private val PICTURES = setOf("jpg", "jpeg", "png", "webp", "gif")
}
