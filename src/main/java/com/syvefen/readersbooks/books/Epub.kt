/*
 * EPUB: META-INF/container.xml names the package document (OPF); its manifest and spine give the
 * reading order, and the nav document (EPUB 3) or the NCX (EPUB 2) the chapter titles. Each spine
 * document goes through Flow with its stylesheets (link and style elements) parsed by Css. Images
 * are keyed by their normalised archive path, which is what ImageStore reads back. A book whose
 * nav shows section titles (span.toc-title), or whose sampled pages carry a category paragraph and
 * an h1, is a magazine: its articles are the chapters that open with an h1.
 */
package com.syvefen.readersbooks.books

import com.syvefen.readersbooks.remote.News
import java.io.File
import java.util.zip.ZipFile

/**
 * Turns an EPUB archive into a Book and serves its pictures. read opens the zip once and hands an
 * Archive to a Reader, whose book() runs fixed steps: find the package document, fill manifest and
 * spine with pack, build the table of contents from the nav document or else the NCX, decide
 * whether the book is a magazine, then feed each spine document through one shared Flow and finish
 * the chapters. images reopens the zip on every lookup. Entry sizes are checked against DOC_LIMIT
 * or IMAGE_LIMIT before reading.
 */
internal object Epub {
    /**
     * 32 shl 20 is 33,554,432 bytes: a document or stylesheet whose declared size is larger is
     * treated as missing.
     */
    private const val DOC_LIMIT = 32L shl 20
    /**
     * 24 shl 20 bytes, the cap for one picture, which images passes to bytes().
     */
    private const val IMAGE_LIMIT = 24L shl 20

    fun read(file: File): Book = ZipFile(file).use { Reader(Archive(it), file).book() }

    /**
     * Each key opens and closes the zip itself, so the store holds no file handle between calls; a
     * missing, directory or oversized entry gives null.
     */
    fun images(file: File): ImageStore = ImageStore { key ->
        ZipFile(file).use { Archive(it).bytes(key, IMAGE_LIMIT) }
    }

    /** A zip with case-insensitive fallback lookups. */
    class Archive(val zip: ZipFile) {
        /**
         * Built on first use; putIfAbsent keeps the first entry in zip order when two names differ
         * only in case.
         */
        private val lower: Map<String, String> by lazy {
            val m = HashMap<String, String>()
            for (e in zip.entries()) m.putIfAbsent(e.name.lowercase(), e.name)
            m
        }

        /**
         * The exact name wins; otherwise a name equal ignoring case, so "OEBPS/Text/Ch1.xhtml" can
         * find "oebps/text/ch1.xhtml". Null when neither matches.
         */
        fun find(path: String): String? =
            if (zip.getEntry(path) != null) path else lower[path.lowercase()]

        fun bytes(path: String, limit: Long = DOC_LIMIT): ByteArray? {
            val name = find(path) ?: return null
            val e = zip.getEntry(name) ?: return null
            // Directories and oversized entries return null just like absent ones, so callers
            // cannot tell them apart.
            if (e.isDirectory || e.size > limit) return null
            return zip.getInputStream(e).use { it.readBytes() }
        }

        fun text(path: String): String? = bytes(path)?.let { Markup.text(it) }
    }

    private class Item(val id: String, val path: String, val type: String, val props: String)
    private class Toc(val path: String, val fragment: String?, val label: String, val category: String?)

    /**
     * manifest, spine, title and spineToc stay empty until pack runs, so book() calls pack before
     * anything reads them.
     */
    private class Reader(val archive: Archive, val file: File) {
        val manifest = LinkedHashMap<String, Item>()
        val spine = ArrayList<Item>()
        var title: String? = null
        var spineToc: String? = null

        fun book(): Book {
            // The container's rootfile comes first; when it is missing or names no existing entry,
            // the first .opf entry in zip order is used.
            val opfPath = container() ?: archive.zip.entries().asSequence().map { it.name }
                .firstOrNull { it.lowercase().endsWith(".opf") }
                ?: throw UnsupportedBookException("EPUB without a package document")
            val opf = archive.text(opfPath) ?: throw UnsupportedBookException("EPUB package document missing: $opfPath")
            pack(Quotes.double(opf), Markup.dirOf(opfPath))
            if (spine.isEmpty()) throw UnsupportedBookException("EPUB with an empty spine")

            // The manifest item whose space-separated properties include the word nav.
            val navItem = manifest.values.firstOrNull { "nav" in it.props.split(' ') }
            val navHtml = navItem?.let { archive.text(it.path) }
            var toc = navHtml?.let { nav(it, Markup.dirOf(navItem.path)) }.orEmpty()
            // The NCX is read only when the nav gave no entries; the spine's toc attribute is
            // preferred over the NCX media type.
            if (toc.isEmpty()) {
                val ncx = spineToc?.let { manifest[it] }
                    ?: manifest.values.firstOrNull { it.type == "application/x-dtbncx+xml" }
                toc = ncx?.let { n -> archive.text(n.path)?.let { ncx(it, Markup.dirOf(n.path)) } }.orEmpty()
            }
            val spinePaths = spine.map { it.path }.toSet()
            // Entries pointing outside the spine are dropped, so the per-document lookups below
            // only see documents that are read.
            toc = toc.filter { it.path in spinePaths }
            val magazine = isMagazine(navHtml)

            val flow = Flow(fb2 = false)
            val landed = LinkedHashMap<String, Flow.Chapter>()
            val sheets = HashMap<String, Css.Sheet>()
            val cssTexts = HashMap<String, String>()
            for (item in spine) {
                val html = archive.text(item.path) ?: continue
                val dir = Markup.dirOf(item.path)
                val entries = toc.filter { it.path == item.path }
                val whole = entries.firstOrNull { it.fragment == null }
                val breaks = LinkedHashMap<String, String>()
                // Fragment entries become chapter breaks, first label per fragment kept. Example:
                // "ch1.xhtml" labelled One and "ch1.xhtml#s2" labelled Two give title One and
                // breaks {s2: Two}.
                for (e in entries) if (e.fragment != null && e !== whole && e.label.isNotEmpty()) breaks.putIfAbsent(e.fragment, e.label)
                val doc = Flow.Doc(
                    html = html,
                    sheet = sheet(html, dir, sheets, cssTexts),
                    image = { a -> image(dir, a["src"] ?: a["href"]) },
                    newChapter = magazine || toc.isEmpty() || whole != null,
                    title = whole?.label?.ifEmpty { null },
                    breaks = breaks,
                )
                // With newChapter false, Flow continues the previous chapter, so untitled
                // documents join the one before them.
                val ch = flow.read(doc)
                // A category the chapter already has is kept; otherwise the whole-document
                // entry's, else the first entry's.
                if (ch.category == null) ch.category = (whole ?: entries.firstOrNull())?.category
                landed[item.path] = ch
            }
            val index = HashMap<Flow.Chapter, Int>()
            val chapters = Flow.finish(flow.chapters, index)
            if (chapters.isEmpty()) throw UnsupportedBookException("EPUB without readable text")
            val where = HashMap<String, Int>()
            // Keys are lowercased paths; a chapter that finish did not index maps to 0.
            for ((path, ch) in landed) where[path.lowercase()] = index[ch] ?: 0
            return Book(title ?: file.nameWithoutExtension, chapters,
                if (magazine) articles(flow.chapters, index) else null, where)
        }

        /**
         * Articles are chapters with blocks, an h1 and an index, one per finished chapter. The
         * category carries forward: a chapter with neither its own category nor a category, kicker
         * or section mark takes the previous article's, starting from "".
         */
        private fun articles(all: List<Flow.Chapter>, index: Map<Flow.Chapter, Int>): Magazine? {
            val out = ArrayList<Magazine.Article>()
            var category = ""
            val seen = HashSet<Int>()
            for (c in all) {
                if (c.blocks.isEmpty()) continue
                val h1 = c.h1 ?: continue
                val at = index[c] ?: continue
                if (!seen.add(at)) continue
                category = c.category ?: c.marks["category"] ?: c.marks["kicker"] ?: c.marks["section"] ?: category
                out.add(Magazine.Article(at, category, c.title ?: h1, c.marks["author"] ?: c.marks["byline"], c.image))
            }
            // Null keeps the Book without a magazine when no chapter qualified.
            return if (out.isEmpty()) null else Magazine(out)
        }

        /** The package document's path from META-INF/container.xml. */
        private fun container(): String? {
            val xml = archive.text("META-INF/container.xml") ?: return null
            val sc = Scanner(Quotes.double(xml))
            while (sc.next()) {
                val tag = sc.tag ?: continue
                if (Scanner.name(tag) == "rootfile" && !Scanner.closing(tag)) {
                    val a = Markup.attributes(tag)
                    val path = a["full-path"] ?: continue
                    // Only a rootfile with full-path and a media type that is absent or contains
                    // "oebps"; find may still give null, which sends book() to its .opf search.
                    if (a["media-type"].let { it == null || it.contains("oebps") }) return archive.find(News.normalize(path))
                }
            }
            return null
        }

        /**
         * One pass over the package document: the first non-empty title, manifest items by id (a
         * repeated id replaces the earlier item), the spine's toc id, and itemref ids in order.
         */
        private fun pack(opf: String, base: String) {
            val sc = Scanner(opf)
            val refs = ArrayList<String>()
            while (sc.next()) {
                val tag = sc.tag ?: continue
                if (Scanner.closing(tag)) continue
                when (Scanner.name(tag)) {
                    "title" -> if (title == null) title = sc.skip("title")?.let(Markup::plain)?.takeIf { it.isNotEmpty() }
                    "item" -> {
                        val a = Markup.attributes(tag)
                        val id = a["id"] ?: continue
                        val href = a["href"] ?: continue
                        val path = Markup.resolve(base, href)
                        manifest[id] = Item(id, archive.find(path) ?: path, a["media-type"].orEmpty().lowercase(), a["properties"].orEmpty())
                    }
                    "spine" -> spineToc = Markup.attributes(tag)["toc"]
                    "itemref" -> Markup.attributes(tag)["idref"]?.let { refs.add(it) }
                }
            }
            val seen = HashSet<String>()
            for (r in refs) {
                val item = manifest[r] ?: continue
                val t = item.type
                // Kept types: none given, anything containing "html", the OEB1 type, or
                // application/xml with an html or .htm path. "image/jpeg" is dropped,
                // "application/xhtml+xml" kept.
                val markup = t.isEmpty() || "html" in t || t == "text/x-oeb1-document" ||
                    (t == "application/xml" && item.path.lowercase().let { it.endsWith("html") || it.endsWith(".htm") })
                // A path already in the spine is skipped, so each document is read once.
                if (!markup || !seen.add(item.path)) continue
                spine.add(item)
            }
        }

        /** Entries of the nav document's toc nav, with the section title (span) they sit under. */
        private fun nav(html: String, dir: String): List<Toc> {
            // The scan covers the nav with a toc type, else the first nav, else the whole text, up
            // to the next closing nav.
            val start = TOC_NAV.find(html)?.range?.first ?: NAV.find(html)?.range?.first ?: 0
            val end = html.indexOf("</nav", start, ignoreCase = true).let { if (it < 0) html.length else it }
            val sc = Scanner(html.substring(start, end))
            val out = ArrayList<Toc>()
            // One slot per open list item, holding the span title seen in it, or null.
            val sections = ArrayList<String?>()
            var href: String? = null
            var label: StringBuilder? = null
            var span: StringBuilder? = null
            while (sc.next()) {
                val tag = sc.tag
                if (tag == null) {
                    val t = Markup.decode(sc.text)
                    // Text goes to the open link's label; only outside a link does it go to an
                    // open span.
                    label?.append(t) ?: span?.append(t)
                    continue
                }
                val closing = Scanner.closing(tag)
                when (Scanner.name(tag)) {
                    "li" -> if (closing) { if (sections.isNotEmpty()) sections.removeAt(sections.size - 1) } else sections.add(null)
                    "a" -> if (!closing) {
                        href = Markup.attributes(tag)["href"]; label = StringBuilder()
                    } else if (label != null) {
                        val h = href
                        val text = Markup.collapse(label.toString())
                        // Links containing "://" lead outside the book and are skipped.
                        if (h != null && !h.contains("://")) {
                            // The section is the nearest title above this entry's own list item.
                            val category = sections.dropLast(1).lastOrNull { it != null }
                            // The fragment is the text after '#', null when empty; "ch2.xhtml#p4"
                            // gives "p4".
                            out.add(Toc(Markup.resolve(dir, h), h.substringAfter('#', "").ifEmpty { null }, text, category))
                        }
                        label = null; href = null
                    }
                    "span" -> if (label == null) {
                        if (!closing) span = StringBuilder()
                        else if (span != null) {
                            val text = Markup.collapse(span.toString())
                            if (text.isNotEmpty() && sections.isNotEmpty()) sections[sections.size - 1] = text
                            span = null
                        }
                    }
                }
            }
            // Paths are mapped to the archive's real names so they equal the spine paths compared
            // in book().
            return out.map { t -> Toc(archive.find(t.path) ?: t.path, t.fragment, t.label, t.category) }
        }

        /** Entries of an NCX, each with its parent point's label as category. */
        private fun ncx(xml: String, dir: String): List<Toc> {
            val sc = Scanner(Quotes.double(xml))
            val out = ArrayList<Toc>()
            // One slot per open navPoint, filled by its first label text; the category is the
            // nearest labelled ancestor.
            val labels = ArrayList<String?>()
            var inMap = false
            var text: StringBuilder? = null
            while (sc.next()) {
                val tag = sc.tag
                if (tag == null) { text?.append(Markup.decode(sc.text)); continue }
                val closing = Scanner.closing(tag)
                when (Scanner.name(tag)) {
                    "navmap" -> inMap = !closing
                    "navpoint" -> if (!inMap) Unit
                        else if (closing) { if (labels.isNotEmpty()) labels.removeAt(labels.size - 1) }
                        else labels.add(null)
                    "text" -> if (inMap && labels.isNotEmpty()) {
                        if (!closing) text = StringBuilder()
                        else {
                            // Only the first text element of a navPoint sets its label.
                            if (labels[labels.size - 1] == null) labels[labels.size - 1] = Markup.collapse(text.toString())
                            text = null
                        }
                    }
                    "content" -> if (inMap && !closing && labels.isNotEmpty()) {
                        val src = Markup.attributes(tag)["src"] ?: continue
                        val path = Markup.resolve(dir, src)
                        // A content tag before any label gets an empty label, which book() will
                        // not use as a break.
                        out.add(Toc(archive.find(path) ?: path, src.substringAfter('#', "").ifEmpty { null },
                            labels.last().orEmpty(), labels.dropLast(1).lastOrNull { it != null }))
                    }
                }
            }
            return out
        }

        /** The news rule of remote/News.kind: toc-title spans in the nav, or category pages with an h1. */
        private fun isMagazine(navHtml: String?): Boolean {
            // Any toc-title span in the nav decides it without sampling pages.
            if (navHtml != null && TOC_TITLE.containsMatchIn(Quotes.double(navHtml))) return true
            if (spine.size < 3) return false
            var hits = 0
            // Samples spine positions size*1/4, 2/4 and 3/4; a spine of 10 gives indices 2, 5 and
            // 7. Two of the three must have a category paragraph and an h1.
            for (frac in 1..3) {
                val page = archive.text(spine[spine.size * frac / 4].path)?.let(Quotes::double) ?: continue
                if (CATEGORY.containsMatchIn(page) && H1.containsMatchIn(page)) hits++
            }
            return hits >= 2
        }

        private fun image(dir: String, src: String?): String? {
            // Inline data, absolute URLs and svg files give no key; otherwise the archive's real
            // entry name, which images() looks up.
            if (src == null || src.startsWith("data:") || "://" in src) return null
            val path = Markup.resolve(dir, src)
            val ext = path.substringAfterLast('.', "").lowercase()
            if (ext == "svg") return null
            return archive.find(path)
        }

        /** A stylesheet's text with its @import rules replaced by the sheets they name. */
        private fun css(path: String, depth: Int): String {
            val text = archive.text(path) ?: return ""
            // Imports nest at most to depth 3; a sheet at depth 4 keeps its @import text as is. An
            // unreadable sheet contributes "".
            if (depth > 3 || "@import" !in text) return text
            // Each import path resolves against the importing sheet's directory.
            return IMPORT.replace(text) { m -> css(Markup.resolve(Markup.dirOf(path), m.groupValues[1]), depth + 1) }
        }

        /** The document's stylesheets, in document order, as one Sheet. */
        private fun sheet(html: String, dir: String, cache: HashMap<String, Css.Sheet>, texts: HashMap<String, String>): Css.Sheet? {
            val parts = ArrayList<String>()
            val keys = StringBuilder()
            // Stylesheets belong in the head; the body is not searched.
            val body = BODY.find(html)?.range?.first ?: html.length
            for (m in STYLES.findAll(html.substring(0, body))) {
                val inline = m.groups[1]
                if (inline != null) {
                    // Inline styles are keyed by hash code, linked sheets by path; equal keys let
                    // later documents reuse one parsed Sheet.
                    parts.add(inline.value); keys.append('#').append(inline.value.hashCode()).append(';')
                    continue
                }
                val a = Markup.attributes(m.value)
                val rel = a["rel"].orEmpty().lowercase()
                // A substring test on rel: "alternate stylesheet" is skipped, "stylesheet" kept.
                if ("stylesheet" !in rel || "alternate" in rel) continue
                val href = a["href"] ?: continue
                val path = Markup.resolve(dir, href)
                // The texts map keeps each sheet's expanded text for the whole book, so a shared
                // sheet is read once.
                val css = texts.getOrPut(path) { css(path, 0) }
                parts.add(css); keys.append(path).append(';')
            }
            if (parts.isEmpty()) return null
            return cache.getOrPut(keys.toString()) {
                val rules = ArrayList<Css.Rule>()
                // rules.size passes the number of rules parsed so far to each part, which keeps
                // document order across parts.
                for (p in parts) rules.addAll(Css.parse(p, rules.size))
                Css.Sheet(rules)
            }
        }
    }

    /**
     * Group 1 holds a style element's content; a link match has no group and goes through the rel
     * check.
     */
    private val STYLES = Regex("<style\\b[^>]*>(.*?)</style\\s*>|<link\\b[^>]*>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
    private val BODY = Regex("<body\\b", RegexOption.IGNORE_CASE)
    private val IMPORT = Regex("""@import\s+(?:url\(\s*)?["']?([^"')\s;]+)["']?\s*\)?[^;]*;""")
    private val TOC_NAV = Regex("<nav\\b[^>]*type\\s*=\\s*[\"'][^\"']*\\btoc\\b", RegexOption.IGNORE_CASE)
    private val NAV = Regex("<nav\\b", RegexOption.IGNORE_CASE)
    /**
     * Matches only a double-quoted class attribute, case-sensitively.
     */
    private val TOC_TITLE = Regex("""<span\b[^>]*class="[^"]*\btoc-title\b""")
    private val CATEGORY = Regex("""<p\b[^>]*class="[^"]*\bcategory\b""", RegexOption.IGNORE_CASE)
    private val H1 = Regex("""<h1\b""", RegexOption.IGNORE_CASE)
}
