/*
 * Reads an EPUB's ZIP container through ranged reads and decides whether the book is a news issue.
 * `kind` drives the work: `directory` finds and parses the central directory from the file's tail,
 * and `member` and `bytes` use its entries to fetch one member's local header and data. `kind`
 * then checks the package document, the nav document and sampled spine pages. Each call goes
 * through the caller's `Reader`, and `directory` must run first because every member lookup needs
 * its map.
 */
package com.syvefen.readersbooks.remote

import com.syvefen.readersbooks.books.Quotes
import java.io.ByteArrayOutputStream
import java.net.URLDecoder
import java.time.LocalDate
import java.time.ZoneId
import java.util.zip.Inflater

object News {
    /**
     * Holds the compression method, the compressed size, the local header offset and the
     * uncompressed size, all read from a central directory record.
     */
    class Entry(val method: Int, val compressed: Long, val offset: Long, val size: Long = 0)
    /**
     * With a null start, `read` returns the file's last `length` bytes. The second value is the
     * total file size, and a non-positive value means the tail is treated as starting at offset 0.
     */
    fun interface Reader { suspend fun read(start: Long?, length: Int): Pair<ByteArray, Long>? }

    // Little-endian unsigned reads from ZIP headers
    private fun u16(b: ByteArray, at: Int) = (b[at].toInt() and 0xff) or ((b[at + 1].toInt() and 0xff) shl 8)
    /**
     * For the bytes 01 00 02 00, `u32` gives 1 + (2 shl 16) = 131073.
     */
    private fun u32(b: ByteArray, at: Int) = u16(b, at).toLong() or (u16(b, at + 2).toLong() shl 16)

    // Locates the end-of-central-directory record in the tail and parses the central directory entries
    internal suspend fun directory(read: Reader, tailSize: Int = 64 * 1024): Map<String, Entry>? {
        val (tail, total) = read.read(null, tailSize) ?: return null
        var e = -1
        // Scans backward from the last spot where a 22-byte end record still fits, so the record
        // nearest the end of the file wins.
        for (i in tail.size - 22 downTo 0) if (tail[i] == 0x50.toByte() && tail[i + 1] == 0x4b.toByte() && tail[i + 2] == 5.toByte() && tail[i + 3] == 6.toByte()) { e = i; break }
        if (e < 0) return null
        val dirSize = u32(tail, e + 12)
        val dirOffset = u32(tail, e + 16)
        // For example, with a total of 1,000,000 and a 65,536-byte tail, base is 934,464, so a
        // directory at 950,000 starts at index 15,536 of the tail.
        val base = (if (total <= 0) tail.size.toLong() else total) - tail.size
        val dir =
            if (dirOffset >= base) {
                val at = (dirOffset - base).toInt()
                // The copy is clipped at the tail's end, so a directory that runs past the tail
                // stays partial and parsing stops early.
                tail.copyOfRange(at, minOf(tail.size, at + dirSize.toInt()))
            } else read.read(dirOffset, dirSize.toInt())?.first ?: return null
        val out = HashMap<String, Entry>()
        var at = 0
        while (at + 46 <= dir.size && dir[at] == 0x50.toByte() &&
            dir[at + 1] == 0x4b.toByte() && dir[at + 2] == 1.toByte() && dir[at + 3] == 2.toByte()
        ) {
            val method = u16(dir, at + 10)
            val compr = u32(dir, at + 20)
            val raw = u32(dir, at + 24)
            val name = u16(dir, at + 28)
            val extra = u16(dir, at + 30)
            val comment = u16(dir, at + 32)
            val local = u32(dir, at + 42)
            // A name running past the buffer ends parsing, but entries already read are kept.
            if (at + 46 + name > dir.size) break
            // Names are decoded with the platform default charset, and a duplicate name overwrites
            // the earlier entry.
            out[String(dir, at + 46, name)] = Entry(method, compr, local, raw)
            at += 46 + name + extra + comment
        }
        return out
    }

    /**
     * Returns null when the member is missing, too large, unreadable or uses an unsupported
     * method.
     */
    internal suspend fun member(read: Reader, entries: Map<String, Entry>, wanted: String, limit: Long = 400_000): String? =
        bytes(read, entries, wanted, limit)?.let { Quotes.double(String(it)) }

    internal suspend fun bytes(read: Reader, entries: Map<String, Entry>, wanted: String, limit: Long): ByteArray? {
        // An exact name match is preferred. Otherwise the first case-insensitive match in the
        // map's iteration order is used.
        val hit = if (wanted in entries) wanted else entries.keys.firstOrNull { it.equals(wanted, true) } ?: return null
        val entry = entries[hit]!!
        if (entry.compressed > limit || entry.size > limit) return null
        // Asks for the 30-byte local header, 1024 bytes of room for its name and extra fields, and
        // the compressed data, because the local lengths can differ from the central ones.
        val carry = read.read(entry.offset, (1024 + 30 + entry.compressed).toInt())?.first ?: return null
        if (carry.size < 30 || carry[0] != 0x50.toByte() || carry[1] != 0x4b.toByte() ||
            carry[2] != 3.toByte() || carry[3] != 4.toByte()) return null
        val nameLen = u16(carry, 26)
        val extraLen = u16(carry, 28)
        val start = 30 + nameLen + extraLen
        val payload = carry.copyOfRange(minOf(start, carry.size), minOf(carry.size, start + entry.compressed.toInt()))
        return when (entry.method) {
            0 -> payload
            // Method 8 is raw deflate, which is why the Inflater is built with nowrap set to true.
            8 -> runCatching {
                val inflater = Inflater(true); inflater.setInput(payload)
                val out = ByteArrayOutputStream(); val buffer = ByteArray(16384)
                while (!inflater.finished()) {
                    val n = inflater.inflate(buffer)
                    // Stops when inflate makes no progress, so truncated input returns what was
                    // produced so far.
                    if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) break
                    // Output longer than the declared uncompressed size makes the whole member
                    // null.
                    if (out.size().toLong() + n > entry.size) { inflater.end(); return null }
                    out.write(buffer, 0, n)
                }
                inflater.end(); out.toByteArray()
            }.getOrNull()
            else -> null
        }
    }

    /**
     * For example, `OEBPS/text/../nav.xhtml` becomes `OEBPS/nav.xhtml`, and a `..` at the root is
     * dropped.
     */
    internal fun normalize(path: String): String {
        val out = ArrayList<String>()
        for (part in path.split('/')) {
            if (part.isEmpty() || part == ".") continue
            if (part == "..") { if (out.isNotEmpty()) out.removeAt(out.size - 1); continue }
            out.add(part)
        }
        return out.joinToString("/")
    }

    private val ITEM = Regex("""<item\b[^>]*>""", RegexOption.IGNORE_CASE)
    private val ID = Regex("""\bid="([^"]+)"""")
    private val HREF = Regex("""\bhref="([^"]+)"""")
    private val NAV = Regex("""properties="[^"]*\bnav\b""")
    private val ITEMREF = Regex("""<itemref\b[^>]*idref="([^"]+)"""")
    private val CATEGORY = Regex("""<p\b[^>]*class="[^"]*\bcategory\b""", RegexOption.IGNORE_CASE)
    private val H1 = Regex("""<h1\b""", RegexOption.IGNORE_CASE)
    private val DC_TITLE = Regex("""<dc:title[^>]*>([^<]*)""")
    private val DC_DATE = Regex("""<dc:date[^>]*>\s*(\d{4})-(\d{2})-(\d{2})""")
    private val TOC_TITLE = Regex("""<span\b[^>]*class="[^"]*\btoc-title\b""")
    data class Told(val news: Boolean?, val date: Long, val title: String? = null)

    suspend fun isNews(read: Reader): Boolean? = kind(read).news

    // Decides from the package document, the nav document and sampled spine pages whether the book is a news issue
    suspend fun kind(read: Reader): Told {
        // When the container can't be read, the result is null for news and 0 for the date.
        val dir = directory(read) ?: return Told(null, 0L)
        val opfPath = dir.keys.firstOrNull { it.lowercase().endsWith(".opf") } ?: return Told(null, 0L)
        val opf = member(read, dir, opfPath) ?: return Told(null, 0L)
        val title = DC_TITLE.find(opf)?.groupValues?.get(1)?.let(::unescape)?.trim().orEmpty()
        // The issue date becomes local midnight in epoch milliseconds, and an impossible date such
        // as month 13 gives 0.
        val day = DC_DATE.find(opf)?.let {
            runCatching {
                LocalDate.of(it.groupValues[1].toInt(), it.groupValues[2].toInt(), it.groupValues[3].toInt())
                    .atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
            }.getOrDefault(0L)
        } ?: 0L
        // For example, `OEBPS/content.opf` gives the root `OEBPS/`, against which manifest hrefs
        // are resolved.
        val root = if (opfPath.contains('/')) opfPath.substringBeforeLast('/') + "/" else ""
        val byId = HashMap<String, String>()
        var contentsPath: String? = null
        for (tag in ITEM.findAll(opf)) {
            val attrs = tag.value
            val href = HREF.find(attrs)?.groupValues?.get(1) ?: continue
            // Escapes `+` first so that URLDecoder keeps it as a literal plus, and drops any
            // fragment.
            val target = normalize(root + runCatching { URLDecoder.decode(href.substringBefore('#').replace("+", "%2B"), "UTF-8") }.getOrDefault(href))
            ID.find(attrs)?.let { byId[it.groupValues[1]] = target }
            if (NAV.containsMatchIn(attrs)) contentsPath = target
        }
        // A nav document with a toc-title span is taken as proof of a news issue.
        contentsPath?.let { member(read, dir, it) }?.takeIf { TOC_TITLE.containsMatchIn(it) }?.let { return Told(true, day, title) }
        val spine = ITEMREF.findAll(opf).mapNotNull { byId[it.groupValues[1]] }.toList()
        if (spine.size < 3) return Told(false, day, title)
        var hits = 0
        // Samples the spine at its quarter points, so 10 pages give indexes 2, 5 and 7.
        for (frac in 1..3) {
            val page = member(read, dir, spine[spine.size * frac / 4]) ?: continue
            if (CATEGORY.containsMatchIn(page) && H1.containsMatchIn(page)) hits++
        }
        // At least two of the three sampled pages need both a category paragraph and an h1.
        return Told(hits >= 2, day, title)
    }

    /**
     * Handles only these named entities and `&#39;`. Other entities stay as they are.
     */
    internal fun unescape(s: String) = s.replace("&amp;", "&").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&#39;", "'")

    /**
     * Uses the created time when it is positive, else the modified time.
     */
    fun date(b: RemoteBook): Long = if (b.created > 0) b.created else b.modified

    fun date(b: RemoteBook, issue: Long): Long = if (issue > 0) issue else date(b)
}
