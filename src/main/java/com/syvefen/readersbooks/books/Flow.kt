/*
 * Turns markup documents into chapters of Blocks, for EPUB, MOBI and FB2 alike. Each document is
 * scanned tag by tag: every tag goes to a Tree (which keeps the element structure and computes
 * styles from the stylesheet), text is gathered into the paragraph of its nearest block element
 * with style runs from Style.flags, and images become Block.Image with the key the format's
 * ImageStore takes. Paragraph looks are built at the document's end, once list counters and table
 * positions are final. Chapters start where a document or an element id is named by the caller
 * (the table of contents), at FB2 top-level sections and at MOBI page breaks.
 */
package com.syvefen.readersbooks.books

internal class Flow(private val fb2: Boolean) {

    /** A chapter being built, with what magazines and fallback titles need to know about it. */
    class Chapter(var title: String?) {
        val blocks = ArrayList<Block>()
        /** The first heading's text: the title when none was given. */
        var heading: String? = null
        /** The first paragraph's text when it is short and bold or large: a title for MOBI. */
        var prominent: String? = null
        /** The first level-1 heading's text. */
        var h1: String? = null
        /** The first picture's key. */
        var image: String? = null
        /** The first text of paragraphs in blocks whose class is one of [MARKS]. */
        val marks = HashMap<String, String>()
        /** Whether the chapter was opened by a table of contents entry or section, not as a fallback. */
        var named = false
        /** The table of contents section the chapter sits in (a magazine's category). */
        var category: String? = null
    }

    class Doc(
        val html: String,
        val sheet: Css.Sheet?,
        /** The ImageStore key for an img/image element's attributes, or null to leave it out. */
        val image: (Map<String, String>) -> String?,
        /** Whether the document starts a chapter of its own, and its title when known. */
        val newChapter: Boolean,
        val title: String? = null,
        /** Element ids (or anchor names) where a chapter starts, with the chapter's title. */
        val breaks: Map<String, String> = emptyMap(),
        /** MOBI: `<mbp:pagebreak/>` starts a chapter. */
        val pageBreakChapters: Boolean = false,
        /** KF8 text: each `<html>` element (one skeleton file) starts a chapter. */
        val htmlChapters: Boolean = false,
    )

    val chapters = ArrayList<Chapter>()
    private var tables = 0

    private class P(
        val text: String, val runs: IntArray?, val block: Int, val above: Float, val pageBreak: Boolean,
        val rule: Boolean, val first: Int, val dropLen: Int,
    )
    private class Img(val source: String, val leaf: Int, val above: Float, val pageBreak: Boolean, val rule: Boolean)
    private class Brk(val title: String?, val named: Boolean)

    /** Reads one document into [chapters]; returns the chapter where its content begins. */
    fun read(doc: Doc): Chapter {
        val items = ArrayList<Any>()
        val tree = Tree(doc.sheet, fb2)
        val st = State(tree, items)
        if (doc.newChapter || chapters.isEmpty()) items.add(Brk(doc.title, doc.newChapter))
        val sc = Scanner(doc.html)
        var sections = 0   // FB2 section depth inside the current body
        var bodies = 0
        var splitting = true
        while (sc.next()) {
            val raw = sc.tag
            if (raw == null) {
                st.text(if (sc.cdata) sc.text else Markup.decode(sc.text))
                continue
            }
            val name = Scanner.name(raw) ?: continue
            val closing = Scanner.closing(raw)
            if (!closing) {
                when {
                    !fb2 && name in SKIP_HTML -> { sc.skip(name); continue }
                    fb2 && name in SKIP_FB2 -> { sc.skip(name); continue }
                    name == "pagebreak" -> {
                        st.flush()
                        if (doc.pageBreakChapters) items.add(Brk(null, false)) else st.pendingBreak = true
                        continue
                    }
                }
                if (fb2 && name == "body") {
                    st.flush(); items.add(Brk(null, true)); sections = 0; bodies++
                    // Notes and comments bodies stay one chapter each.
                    splitting = bodies == 1 || Markup.attributes(raw)["name"] == null
                }
                if (doc.htmlChapters && name == "html") { st.flush(); items.add(Brk(null, false)) }
                if (fb2 && name == "section" && !Scanner.selfClosing(raw)) {
                    if (sections == 0 && splitting) { st.flush(); items.add(Brk(null, true)) }
                    sections++
                }
                if (doc.breaks.isNotEmpty() && (" id" in raw || "name" in raw)) {
                    val a = Markup.attributes(raw)
                    val label = (a["id"]?.let { doc.breaks[it] }) ?: (a["name"]?.let { doc.breaks[it] })
                    if (label != null) { st.flush(); items.add(Brk(label, true)) }
                }
            } else if (fb2 && name == "section" && sections > 0) {
                sections--
            }
            st.tag(raw, name, closing, doc.image)
        }
        st.flush()
        return assemble(tree, items)
    }

    /** The per-document gathering state. */
    private inner class State(val tree: Tree, val items: ArrayList<Any>) {
        val text = StringBuilder()
        val runs = ArrayList<Int>()
        var block = -1          // the paragraph's block node, -1 before its first text
        var first = -1          // the node of its first text
        var dropLen = 0         // characters of text from `first` before any other node's
        var dropOpen = true
        var pendingTop = 0f
        var pendingBottom = 0f
        var extra = 0f          // blank lines and empty paragraphs, in em
        var pendingBreak = false
        var pendingRule = false
        var skipNewline = false // the newline right after <pre>

        fun tag(raw: String, name: String, closing: Boolean, image: (Map<String, String>) -> String?) {
            val isBlock = name in Tree.BLOCK
            if (isBlock) flush()
            if (closing && isBlock) {
                // Bottom spacing and break-after of every block this tag closes.
                var p = tree.current
                while (p > 0 && tree.nodes[p].tag != name) p = tree.nodes[p].parent
                if (p > 0) {
                    var q = tree.current
                    while (q > 0) {
                        val t = tree.nodes[q].tag
                        if (t in Tree.BLOCK && t !in Tree.NO_MARGIN) {
                            val s = tree.style(q)
                            pendingBottom = maxOf(pendingBottom, s.mb + s.pb)
                            if (s.breakAfter && t !in Tree.PAGE) pendingBreak = true
                        }
                        if (q == p) break
                        q = tree.nodes[q].parent
                    }
                }
            }
            val before = tree.nodes.size
            val void = tree.tag(raw)
            if (tree.nodes.size > before) {
                val n = tree.current
                if (isBlock && name !in Tree.NO_MARGIN) {
                    val s = tree.style(n)
                    pendingTop = maxOf(pendingTop, s.mt + s.pt)
                    if (s.breakBefore && name !in Tree.PAGE) pendingBreak = true
                }
                if (name == "pre") skipNewline = true
            }
            when (void) {
                "br" -> if (block >= 0) text.append('\n') else extra = minOf(extra + 1f, 2f)
                "hr" -> { flush(); pendingRule = true }
                "empty-line" -> { flush(); extra = minOf(extra + 1f, 2f) }
                "img", "image" -> {
                    val attrs = Markup.attributes(raw)
                    val key = image(attrs) ?: return
                    flush()
                    val leaf = tree.leaf(name, attrs)
                    items.add(Img(key, leaf, above(), pendingBreak, pendingRule))
                    reset()
                }
            }
        }

        fun text(t0: String) {
            if (t0.isEmpty()) return
            val node = tree.current
            val style = tree.style(node)
            var t: String
            if (style.pre) {
                t = t0.replace("\r\n", "\n").replace('\r', '\n').replace('\t', ' ')
                if (skipNewline && t.startsWith("\n")) t = t.substring(1)
            } else {
                val afterSpace = text.isEmpty() || text[text.length - 1] == ' ' || text[text.length - 1] == '\n'
                t = collapse(t0, afterSpace)
            }
            skipNewline = false
            if (t.isEmpty()) return
            if (block < 0) {
                block = tree.blockOf(node)
                first = node
            }
            if (dropOpen) { if (node == first) dropLen += t.length else dropOpen = false }
            val start = text.length
            text.append(t)
            val bs = tree.style(block)
            var bits = style.flags and bs.flags.inv()
            if (bs.size > 0f) {
                val pct = Math.round(style.size / bs.size * 100f)
                if (pct < 97 || pct > 103) bits = bits or (pct.coerceIn(10, 1000) shl Para.SIZE_SHIFT)
            }
            if (bits != 0) {
                val k = runs.size
                if (k >= 3 && runs[k - 2] == start && runs[k - 1] == bits) runs[k - 2] = text.length
                else { runs.add(start); runs.add(text.length); runs.add(bits) }
            }
        }

        fun above(): Float = maxOf(pendingTop, pendingBottom) + extra

        fun reset() {
            pendingTop = 0f; pendingBottom = 0f; extra = 0f; pendingBreak = false; pendingRule = false
        }

        fun flush() {
            if (block < 0) return
            var end = text.length
            while (end > 0 && (text[end - 1] == ' ' || text[end - 1] == '\n')) end--
            val blank = (0 until end).all { text[it].isWhitespace() || text[it] == '\u00A0' }
            if (blank) {
                extra = minOf(extra + 1f, 2f)
            } else {
                val s = text.substring(0, end)
                var r: IntArray? = null
                if (runs.isNotEmpty()) {
                    val out = ArrayList<Int>()
                    for (k in runs.indices step 3) {
                        val a = runs[k]; val b = minOf(runs[k + 1], end)
                        if (b > a) { out.add(a); out.add(b); out.add(runs[k + 2]) }
                    }
                    if (out.isNotEmpty()) r = out.toIntArray()
                }
                items.add(P(s, r, block, above(), pendingBreak, pendingRule, first, minOf(dropLen, end)))
                reset()
            }
            text.setLength(0); runs.clear()
            block = -1; first = -1; dropLen = 0; dropOpen = true
        }
    }

    /** Runs of HTML white space as one space, none at the start when [afterSpace]. */
    private fun collapse(t: String, afterSpace: Boolean): String {
        var space = afterSpace
        var plain = true
        for (c in t) {
            val ws = c == ' ' || c == '\n' || c == '\t' || c == '\r' || c == '\u000C'
            if (ws && (space || c != ' ')) { plain = false; break }
            space = ws
        }
        if (plain) return t
        val sb = StringBuilder(t.length)
        space = afterSpace
        for (c in t) {
            val ws = c == ' ' || c == '\n' || c == '\t' || c == '\r' || c == '\u000C'
            if (ws) { if (!space) sb.append(' '); space = true } else { sb.append(c); space = false }
        }
        return sb.toString()
    }

    // ---- Assembly: items → Paras and Blocks, split into chapters ----

    private fun assemble(tree: Tree, items: List<Any>): Chapter {
        var landed: Chapter? = null
        var paras = ArrayList<Para>()
        val marked = HashSet<Int>()
        val tableIds = HashMap<Int, Int>()
        fun chapter() = chapters.last()
        fun close() {
            if (paras.isNotEmpty()) { chapter().blocks.add(Block.Text(paras)); paras = ArrayList() }
        }
        for (item in items) {
            when (item) {
                is Brk -> {
                    close()
                    val last = chapters.lastOrNull()
                    if (last != null && last.blocks.isEmpty() && (last.title == null || item.title == null)) {
                        // Nothing placed yet: the break names the open chapter instead of adding one.
                        if (last.title == null) last.title = item.title
                        last.named = last.named || item.named
                    } else {
                        chapters.add(Chapter(item.title).also { it.named = item.named })
                    }
                }
                is P -> {
                    val para = para(tree, item, marked, tableIds)
                    paras.add(para)
                    val ch = chapter()
                    if (landed == null) landed = ch
                    val level = para.look?.level ?: 0
                    if ((level > 0 || para.kind == ParaKind.HEADING) && ch.heading == null) ch.heading = headingText(tree, items, item)
                    if (level == 1 && ch.h1 == null) ch.h1 = headingText(tree, items, item)
                    if (ch.blocks.isEmpty() && paras.size == 1 && prominent(para)) ch.prominent = Markup.collapse(para.text)
                    for (c in tree.nodes[item.block].classes) {
                        val key = c.lowercase()
                        if (key in MARKS && key !in ch.marks) ch.marks[key] = Markup.collapse(item.text)
                    }
                }
                is Img -> {
                    close()
                    val ch = chapter()
                    if (landed == null) landed = ch
                    ch.blocks.add(Block.Image(item.source, imageLook(tree, item)))
                    if (ch.image == null) ch.image = item.source
                }
            }
        }
        close()
        return landed ?: chapters.last()
    }

    /** A short paragraph set bold or large throughout. */
    private fun prominent(p: Para): Boolean {
        if (p.text.length > 100 || p.text.isBlank()) return false
        val look = p.look ?: return false
        if (look.flags and Para.BOLD != 0 || look.size >= 1.15f) return true
        val s = p.styles ?: return false
        var covered = 0
        for (k in s.indices step 3) {
            val loud = s[k + 2] and Para.BOLD != 0 || (s[k + 2] ushr Para.SIZE_SHIFT) >= 115
            if (!loud) continue
            if (s[k] > covered && p.text.substring(covered, s[k]).isNotBlank()) return false
            covered = maxOf(covered, s[k + 1])
        }
        return covered > 0 && p.text.substring(covered).isBlank()
    }

    /** The text of a heading: its paragraph and the following ones of the same heading element. */
    private fun headingText(tree: Tree, items: List<Any>, p: P): String {
        val head = headOf(tree, p.block)
        if (head <= 0) return Markup.collapse(p.text)
        val parts = ArrayList<String>()
        var i = items.indexOf(p)
        while (i < items.size) {
            val q = items[i] as? P ?: break
            if (headOf(tree, q.block) != head) break
            parts.add(Markup.collapse(q.text))
            i++
        }
        val sb = StringBuilder()
        for (part in parts) {
            if (sb.isNotEmpty()) sb.append(if (sb.last().isLetterOrDigit()) ". " else " ")
            sb.append(part)
        }
        return sb.toString()
    }

    /** The heading element (h1..h6, or an FB2 title) holding node [n], or -1. */
    private fun headOf(tree: Tree, n: Int): Int {
        var p = n
        while (p > 0) {
            val t = tree.nodes[p].tag
            if (if (fb2) t == "title" else t in HEADINGS) return p
            p = tree.nodes[p].parent
        }
        return -1
    }

    private fun levelOf(tree: Tree, head: Int): Int {
        if (head <= 0) return 0
        if (!fb2) return tree.nodes[head].tag[1] - '0'
        var sections = 0
        var p = tree.nodes[head].parent
        while (p > 0) { if (tree.nodes[p].tag == "section") sections++; p = tree.nodes[p].parent }
        return sections.coerceIn(1, 6)
    }

    private fun para(tree: Tree, p: P, marked: HashSet<Int>, tableIds: HashMap<Int, Int>): Para {
        val b = p.block
        val bs = tree.style(b)
        val head = headOf(tree, b)
        val level = levelOf(tree, head)
        val kind = when {
            level > 0 -> ParaKind.HEADING
            fb2 && tree.chain(b).any { tree.nodes[it].tag == "subtitle" } -> ParaKind.HEADING
            else -> ParaKind.NORMAL
        }
        // Margins of the block and its block ancestors, already in body em.
        var left = 0f; var right = 0f
        for (n in tree.chain(b)) {
            val t = tree.nodes[n].tag
            if (t !in Tree.BLOCK || t in Tree.NO_MARGIN) continue
            val s = tree.style(n)
            left += s.ml + s.pl; right += s.mr + s.pr
        }
        // Lists: the item's marker on its first paragraph, the list's kind and range on every one.
        var marker = 0; var number = 0; var listMarker = 0; var listFrom = 0; var listTo = 0; var listLeft = 0f
        val li = tree.chain(b).firstOrNull { tree.nodes[it].tag == "li" } ?: -1
        if (li > 0) {
            val list = tree.chain(li).firstOrNull { tree.nodes[it].tag == "ul" || tree.nodes[it].tag == "ol" } ?: -1
            if (list > 0) {
                val ordered = tree.nodes[list].tag == "ol"
                fun kind(t: Int) = when { t < 0 -> if (ordered) Look.DECIMAL else Look.DISC; else -> t }
                listMarker = kind(tree.style(list).listType)
                listFrom = tree.nodes[list].ordinal
                listTo = maxOf(tree.nodes[list].counter, listFrom)
                for (n in tree.chain(list)) {
                    val t = tree.nodes[n].tag
                    if (t !in Tree.BLOCK || t in Tree.NO_MARGIN) continue
                    val s = tree.style(n)
                    listLeft += s.ml + if (n == list) 0f else s.pl
                }
                if (marked.add(li)) {
                    marker = kind(tree.style(li).listType)
                    number = tree.nodes[li].ordinal
                }
            }
        }
        // Drop caps: a drop-cap element at the paragraph's start, or a ::first-letter rule.
        var dropCap = 0
        if (p.first != b && p.first > 0 && p.dropLen in 1..3 && tree.isDropCap(p.first, b)) dropCap = p.dropLen
        else if (bs.firstLetter && p.text.length > 1) dropCap = if (p.text[0] in OPENERS && p.text.length > 2) 2 else 1
        // Tables: each paragraph of a cell is one piece of that cell.
        var cells: IntArray? = null
        var table = 0
        val cell = tree.cellOf(b)
        if (cell > 0) {
            val row = tree.rowOf(cell)
            val t = tree.tableOf(cell)
            table = tableIds.getOrPut(t) { ++tables }
            cells = intArrayOf(0, p.text.length, if (row > 0) tree.nodes[row].ordinal else 0,
                tree.nodes[cell].ordinal, tree.nodes[cell].span, if (tree.isHeader(cell)) 1 else 0)
        }
        val look = Look(
            align = bs.align,
            indent = bs.indent,
            left = maxOf(0f, left),
            right = maxOf(0f, right),
            above = p.above,
            pageBreak = p.pageBreak,
            rule = p.rule,
            size = bs.size,
            flags = bs.flags,
            level = level,
            marker = marker,
            number = number,
            dropCap = dropCap,
            cells = cells,
            table = table,
            listMarker = listMarker,
            listFrom = listFrom,
            listTo = listTo,
            listLeft = maxOf(0f, listLeft),
        )
        return Para(p.text, kind, p.runs, look)
    }

    private fun imageLook(tree: Tree, img: Img): Look {
        val s = tree.style(img.leaf)
        val block = tree.blockOf(img.leaf)
        val align = when {
            s.floatLeft -> Look.LEFT
            else -> when (tree.style(block).align) { Look.LEFT -> Look.LEFT; Look.RIGHT -> Look.RIGHT; else -> Look.CENTER }
        }
        val pixels = tree.nodes[img.leaf].attrs["width"]?.trim()?.removeSuffix("px")?.toIntOrNull()?.takeIf { it > 0 } ?: 0
        return Look(align = align, above = img.above, pageBreak = img.pageBreak, rule = img.rule,
            width = s.width, pixels = pixels)
    }

    companion object {
        private val SKIP_HTML = setOf("head", "script", "style", "template", "noscript")
        private val SKIP_FB2 = setOf("description", "binary", "stylesheet")
        private val HEADINGS = setOf("h1", "h2", "h3", "h4", "h5", "h6")
        private const val OPENERS = "\"'«“‘„‚([—–-"
        /** Classes whose first paragraph a chapter remembers (magazine category and byline). */
        val MARKS = setOf("category", "author", "byline", "kicker", "section")

        /**
         * Finished chapters: empty ones dropped, titles from the table of contents or the first
         * heading. [index] maps each given chapter to its place in the result (an empty one to the
         * next kept one).
         */
        fun finish(chapters: List<Chapter>, index: HashMap<Chapter, Int>): List<Book.Chapter> {
            val out = ArrayList<Book.Chapter>()
            val pending = ArrayList<Chapter>()
            for (c in chapters) {
                pending.add(c)
                if (c.blocks.isEmpty()) continue
                for (p in pending) index[p] = out.size
                pending.clear()
                out.add(Book.Chapter((c.title ?: c.heading ?: c.prominent ?: "").let(Markup::collapse), c.blocks))
            }
            for (p in pending) index[p] = maxOf(0, out.size - 1)
            return out
        }
    }
}
