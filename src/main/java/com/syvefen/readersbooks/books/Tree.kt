/*
 * Builds a flat element tree from raw tags fed one at a time. `open` and `close` move the
 * `current` cursor, closing paragraphs, list items, cells and rows implicitly much as HTML parsing
 * does. While opening a node, counters on its list, table or row ancestor assign item numbers and
 * column positions. `style` resolves styles lazily, walking up to the first cached ancestor and
 * computing downward, so a parent's style always exists before `compute` reads it. The query
 * helpers follow parent links upward to find enclosing blocks, cells, rows and tables.
 */
package com.syvefen.readersbooks.books

/**
 * Document elements flattened into a list of nodes linked by parent index; node 0 is the root.
 * Styles are computed on demand and shared between nodes with alike keys.
 */
class Tree(private val sheet: Css.Sheet?, private val fb2: Boolean) {
    /** An element: tag, classes, inline declarations, parent index and attributes. */
    class Node(val tag: String, val classes: List<String>, val inline: List<Css.Decl>?, val parent: Int, val attrs: Map<String, String>) {
        /**
         * On ul/ol this is the last issued item number, on a table the rows seen so far, and on a
         * tr the next free column.
         */
        var counter = 0   // ordinal bookkeeping (ol/li, table rows/cells)
        /**
         * For li this is the item number, for tr the row index, for td/th the starting column, and
         * for ul/ol the start value.
         */
        var ordinal = 0
        /**
         * Columns a cell covers, taken from colspan and clamped to 1..20.
         */
        var span = 1
    }

    /**
     * Index 0 is the root sentinel with parent -1. Every upward walk stops at p > 0, so the root's
     * empty tag is never matched.
     */
    val nodes = arrayListOf(Node("", emptyList(), null, -1, emptyMap()))
    /**
     * Runs parallel to `nodes`, index for index, and null means not computed yet. The root gets a
     * default Style so every `compute` finds its parent's style.
     */
    private val styles = mutableListOf<Style?>(Style())
    private val alike = HashMap<Alike, Style>()
    /**
     * Index of the open element that new nodes are attached to.
     */
    var current = 0

    /** Cache key: nodes with equal keys share the same `Style` instance. */
    private data class Alike(val parent: Int, val tag: String, val classes: List<String>, val inline: List<String>?, val align: String?)

    /** Handles one raw tag; returns the name of a void element, null otherwise. */
    fun tag(raw: String): String? {
        /**
         * Text before the last '<' is ignored, so only the final tag in `raw` is read.
         */
        val tag = raw.substring(raw.lastIndexOf('<'))
        /**
         * Comments, doctypes and processing instructions add no node.
         */
        if (tag.startsWith("<!") || tag.startsWith("<?")) return null
        /**
         * The namespace prefix is dropped and the name lowercased, so "<fb:Section id='a'>" yields
         * "section".
         */
        val name = tagName.find(tag)?.groupValues?.get(1)?.substringAfterLast(':')?.lowercase() ?: return null
        if (tag.startsWith("</")) { close(name); return null }
        /**
         * Void elements never become the current node; their name is returned instead.
         */
        if (name in VOID) return name
        /**
         * A self-closed non-void element such as "<div/>" adds no node at all.
         */
        if (tag.endsWith("/>")) return null
        open(name, attributes(tag))
        return null
    }

    fun attributes(t: String): Map<String, String> {
        val res = HashMap<String, String>()
        // Skips '<' and the tag name so the name itself is never parsed as an attribute.
        val body = t.substring(1).dropWhile { !it.isWhitespace() && it != '>' && it != '/' }
        for (m in attrRe.findAll(body))
            // Keys lose their prefix and are lowercased. The value comes from the double-quoted,
            // single-quoted or bare group, and a repeated key keeps its last value.
            res[m.groupValues[1].substringAfterLast(':').lowercase()] =
                m.groups[2]?.value ?: m.groups[3]?.value ?: m.groups[4]?.value ?: ""
        return res
    }

    /** Adds a leaf-node, returns its index. */
    fun leaf(name: String, attrs: Map<String, String>): Int {
        // The leaf hangs under `current` but does not become current.
        nodes.add(node(name, attrs, current))
        styles.add(null)
        return nodes.lastIndex
    }

    private fun node(name: String, attrs: Map<String, String>, parent: Int): Node {
        // For example, class=" a  b " becomes ["a", "b"]; a missing class gives an empty list.
        val classes = attrs["class"]?.trim()?.split(Regex("\\s+"))?.filter { it.isNotEmpty() } ?: emptyList()
        // The whole style attribute is lowercased before it is parsed into declarations.
        return Node(name, classes, attrs["style"]?.let { Css.declarations(it.lowercase()) }, parent, attrs)
    }

    /**
     * Nearest node from `from` upwards whose tag is in `names`;
     * -1 if a tag in `stop` comes first or the root is reached.
     */
    private fun nearest(from: Int, names: Set<String>, stop: Set<String> = emptySet()): Int {
        // The walk starts at `from` itself, so a matching `from` is returned.
        var p = from
        while (p > 0) {
            if (nodes[p].tag in names) return p
            if (nodes[p].tag in stop) return -1
            p = nodes[p].parent
        }
        return -1
    }

    private fun open(name: String, attrs: Map<String, String>) {
        // Opening a block closes an open p, along with everything inside it, unless another block
        // lies between. With p > span current, opening div moves current to p's parent. With p >
        // div current, the div stops the search and nothing closes.
        if (name in BLOCK) nearest(current, setOf("p"), BLOCK - "p").let { if (it > 0) current = nodes[it].parent }
        // A new item closes its previous sibling, but never past its container, so nested lists,
        // definition lists and tables stay nested.
        when (name) {
            "dt", "dd" -> nearest(current, setOf("dt", "dd"), setOf("dl")).let { if (it > 0) current = nodes[it].parent }
            "li" -> nearest(current, setOf("li"), setOf("ul", "ol")).let { if (it > 0) current = nodes[it].parent }
            "td", "th" -> nearest(current, setOf("td", "th"), setOf("tr", "table")).let { if (it > 0) current = nodes[it].parent }
            "tr" -> nearest(current, setOf("tr"), setOf("table")).let { if (it > 0) current = nodes[it].parent }
        }
        // The node is built after the cursor moves so that it records the correct parent.
        val n = node(name, attrs, current)
        // A list starts its counter one below its start value: start="5" gives counter 4, so the
        // first li gets 5.
        when (name) {
            "ul", "ol" -> { n.ordinal = attrs["start"]?.trim()?.toIntOrNull() ?: 1; n.counter = n.ordinal - 1 }
            "tr" -> nearest(current, setOf("table")).let { t ->
                if (t > 0) { val table = nodes[t]; table.counter++; n.ordinal = table.counter - 1 }
            }
            "td", "th" -> nearest(current, setOf("tr"), setOf("table")).let { r ->
                if (r > 0) {
                    // The cell begins at the row's next free column.
                    val row = nodes[r]; n.ordinal = row.counter
                    // For colspan 2 followed by a plain cell, the first cell gets ordinal 0 and
                    // counter 2, and the second gets ordinal 2 and counter 3.
                    n.span = (attrs["colspan"]?.trim()?.toIntOrNull() ?: 1).coerceIn(1, 20); row.counter += n.span
                }
            }
            "li" -> nearest(current, setOf("ul", "ol")).let { list ->   // a value=N resets the counter
                if (list > 0) {
                    val l = nodes[list]
                    // value="10" sets the counter to 10, so the following items get 11, 12 and so
                    // on. A non-numeric value falls back to incrementing.
                    l.counter = attrs["value"]?.trim()?.toIntOrNull() ?: (l.counter + 1)
                    n.ordinal = l.counter
                }
            }
        }
        // The style slot stays null until `style` is asked for it.
        nodes.add(n)
        styles.add(null)
        current = nodes.lastIndex
    }

    private fun close(name: String) {
        var p = current
        // Climbs to the nearest open element with this name and closes it together with everything
        // nested inside. A stray close tag with no match changes nothing.
        while (p > 0 && nodes[p].tag != name) p = nodes[p].parent
        if (p > 0) current = nodes[p].parent
    }

    /** Style of node `n`; missing ancestor styles are computed from the top down. */
    fun style(n: Int): Style {
        styles[n]?.let { return it }
        val chain = ArrayList<Int>()
        var i = n
        // Collects the uncomputed ancestors, innermost first; the walk always stops because the
        // root is cached.
        while (i > 0 && styles[i] == null) { chain.add(i); i = nodes[i].parent }
        // Walks top-down, so `compute` always finds its parent's style already filled in.
        for (k in chain.lastIndex downTo 0) {
            val id = chain[k]
            val node = nodes[id]
            // The key includes the parent index, so only siblings with the same tag, classes,
            // inline declarations and align share a Style. Selectors look only at tags and
            // classes, so such siblings always match the same rules.
            val key = Alike(node.parent, node.tag, node.classes,
                node.inline?.map { it.name + ":" + it.value + it.important }, node.attrs["align"])
            styles[id] = alike.getOrPut(key) { compute(chain[k]) }
        }
        return styles[n]!!
    }

    private fun compute(n: Int): Style {
        val node = nodes[n]
        // This is never null, because `style` fills ancestors first.
        val inherited = styles[node.parent]!!
        val style = inherited.inherit()
        val decls = ArrayList<PrioritizedDecl>()
        // Defaults rank -1 and align ranks 0, below any sheet rule. Sheet rules rank at their
        // specificity, inline declarations at 50000, and !important adds 100000. A specificity-10
        // !important rule (100010) therefore beats plain inline (50000) but loses to inline
        // !important (150000).
        defaultDecls(n).forEachIndexed { i, d -> decls.add(PrioritizedDecl(-1, i, d)) }
        node.attrs["align"]?.let { decls.add(PrioritizedDecl(0, -1, Css.Decl("text-align", it.trim().lowercase(), false))) }
        if (sheet != null && !sheet.isEmpty) {
            // A rule indexed under both the tag and a class is applied only once.
            val seen = HashSet<Css.Rule>()
            fun collect(key: String) {
                // A key with no rules returns from `collect` at once.
                for (rule in sheet.byKey[key] ?: return) {
                    if (seen.add(rule) && matches(rule.selector, n)) {
                        if (rule.selector.firstLetter) {   // ::first-letter rules only mark a drop cap
                            if (bigLetter(rule.decls)) style.firstLetter = true
                            continue
                        }
                        // Rule order breaks ties between equal priorities.
                        for (d in rule.decls) decls.add(PrioritizedDecl(rule.selector.specificity + (if (d.important) 1_00000 else 0), rule.order, d))
                    }
                }
            }
            collect(node.tag)
            for (c in node.classes) collect(".$c")
        }
        // Inline declarations rank above sheet rules; !important raises any declaration further.
        node.inline?.forEach { decls.add(PrioritizedDecl(50000 + if (it.important) 1_00000 else 0, 0, it)) }
        // Sorted in ascending order, so higher-ranked declarations are applied later and overwrite
        // lower ones.
        decls.sortWith(compareBy({ it.priority }, { it.order }))
        if (node.tag in MONO) style.mono = true
        for (p in decls) style.apply(p.decl.name, p.decl.value, inherited)
        // Indent, margins and paddings are scaled by the font size.
        if (!style.ownIndent.isNaN()) style.indent = style.ownIndent * style.size
        style.mt *= style.size; style.mb *= style.size; style.ml *= style.size; style.mr *= style.size
        style.pt *= style.size; style.pb *= style.size; style.pl *= style.size; style.pr *= style.size
        return style
    }

    /** A left float or a font size of at least 1.5em makes a big first letter. */
    private fun bigLetter(decls: List<Css.Decl>): Boolean = decls.any {
        (it.name == "float" && it.value == "left") ||
            (it.name == "font-size" && (Css.sizeWords[it.value] ?: Css.em(it.value, true) ?: 0f) >= 1.5f)
    }

    /**
     * parts[0] is the compound matched against the node itself, and later parts match ancestors.
     * child[i-1] marks a direct-parent step. A descendant step takes the nearest matching ancestor
     * without trying farther ones.
     */
    private fun matches(sel: Css.Selector, start: Int): Boolean {
        var n = start
        if (!compoundMatches(sel.parts[0], n)) return false
        for (i in 1 until sel.parts.size) {
            if (sel.child[i - 1]) {
                n = nodes[n].parent
                if (n <= 0 || !compoundMatches(sel.parts[i], n)) return false
            } else {
                n = nodes[n].parent
                while (n > 0 && !compoundMatches(sel.parts[i], n)) n = nodes[n].parent
                if (n <= 0) return false
            }
        }
        return true
    }

    private fun compoundMatches(c: Css.Compound, n: Int): Boolean {
        val node = nodes[n]
        // A null tag matches any tag, and every listed class must be present.
        if (c.tag != null && c.tag != node.tag) return false
        for (k in c.classes) if (k !in node.classes) return false
        return true
    }

    private fun defaultDecls(n: Int): List<Css.Decl> {
        val node = nodes[n]
        val out = ArrayList<Css.Decl>()
        fun d(name: String, value: String) { out.add(Css.Decl(name, value, false)) }
        when (node.tag) {
            "b", "strong" -> d("font-weight", "bold")
            "i", "em", "emphasis", "var", "dfn" -> d("font-style", "italic")
            "s", "strike", "strikethrough", "del" -> d("text-decoration", "line-through")
            "u", "ins" -> d("text-decoration", "underline")
            "small" -> d("font-size", "smaller")
            "big" -> d("font-size", "larger")
            "sub" -> d("vertical-align", "sub")
            "sup" -> d("vertical-align", "super")
            "h1" -> { d("font-size", "2em"); d("font-weight", "bold") }
            "h2" -> { d("font-size", "1.5em"); d("font-weight", "bold") }
            "h3" -> { d("font-size", "1.17em"); d("font-weight", "bold") }
            "h4" -> d("font-weight", "bold")
            "h5" -> { d("font-size", "0.83em"); d("font-weight", "bold") }
            "h6" -> { d("font-size", "0.67em"); d("font-weight", "bold") }
            "pre" -> d("white-space", "pre")
            "blockquote" -> d("margin", "0.5em 1.5em")
            "ul", "ol" -> {
                d("padding-left", "1.5em")
                // Counts ul/ol ancestors, so a top-level ul gets disc, one ul deeper gets circle,
                // and depth 2 or more gets square.
                val depth = generateSequence(node.parent) { nodes[it].parent.takeIf { p -> p > 0 } }
                    .count { nodes[it].tag == "ul" || nodes[it].tag == "ol" }
                d("list-style-type", if (node.tag == "ol") "decimal" else arrayOf("disc", "circle", "square")[minOf(depth, 2)])
            }
            "dd" -> d("margin-left", "1.5em")
            "center" -> d("text-align", "center")
            "th" -> { d("font-weight", "bold"); d("text-align", "center") }
            "caption" -> d("text-align", "center")
            "figure" -> d("margin", "0.5em 0")
            "figcaption" -> { d("text-align", "center"); d("font-size", "0.85em") }
            // FictionBook
            "stanza" -> if (fb2) d("margin-bottom", "0.5em")
            "poem", "epigraph" -> if (fb2) {
                d("margin-left", "2em")
                if (node.tag == "epigraph") d("font-style", "italic")
            }
            "cite" -> if (fb2) d("margin", "0.5em 1.5em") else d("font-style", "italic")
            "text-author" -> if (fb2) d("text-align", "right")
            "subtitle" -> if (fb2) { d("text-align", "center"); d("font-weight", "bold") }
            "title" -> if (fb2) { d("text-align", "center"); d("font-weight", "bold"); d("font-size", "1.3em") }
            "v" -> if (fb2) d("text-indent", "0")
        }
        // Any class containing "caption" or "legend", such as "fig-caption", centers the text.
        if (node.classes.any { CAPTION.containsMatchIn(it.lowercase()) }) d("text-align", "center")
        return out
    }

    /**
     * The root counts as a block.
     */
    fun isBlock(n: Int): Boolean = n == 0 || nodes[n].tag in BLOCK

    /** Whether the node is inside a monospace element. */
    fun isMono(n: Int): Boolean {
        var p = n
        while (p > 0) { if (nodes[p].tag in MONO) return true; p = nodes[p].parent }
        return false
    }

    /** The nearest block element containing the node (the node itself if it is one); 0 for the root. */
    fun blockOf(n: Int): Int {
        var p = n
        while (p > 0 && nodes[p].tag !in BLOCK) p = nodes[p].parent
        return p
    }

    /** Whether the node is the ancestor or inside it; every node is within the root 0. */
    fun within(n: Int, ancestor: Int): Boolean {
        var p = n
        while (p > 0) { if (p == ancestor) return true; p = nodes[p].parent }
        // The loop never visits 0, so the root is handled here.
        return ancestor == 0
    }

    /**
     * Ancestors from `n` upward, innermost first, excluding the root.
     */
    fun chain(n: Int): IntArray {
        val r = ArrayList<Int>()
        var p = n
        while (p > 0) { r.add(p); p = nodes[p].parent }
        return r.toIntArray()
    }

    // ---- Tables ----

    fun cellOf(n: Int): Int {
        // Stops at a table, so content of a nested table never reports a cell of the outer table.
        var p = n
        while (p > 0) {
            when (nodes[p].tag) {
                "td", "th" -> return p
                "table" -> return -1
            }
            p = nodes[p].parent
        }
        return -1
    }

    fun tableOf(n: Int): Int {
        var p = n
        while (p > 0) { if (nodes[p].tag == "table") return p; p = nodes[p].parent }
        return -1
    }

    /** Row of the node, without crossing the boundary of a table. */
    fun rowOf(n: Int): Int {
        var p = n
        while (p > 0) {
            when (nodes[p].tag) { "tr" -> return p; "table" -> return -1 }
            p = nodes[p].parent
        }
        return -1
    }

    /**
     * A thead counts only if it lies inside the cell's own table.
     */
    fun isHeader(cell: Int): Boolean =
        nodes[cell].tag == "th" || nearest(cell, setOf("thead"), setOf("table")) > 0

    /** A drop cap: a drop-cap class, or a left float at least 1.5 times the block's font size. */
    fun isDropCap(n: Int, block: Int): Boolean =
        nodes[n].classes.any { DROP_CAP.matches(it.lowercase()) } ||
        style(n).let { it.floatLeft && it.size >= style(block).size * 1.5f }

    companion object {
        /**
         * Also lists the FictionBook image and empty-line elements.
         */
        val VOID = setOf("br", "hr", "img", "col", "meta", "link", "input", "wbr", "source", "area",
            "base", "param", "track", "embed",
            "image",
            "empty-line")
        /**
         * Drives implicit paragraph closing, `isBlock` and `blockOf`.
         */
        val BLOCK = setOf("p", "div", "h1", "h2", "h3", "h4", "h5", "h6", "li", "ul", "ol", "dl", "dt", "dd",
            "blockquote", "pre", "section", "article", "aside", "header", "footer", "nav", "figure",
            "figcaption", "table", "thead", "tbody", "tfoot", "tr", "td", "th", "caption", "center",
            "body", "html", "main", "address", "hgroup", "details", "summary", "form", "fieldset",
            "title", "subtitle", "epigraph", "poem", "stanza", "v", "cite", "text-author", "annotation")
        val NO_MARGIN = setOf("html", "body", "table", "thead", "tbody", "tfoot", "tr", "td", "th", "caption")
        val PAGE = setOf("html", "body", "thead", "tbody", "tfoot", "tr", "td", "th", "caption")
        val MONO = setOf("code", "kbd", "samp", "tt", "pre")
        val CAPTION = Regex("caption|legend")
        /**
         * Must match the whole lowercased class name: "dropcap2" and "initial" match, "initials"
         * does not.
         */
        val DROP_CAP = Regex("drop-?cap.*|dropcap.*|lettrine.*|initiale?|first-?letter|big-?initial")

        private val attrRe = Regex("([\\w:-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>\"']+))")
        /**
         * Anchored at the start; whitespace is allowed after "<" or "</".
         */
        private val tagName = Regex("^</?\\s*([a-zA-Z][\\w:-]*)")
    }
}
