/*
 * A tolerant scanner over HTML, XHTML and XML text, shared by every book format: it hands out raw
 * tags and raw text runs one at a time, skips comments, doctypes and processing instructions, and
 * can jump over an element's whole content (head, script, style, FB2 binaries). Entities are
 * decoded with `decode`, attributes read with `attributes`, and `text` turns a document's bytes
 * into a string after the byte order mark or the declared charset.
 */
package com.syvefen.readersbooks.books

import com.syvefen.readersbooks.remote.News
import java.net.URLDecoder
import java.nio.charset.Charset

/** One pass over markup: call [next] until it returns false and read [tag] or [text]. */
internal class Scanner(private val s: String) {
    var pos = 0
        private set
    /** The raw tag (`<...>`) of the last token, or null when it was text. */
    var tag: String? = null
        private set
    /** The undecoded text of the last token, when it was text. */
    var text: String = ""
        private set
    /** Whether the last text token came from a CDATA section (already literal). */
    var cdata = false
        private set

    fun next(): Boolean {
        while (pos < s.length) {
            val c = s[pos]
            if (c == '<' && pos + 1 < s.length) {
                val n = s[pos + 1]
                if (s.startsWith("<!--", pos)) {
                    val e = s.indexOf("-->", pos + 4)
                    pos = if (e < 0) s.length else e + 3
                    continue
                }
                if (s.startsWith("<![CDATA[", pos)) {
                    val e = s.indexOf("]]>", pos + 9)
                    text = s.substring(pos + 9, if (e < 0) s.length else e)
                    pos = if (e < 0) s.length else e + 3
                    tag = null; cdata = true
                    return true
                }
                if (n == '!' || n == '?') {
                    val e = s.indexOf('>', pos + 2)
                    pos = if (e < 0) s.length else e + 1
                    continue
                }
                if (n.isLetter() || n == '/') {
                    val end = tagEnd(pos)
                    tag = s.substring(pos, end)
                    pos = end
                    return true
                }
            }
            // Text up to the next '<' that may open something.
            var e = s.indexOf('<', pos + 1)
            if (e < 0) e = s.length
            text = s.substring(pos, e)
            pos = e
            tag = null; cdata = false
            return true
        }
        return false
    }

    /** Index just past the `>` that closes the tag starting at [start]; quoted values may hold `>`. */
    private fun tagEnd(start: Int): Int {
        var quote = 0.toChar()
        var i = start + 1
        var lastSolid = ' '
        while (i < s.length) {
            val c = s[i]
            if (quote != 0.toChar()) {
                if (c == quote) quote = 0.toChar()
                // A quote left open up to the next tag is broken markup: fall back to the first `>`.
                else if (c == '<') break
            } else if (c == '>') {
                return i + 1
            } else if ((c == '"' || c == '\'') && lastSolid == '=') {
                quote = c
            }
            if (!c.isWhitespace()) lastSolid = c
            i++
        }
        val e = s.indexOf('>', start + 1)
        return if (e < 0) s.length else e + 1
    }

    /**
     * Jumps past the closing tag of [name] (any prefix, any case) and returns what lay between;
     * when there is no closing tag nothing is skipped and null is returned.
     */
    fun skip(name: String): String? {
        val re = Regex("</\\s*(?:[\\w.-]+:)?" + Regex.escape(name) + "\\s*>", RegexOption.IGNORE_CASE)
        val m = re.find(s, pos) ?: return null
        val inside = s.substring(pos, m.range.first)
        pos = m.range.last + 1
        return inside
    }

    companion object {
        private val NAME = Regex("^</?\\s*([A-Za-z][\\w:.-]*)")

        /** The local name of a raw tag, lower-cased and without its namespace prefix. */
        fun name(raw: String): String? =
            NAME.find(raw)?.groupValues?.get(1)?.substringAfterLast(':')?.lowercase()

        fun closing(raw: String) = raw.startsWith("</")
        fun selfClosing(raw: String) = raw.endsWith("/>")
    }
}

internal object Markup {
    private val ATTR = Regex("([\\w:.-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>\"']+))")

    /** A tag's attributes: keys lower-cased without prefix (xlink:href → href), values decoded. */
    fun attributes(raw: String): Map<String, String> {
        val out = HashMap<String, String>()
        val body = raw.substring(1).dropWhile { !it.isWhitespace() && it != '>' && it != '/' }
        for (m in ATTR.findAll(body)) {
            val v = m.groups[2]?.value ?: m.groups[3]?.value ?: m.groups[4]?.value ?: ""
            out[m.groupValues[1].substringAfterLast(':').lowercase()] = decode(v)
        }
        return out
    }

    /** Decodes named, decimal and hex character references; unknown ones stay as they are. */
    fun decode(t: String): String {
        if ('&' !in t) return t
        val sb = StringBuilder(t.length)
        var i = 0
        while (i < t.length) {
            val c = t[i]
            if (c == '&') {
                val semi = t.indexOf(';', i + 1)
                if (semi > i + 1 && semi - i <= 12) {
                    val name = t.substring(i + 1, semi)
                    val code = when {
                        name.startsWith("#x") || name.startsWith("#X") -> name.substring(2).toIntOrNull(16)
                        name.startsWith("#") -> name.substring(1).toIntOrNull()
                        else -> NAMED[name]
                    }
                    if (code != null && code in 1..0x10FFFF) {
                        // References to 128..159 mean the windows-1252 characters, as browsers read them.
                        if (code in 0x80..0x9F) sb.append(String(byteArrayOf(code.toByte()), Charset.forName("windows-1252")))
                        else sb.appendCodePoint(code)
                        i = semi + 1
                        continue
                    }
                }
            }
            sb.append(c)
            i++
        }
        return sb.toString()
    }

    /** Plain text of a markup fragment: tags dropped, entities decoded, whitespace collapsed. */
    fun plain(fragment: String): String {
        val sb = StringBuilder()
        val sc = Scanner(fragment)
        while (sc.next()) {
            val tag = sc.tag
            if (tag == null) sb.append(if (sc.cdata) sc.text else decode(sc.text))
            else if (Scanner.name(tag) == "br") sb.append(' ')
        }
        return collapse(sb.toString())
    }

    fun collapse(s: String): String = s.replace('\u00A0', ' ').trim().split(WS).joinToString(" ")

    private val WS = Regex("\\s+")

    private val DECLARED = Regex("(?:encoding|charset)\\s*=\\s*[\"']?([A-Za-z0-9._:-]+)", RegexOption.IGNORE_CASE)

    /** A document's bytes as text: a byte order mark first, then a declared charset, else [fallback]. */
    fun text(bytes: ByteArray, fallback: Charset = Charsets.UTF_8): String {
        fun b(i: Int) = if (i < bytes.size) bytes[i].toInt() and 0xff else -1
        if (b(0) == 0xEF && b(1) == 0xBB && b(2) == 0xBF) return String(bytes, 3, bytes.size - 3, Charsets.UTF_8)
        if (b(0) == 0xFE && b(1) == 0xFF) return String(bytes, 2, bytes.size - 2, Charsets.UTF_16BE)
        if (b(0) == 0xFF && b(1) == 0xFE) return String(bytes, 2, bytes.size - 2, Charsets.UTF_16LE)
        val head = String(bytes, 0, minOf(bytes.size, 2048), Charsets.ISO_8859_1)
        val declared = DECLARED.find(head)?.groupValues?.get(1)
            ?.let { runCatching { Charset.forName(it) }.getOrNull() }
        return String(bytes, declared ?: fallback)
    }

    /** An href resolved against [dir] ("" or ending in '/'): fragment dropped, %-escapes decoded, dots resolved. */
    fun resolve(dir: String, href: String): String {
        val bare = href.substringBefore('#').substringBefore('?')
        val decoded = runCatching { URLDecoder.decode(bare.replace("+", "%2B"), "UTF-8") }.getOrDefault(bare)
        return News.normalize(if (decoded.startsWith("/")) decoded else dir + decoded)
    }

    fun dirOf(path: String) = if ('/' in path) path.substringBeforeLast('/') + "/" else ""

    private val NAMED: Map<String, Int> = HashMap<String, Int>().apply {
        // Latin-1, in code point order from 160.
        "nbsp iexcl cent pound curren yen brvbar sect uml copy ordf laquo not shy reg macr deg plusmn sup2 sup3 acute micro para middot cedil sup1 ordm raquo frac14 frac12 frac34 iquest Agrave Aacute Acirc Atilde Auml Aring AElig Ccedil Egrave Eacute Ecirc Euml Igrave Iacute Icirc Iuml ETH Ntilde Ograve Oacute Ocirc Otilde Ouml times Oslash Ugrave Uacute Ucirc Uuml Yacute THORN szlig agrave aacute acirc atilde auml aring aelig ccedil egrave eacute ecirc euml igrave iacute icirc iuml eth ntilde ograve oacute ocirc otilde ouml divide oslash ugrave uacute ucirc uuml yacute thorn yuml"
            .split(' ').forEachIndexed { i, n -> put(n, 160 + i) }
        val more = mapOf(
            "amp" to 38, "lt" to 60, "gt" to 62, "quot" to 34, "apos" to 39,
            "OElig" to 338, "oelig" to 339, "Scaron" to 352, "scaron" to 353, "Yuml" to 376, "fnof" to 402,
            "circ" to 710, "tilde" to 732, "ensp" to 8194, "emsp" to 8195, "thinsp" to 8201, "zwnj" to 8204,
            "zwj" to 8205, "lrm" to 8206, "rlm" to 8207, "ndash" to 8211, "mdash" to 8212, "lsquo" to 8216,
            "rsquo" to 8217, "sbquo" to 8218, "ldquo" to 8220, "rdquo" to 8221, "bdquo" to 8222,
            "dagger" to 8224, "Dagger" to 8225, "bull" to 8226, "hellip" to 8230, "permil" to 8240,
            "prime" to 8242, "Prime" to 8243, "lsaquo" to 8249, "rsaquo" to 8250, "oline" to 8254,
            "frasl" to 8260, "euro" to 8364, "trade" to 8482, "larr" to 8592, "uarr" to 8593, "rarr" to 8594,
            "darr" to 8595, "harr" to 8596, "minus" to 8722, "lowast" to 8727, "sim" to 8764, "ne" to 8800,
            "le" to 8804, "ge" to 8805, "infin" to 8734, "alpha" to 945, "beta" to 946, "gamma" to 947,
            "delta" to 948, "pi" to 960, "mu" to 956, "Omega" to 937, "omega" to 969, "hyphen" to 8208,
            "nbhy" to 8209, "shy" to 173, "numsp" to 8199, "puncsp" to 8200, "hairsp" to 8202,
        )
        putAll(more)
    }
}
