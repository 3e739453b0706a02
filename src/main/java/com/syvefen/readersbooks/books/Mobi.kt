/*
 * MOBI (and PalmDOC): a PalmDB whose record 0 holds the PalmDOC header, the MOBI header and the
 * EXTH metadata, followed by the text records (uncompressed or PalmDOC-compressed, each with its
 * trailing entries removed) and the image records. The text is Mobipocket HTML and goes through
 * Flow like EPUB's markup: <mbp:pagebreak/> starts a chapter, <img recindex="N"> is picture N,
 * the ImageStore key "N". KF8-only files (azw3) are read best-effort from the raw markup of
 * their first flow, each skeleton file a chapter, the fragments in stored order; kindle:embed
 * pictures take the same keys. Text may be stored plain, PalmDOC- or HUFF/CDIC-compressed; DRM
 * is refused. A PalmDOC text (TEXtREAd) reads as plain text.
 */
package com.syvefen.readersbooks.books

import java.io.File
import java.io.RandomAccessFile
import java.nio.charset.Charset

/**
 * Two entry points share the PalmDB helpers below: read loads the whole file and builds a Book,
 * while images reads one picture record from disk per request.
 */
internal object Mobi {
    /**
     * 128 shl 20 is 134,217,728 bytes; read checks this before loading the whole file into memory.
     */
    private const val LIMIT = 128L shl 20

    /**
     * The whole file held in memory, with the PalmDB header fields read at fixed offsets; record i
     * spans offsets[i] up to offsets[i+1], and the last record runs to the end of data.
     */
    private class Pdb(val data: ByteArray) {
        /**
         * Eight bytes from offset 60; read accepts only "BOOKMOBI" or "TEXtREAd" here.
         */
        val type = String(data, 60, 8, Charsets.ISO_8859_1)
        /**
         * Cut at the first NUL with underscores turned to spaces; read uses it as the last title
         * fallback before the file name.
         */
        val name = String(data, 0, 32, Charsets.ISO_8859_1).substringBefore('\u0000').replace('_', ' ').trim()
        val count = u16(data, 76)
        /**
         * Each record-list entry is 8 bytes, of which only the first four, a big-endian offset,
         * are used.
         */
        val offsets = IntArray(count) { u32(data, 78 + 8 * it).toInt() }

        /**
         * Returns a copy. Out-of-range indices and inverted or overlong offsets throw
         * UnsupportedBookException, so callers can pass indices taken from the header unchecked.
         */
        fun record(i: Int): ByteArray {
            if (i < 0 || i >= count) throw UnsupportedBookException("MOBI record $i missing")
            val start = offsets[i]
            val end = if (i + 1 < count) offsets[i + 1] else data.size
            if (start < 0 || end > data.size || end < start) throw UnsupportedBookException("MOBI record $i broken")
            return data.copyOfRange(start, end)
        }
    }

    /** Record 0: what the text and the pictures need. */
    private class Header(val pdb: Pdb) {
        /**
         * Every field below is read from this one copy of record 0; constructing a Header throws
         * if record 0 is missing.
         */
        val r0 = pdb.record(0)
        val compression = u16(r0, 0)
        /**
         * Length of the decoded text; read uses it both to size the buffer and to cut the output.
         */
        val textLength = u32(r0, 4)
        val textRecords = u16(r0, 8)
        val encryption = u16(r0, 12)
        /**
         * Without "MOBI" at offset 16, the fields below keep their defaults: encoding 1252,
         * version 0, firstImage -1, extraFlags 0, and no EXTH.
         */
        val mobi = r0.size >= 24 && String(r0, 16, 4, Charsets.ISO_8859_1) == "MOBI"
        /**
         * Counted from offset 16, so the EXTH block is looked for at 16 + headerLength.
         */
        val headerLength = if (mobi) u32(r0, 20).toInt() else 0
        val encoding = if (mobi && r0.size >= 32) u32(r0, 28).toInt() else 1252
        val version = if (mobi && r0.size >= 40) u32(r0, 36).toInt() else 0
        /**
         * Needs a header at least 0x60 long and 112 bytes of record 0 so the word at 108..111
         * exists.
         */
        val firstImage = if (mobi && headerLength >= 0x5C + 4 && r0.size >= 112) u32(r0, 108).toInt() else -1
        /**
         * Read only when headerLength is at least 0xE4, that is when the header reaches byte 244.
         */
        val extraFlags = if (mobi && headerLength >= 0xE4 && r0.size >= 244) u16(r0, 242) else 0
        val exth = HashMap<Int, ByteArray>()
        val fullName: String?

        init {
            // EXTH is parsed only when bit 0x40 of the word at offset 128 is set.
            if (mobi && r0.size >= 132 && (u32(r0, 128) and 0x40L) != 0L) {
                var at = 16 + headerLength
                if (at + 12 <= r0.size && String(r0, at, 4, Charsets.ISO_8859_1) == "EXTH") {
                    // Each entry has a type, a length that includes its own 8-byte head, then
                    // data. The loop stops at the first entry that is shorter than 8 or runs past
                    // record 0, and putIfAbsent keeps the first of duplicate types.
                    val n = u32(r0, at + 8).toInt()
                    at += 12
                    for (k in 0 until n) {
                        if (at + 8 > r0.size) break
                        val type = u32(r0, at).toInt()
                        val len = u32(r0, at + 4).toInt()
                        if (len < 8 || at + len > r0.size) break
                        exth.putIfAbsent(type, r0.copyOfRange(at + 8, at + len))
                        at += len
                    }
                }
            }
            // The offset and length at 84 and 88 are relative to record 0. It is null when either
            // is zero or the range falls outside the record.
            fullName = if (mobi && r0.size >= 92) {
                val off = u32(r0, 84).toInt(); val len = u32(r0, 88).toInt()
                if (off > 0 && len > 0 && off + len <= r0.size) String(r0, off, len, charset()) else null
            } else null
        }

        /**
         * Only 65001 selects UTF-8; every other value, including the 1252 default, reads as
         * windows-1252.
         */
        fun charset(): Charset = if (encoding == 65001) Charsets.UTF_8 else Charset.forName("windows-1252")

        /**
         * Null when the entry is absent or blank after trimming.
         */
        fun exthText(type: Int) = exth[type]?.let { String(it, charset()).trim() }?.takeIf { it.isNotEmpty() }
    }

    /**
     * The order is size and type checks, DRM and compression checks, decompressing all text
     * records into one buffer, cutting to the text length (and to KF8 flow 0), then plain text or
     * Flow.
     */
    fun read(file: File): Book {
        if (file.length() > LIMIT) throw UnsupportedBookException("MOBI file too large")
        val data = file.readBytes()
        // 86 is the 78-byte header plus one 8-byte record entry.
        if (data.size < 86) throw UnsupportedBookException("Not a MOBI file")
        val pdb = Pdb(data)
        if (pdb.type != "BOOKMOBI" && pdb.type != "TEXtREAd") throw UnsupportedBookException("Not a MOBI file: ${pdb.type}")
        val h = Header(pdb)
        if (h.encryption != 0) throw UnsupportedBookException("MOBI with DRM")
        if (h.compression != 1 && h.compression != 2 && h.compression != HUFF_CDIC)
            throw UnsupportedBookException("MOBI compression ${h.compression} not supported")
        // The word at 112 is the HUFF record index and the word at 116 the record count; the
        // records after it are CDIC. For example at=500, n=3 gives HUFF 500 and CDIC 501 and 502.
        val huff = if (h.compression == HUFF_CDIC) {
            val at = u32(h.r0, 112).toInt(); val n = u32(h.r0, 116).toInt()
            if (n < 2) throw UnsupportedBookException("MOBI without its Huffman tables")
            Huff(pdb.record(at), (at + 1 until at + n).map { pdb.record(it) })
        } else null
        // Only a starting capacity: textLength capped at 64 MiB, never below 1024. Bytes doubles
        // when it fills.
        val out = Bytes(maxOf(1024, minOf(h.textLength, 64L shl 20).toInt()))
        // Records 1..textRecords; trailing entries are cut before decompression because they are
        // not part of the compressed stream.
        for (i in 1..h.textRecords) {
            val rec = pdb.record(i)
            val size = trailing(rec, h.extraFlags)
            when {
                huff != null -> huff.unpack(rec, size, out, 0)
                h.compression == 2 -> palmdoc(rec, size, out)
                else -> out.add(rec, 0, size)
            }
        }
        // textLength is trusted only within 1..decoded size. For example, 0 or a value larger than
        // the output falls back to out.size.
        var length = if (h.textLength in 1..out.size.toLong()) h.textLength.toInt() else out.size
        val kf8 = h.version >= 8
        // KF8: the markup is flow 0 of the FDST table; the flows after it are stylesheets and such.
        if (kf8 && h.r0.size >= 200) runCatching {
            val fdst = pdb.record(u32(h.r0, 192).toInt())
            if (String(fdst, 0, 4, Charsets.ISO_8859_1) == "FDST" && u32(fdst, 8) > 0) {
                val end = u32(fdst, u32(fdst, 4).toInt() + 4).toInt()
                if (end in 1 until length) length = end
            }
        }
        val text0 = String(out.buf, 0, length, h.charset())
        // Title order: EXTH 503, then the header's full name, then the PalmDB name, then the file
        // name.
        val title = h.exthText(503) ?: h.fullName?.trim()?.takeIf { it.isNotEmpty() } ?: pdb.name.ifEmpty { file.nameWithoutExtension }
        // Files with no MOBI header, TEXtREAd files, and text without any '<' go through Txt; only
        // its chapters are kept, under the title above.
        if (!h.mobi || pdb.type == "TEXtREAd" || !text0.contains('<')) {
            val book = Txt.read(text0, file.nameWithoutExtension)
            return Book(title, book.chapters)
        }
        val text = mobiml(text0)
        // Counts the records from firstImage to the end of the database. The image lambda passes
        // on only numbers in 1..images, as the same string key that images() resolves.
        val images = if (h.firstImage > 0) pdb.count - h.firstImage else 0
        val flow = Flow(fb2 = false)
        flow.read(Flow.Doc(
            html = text,
            sheet = null,
            image = { a -> imageIndex(a)?.takeIf { it in 1..images }?.toString() },
            newChapter = true,
            pageBreakChapters = true,
            htmlChapters = kf8,
        ))
        // Filled by finish with each kept chapter's position; articles whose chapter was dropped
        // get 0.
        val index = HashMap<Flow.Chapter, Int>()
        val chapters = Flow.finish(flow.chapters, index)
        if (chapters.isEmpty()) throw UnsupportedBookException("MOBI without readable text")
        // Kindle periodicals: each chapter opening with an h1 is an article.
        val cdetype = h.exthText(501)
        val magazine = if (cdetype == "NWPR" || cdetype == "MAGZ") {
            var category = ""
            // The category carries forward. For example, marks "World", none, then "Sport" give
            // World, World, Sport.
            flow.chapters.filter { it.blocks.isNotEmpty() && it.h1 != null }.map { c ->
                category = c.marks["category"] ?: c.marks["kicker"] ?: c.marks["section"] ?: category
                // The filter above guarantees h1 is non-null here, and the article falls back to
                // it when the chapter has no title.
                Magazine.Article(index[c] ?: 0, category, c.title ?: c.h1!!, c.marks["author"] ?: c.marks["byline"], c.image)
            }.takeIf { it.isNotEmpty() }?.let { Magazine(it) }
        } else null
        return Book(title, chapters, magazine)
    }

    /**
     * Matches opening tags of these four elements only; closing tags pass through untouched.
     */
    private val SIZED = Regex("<(font|p|div|blockquote)\\b[^>]*>", RegexOption.IGNORE_CASE)
    /**
     * Index n-1 for size n; size 3 is 1em.
     */
    private val FONT_SIZES = floatArrayOf(0.63f, 0.82f, 1f, 1.13f, 1.5f, 2f, 3f)

    /**
     * Mobipocket's presentational attributes as CSS: font size="1".."7" (or "+n"/"-n" from 3),
     * and a paragraph's width (first-line indent) and height (space above).
     */
    private fun mobiml(html: String): String = SIZED.replace(html) { m ->
        val raw = m.value
        val lower = raw.lowercase()
        // This substring test avoids parsing attributes for most tags; a match here can still
        // yield no CSS.
        if ("size" !in lower && "width" !in lower && "height" !in lower) return@replace raw
        val name = Scanner.name(raw) ?: return@replace raw
        // attributes() lower-cases keys, drops prefixes and decodes values, so the rebuilt tag
        // below re-escapes & and ". LinkedHashMap keeps the attribute order.
        val a = LinkedHashMap(Markup.attributes(raw))
        val css = StringBuilder()
        if (name == "font") {
            a.remove("size")?.trim()?.let { v ->
                val n = when {
                    // For example "+2" gives 5 and 1.5em, "-1" gives 2 and 0.82em, and "+9" gives
                    // 12, clamped to 7, which is 3em.
                    v.startsWith("+") -> v.drop(1).toIntOrNull()?.let { 3 + it }
                    v.startsWith("-") -> v.drop(1).toIntOrNull()?.let { 3 - it }
                    else -> v.toIntOrNull()
                }
                if (n != null) css.append("font-size:").append(FONT_SIZES[n.coerceIn(1, 7) - 1]).append("em;")
            }
        } else {
            // Values are copied unchanged into CSS; for example width="2em" becomes
            // text-indent:2em;
            a.remove("width")?.let { css.append("text-indent:").append(it).append(';') }
            a.remove("height")?.let { css.append("margin-top:").append(it).append(';') }
        }
        if (css.isEmpty()) return@replace raw
        // The new declarations go before any existing style text.
        a["style"] = css.toString() + a["style"].orEmpty()
        // The tag is rebuilt from its local name, so a namespace prefix on the element is lost.
        val sb = StringBuilder("<").append(name)
        for ((k, v) in a) sb.append(' ').append(k).append("=\"").append(v.replace("&", "&amp;").replace("\"", "&quot;")).append('"')
        if (raw.endsWith("/>")) sb.append('/')
        sb.append('>').toString()
    }

    /** The 1-based picture number of an img: recindex="00012", or KF8's src="kindle:embed:000C". */
    private fun imageIndex(a: Map<String, String>): Int? {
        // Leading zeros parse away: "00012" gives 12.
        a["recindex"]?.trim()?.toIntOrNull()?.let { return it }
        val src = a["src"] ?: return null
        if (!src.startsWith("kindle:embed:")) return null
        val code = src.removePrefix("kindle:embed:").substringBefore('?')
        // Base 32 uses digits 0-9 then A-V: "000C" gives 12, and any "?..." suffix is dropped
        // first.
        return code.toIntOrNull(32)
    }

    fun images(file: File): ImageStore {
        class Table(val offsets: LongArray, val firstImage: Int)
        // Reads the record table once, on the first request; each picture is then a separate seek
        // and read.
        val table by lazy {
            RandomAccessFile(file, "r").use { f ->
                val head = ByteArray(78); f.readFully(head)
                val n = u16(head, 76)
                val list = ByteArray(8 * n); f.readFully(list)
                // n+1 entries, the last being the file length, so record i always ends at
                // offsets[i+1].
                val offsets = LongArray(n + 1) { if (it < n) u32(list, 8 * it) else f.length() }
                // At most 256 bytes of record 0, enough to reach the first-image word at 108.
                val r0 = ByteArray(minOf(256L, offsets[1] - offsets[0]).toInt())
                f.seek(offsets[0]); f.readFully(r0)
                val mobi = r0.size >= 112 && String(r0, 16, 4, Charsets.ISO_8859_1) == "MOBI"
                Table(offsets, if (mobi) u32(r0, 108).toInt() else -1)
            }
        }
        return ImageStore { key ->
            val n = key.toIntOrNull() ?: return@ImageStore null
            val t = table
            // Key "1" is the first image record itself, key "2" the next one, and so on.
            val rec = t.firstImage + n - 1
            if (t.firstImage <= 0 || n < 1 || rec + 1 >= t.offsets.size) return@ImageStore null
            val start = t.offsets[rec]; val end = t.offsets[rec + 1]
            // Empty records and records over 32 MiB give null instead of being read.
            if (end <= start || end - start > (32L shl 20)) return@ImageStore null
            RandomAccessFile(file, "r").use { f ->
                val b = ByteArray((end - start).toInt()); f.seek(start); f.readFully(b); b
            }
        }
    }

    /** Size of a text record without its trailing entries (extra data flags of the MOBI header). */
    private fun trailing(rec: ByteArray, flags: Int): Int {
        // Each set bit of flags above bit 0 removes one variable-width entry from the end, lowest
        // bit first. Bit 0 then removes the low two bits of the last remaining byte plus one, so a
        // last byte of 0x02 removes 3 bytes.
        var size = rec.size
        var f = flags shr 1
        while (f != 0) {
            if (f and 1 != 0) size -= entrySize(rec, size)
            f = f shr 1
            if (size <= 0) return 0
        }
        if (flags and 1 != 0 && size > 0) size -= (rec[size - 1].toInt() and 3) + 1
        return maxOf(0, size)
    }

    /** A trailing entry's size, a backward-encoded variable-width integer ending at [end]. */
    private fun entrySize(b: ByteArray, end: Int): Int {
        // Reads backward from end, each byte adding 7 bits above the previous ones, and stops
        // after a byte with the high bit set or after four bytes. For example, a final byte 0x85
        // gives 5, and bytes 0x81, 0x05 give 5 | 1 shl 7 = 133.
        var bit = 0; var result = 0; var p = end
        while (p > 0) {
            val v = b[p - 1].toInt() and 0xff
            result = result or ((v and 0x7f) shl bit)
            bit += 7; p--
            if (v and 0x80 != 0 || bit >= 28) break
        }
        return result
    }

    /** PalmDOC (LZ77) decompression of [n] bytes of [src], appended to [out]. */
    private fun palmdoc(src: ByteArray, n: Int, out: Bytes) {
        // Bytes 1..8 copy that many literal bytes, 0x00 and 0x09..0x7F are themselves, 0x80..0xBF
        // start a two-byte back reference, and 0xC0..0xFF give a space plus the byte xor 0x80.
        var i = 0
        while (i < n) {
            val c = src[i++].toInt() and 0xff
            when {
                c in 1..8 -> { var k = 0; while (k < c && i < n) { out.add(src[i++].toInt()); k++ } }
                c < 0x80 -> out.add(c)
                c < 0xC0 -> {
                    if (i >= n) break
                    // For example 0x80 0x4A gives v=0x804A, dist=9 and len=5. The copy goes byte
                    // by byte, so overlapping references repeat recent output.
                    val v = (c shl 8) or (src[i++].toInt() and 0xff)
                    val dist = (v shr 3) and 0x7ff
                    val len = (v and 7) + 3
                    // References reaching before the start of the output are dropped.
                    if (dist in 1..out.size) for (k in 0 until len) out.add(out.buf[out.size - dist].toInt())
                }
                else -> { out.add(' '.code); out.add(c xor 0x80) }
            }
        }
    }

    private const val HUFF_CDIC = 17480

    /** HUFF/CDIC decompression: a canonical Huffman code over a dictionary of (nested) phrases. */
    private class Huff(huff: ByteArray, cdics: List<ByteArray>) {
        /**
         * codeLen, term and maxCode are indexed by the top byte of the 32-bit window; minCodes and
         * maxCodes by code length 1..32; phrases and done by phrase number.
         */
        private val codeLen = IntArray(256)
        private val term = BooleanArray(256)
        private val maxCode = LongArray(256)
        private val minCodes = LongArray(34)
        private val maxCodes = LongArray(34)
        private val phrases = ArrayList<ByteArray>()
        private val done = ArrayList<Boolean>()

        init {
            if (huff.size < 24 || String(huff, 0, 4, Charsets.ISO_8859_1) != "HUFF") throw UnsupportedBookException("Bad HUFF record")
            val off1 = u32(huff, 8).toInt(); val off2 = u32(huff, 12).toInt()
            if (off1 + 1024 > huff.size || off2 + 256 > huff.size) throw UnsupportedBookException("Bad HUFF record")
            for (i in 0 until 256) {
                val v = u32(huff, off1 + 4 * i)
                val len = (v and 0x1f).toInt()
                if (len == 0) throw UnsupportedBookException("Bad HUFF code")
                codeLen[i] = len
                term[i] = v and 0x80L != 0L
                // The stored upper bits plus one, shifted up to the top of 32 bits, minus one: the
                // highest left-aligned code for that top byte.
                maxCode[i] = (((v ushr 8) + 1) shl (32 - len)) - 1
            }
            for (k in 1..32) {
                // Left-aligned to 32 bits so they compare directly with the current window.
                minCodes[k] = u32(huff, off2 + 8 * (k - 1)) shl (32 - k)
                maxCodes[k] = ((u32(huff, off2 + 8 * (k - 1) + 4) + 1) shl (32 - k)) - 1
            }
            minCodes[33] = Long.MIN_VALUE
            for (c in cdics) {
                if (c.size < 16 || String(c, 0, 4, Charsets.ISO_8859_1) != "CDIC") throw UnsupportedBookException("Bad CDIC record")
                val total = u32(c, 8).toInt(); val bits = u32(c, 12).toInt()
                // Each CDIC holds up to 2^bits phrases, capped by the total still missing. For
                // example, total 5000 and bits 12 give 4096 phrases from the first record and 904
                // from the second.
                val n = minOf(1 shl bits.coerceIn(0, 16), total - phrases.size)
                for (j in 0 until n) {
                    val off = u16(c, 16 + 2 * j)
                    // Each phrase has a length word: the low 15 bits are the byte count, and the
                    // top bit marks it as literal; otherwise it is itself Huffman-coded and
                    // expanded on first use.
                    val blen = u16(c, 16 + off)
                    val start = 18 + off
                    val end = minOf(c.size, start + (blen and 0x7fff))
                    phrases.add(c.copyOfRange(start, end))
                    done.add(blen and 0x8000 != 0)
                }
            }
        }

        /**
         * x holds 8 bytes from pos, and the window is the 32 bits ending n bits above its bottom;
         * when n drops to zero or below, the window moves 4 bytes on. Decoding stops once a code
         * would run past size bytes.
         */
        fun unpack(data: ByteArray, size: Int, out: Bytes, depth: Int) {
            if (depth > 32) throw UnsupportedBookException("HUFF phrases nest too deep")
            var bitsLeft = size.toLong() * 8
            // The 8 zero bytes of padding let the last u64 read stay within the array.
            val d = data.copyOf(size + 8)
            var pos = 0
            var x = u64(d, 0)
            var n = 32
            while (true) {
                if (n <= 0) { pos += 4; x = u64(d, pos); n += 32 }
                val code = (x ushr n) and 0xFFFFFFFFL
                val top = (code ushr 24).toInt()
                var len = codeLen[top]
                var mc = maxCode[top]
                // Unless the top byte fixes the length, the length grows until the window is at
                // least that length's minimum code.
                if (!term[top]) {
                    while (len < 33 && code < minCodes[len]) len++
                    if (len > 32) throw UnsupportedBookException("Bad HUFF data")
                    mc = maxCodes[len]
                }
                n -= len
                bitsLeft -= len
                if (bitsLeft < 0) break
                // Phrase numbers count down from the maximum code of that length.
                val r = ((mc - code) ushr (32 - len)).toInt()
                if (r < 0 || r >= phrases.size) throw UnsupportedBookException("Bad HUFF data")
                // Expanded once, then cached in place and marked done; depth counts nesting and is
                // capped at 32.
                if (!done[r]) {
                    val sub = Bytes(64)
                    unpack(phrases[r], phrases[r].size, sub, depth + 1)
                    phrases[r] = sub.buf.copyOf(sub.size)
                    done[r] = true
                }
                val p = phrases[r]
                out.add(p, 0, p.size)
            }
        }

        private fun u64(b: ByteArray, at: Int): Long {
            var v = 0L
            for (k in 0 until 8) v = (v shl 8) or (b[at + k].toLong() and 0xff)
            return v
        }
    }

    /**
     * buf may be longer than size, so readers use only the first size bytes.
     */
    private class Bytes(capacity: Int) {
        var buf = ByteArray(capacity)
        var size = 0
        fun add(b: Int) {
            if (size == buf.size) buf = buf.copyOf(buf.size * 2)
            buf[size++] = b.toByte()
        }
        fun add(src: ByteArray, from: Int, to: Int) {
            // Doubles repeatedly until the whole range fits.
            while (size + (to - from) > buf.size) buf = buf.copyOf(buf.size * 2)
            System.arraycopy(src, from, buf, size, to - from); size += to - from
        }
    }

    /**
     * Both are big-endian; u32 returns Long so values of 2^31 and above stay positive.
     */
    private fun u16(b: ByteArray, at: Int) = ((b[at].toInt() and 0xff) shl 8) or (b[at + 1].toInt() and 0xff)
    private fun u32(b: ByteArray, at: Int): Long =
        ((b[at].toLong() and 0xff) shl 24) or ((b[at + 1].toLong() and 0xff) shl 16) or
            ((b[at + 2].toLong() and 0xff) shl 8) or (b[at + 3].toLong() and 0xff)
}
