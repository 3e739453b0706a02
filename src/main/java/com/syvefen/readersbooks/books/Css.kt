package com.syvefen.readersbooks.books

// Small CSS parser: style rules with comma-separated selector lists made of
// compounds joined by descendant or `>` combinators. At-rules are skipped.
// A `::first-letter` suffix is detected and tracked via Selector.firstLetter.
object Css {

    class Decl(val name: String, val value: String, val important: Boolean)

    // Compound selector: optional tag + zero-or-more classes, all AND-ed.
    class Compound(val tag: String?, val classes: List<String>)

    // parts[0] is the rightmost compound of the selector, followed by the
    // compounds to its left. child[i] tells whether parts[i + 1] was joined to
    // parts[i] with `>`. firstLetter: the selector ended in `::first-letter`.
    class Selector(val parts: List<Compound>, val child: BooleanArray, val firstLetter: Boolean) {
        val specificity = parts.sumOf { (if (it.tag != null) 1 else 0) + it.classes.size * 10 }
    }

    class Rule(val selector: Selector, val decls: List<Decl>, val order: Int)

    private val comment = Regex("/\\*.*?\\*/", RegexOption.DOT_MATCHES_ALL)
    private val compound = Regex("([A-Za-z][\\w-]*)?((?:\\.[\\w-]+)*)")
    private val length = Regex("([+-]?(?:\\d+(?:\\.\\d*)?|\\.\\d+))([a-z%]*)")
    // font-size keywords and their size factors
    val sizeWords = mapOf(
        "xx-small" to 0.6f, "x-small" to 0.75f, "small" to 0.89f, "medium" to 1f,
        "large" to 1.2f, "x-large" to 1.5f, "xx-large" to 2f, "xxx-large" to 3f,
    )
    // Percentage → em factor for lengths other than font sizes.
    private const val EM_PER_PERCENT = 0.2f

    fun parse(text: String, firstOrder: Int = 0): List<Rule> {
        val css = text.replace(comment, " ")
        val rules = ArrayList<Rule>()
        var order = firstOrder
        var i = 0; val n = css.length
        while (i < n) {
            val c = css[i]
            when {
                c.isWhitespace() || c == ';' || c == '}' -> i++
                c == '@' -> {
                    // At-rules: skip a statement up to `;`, or a whole `{ ... }` block.
                    var j = i
                    while (j < n && css[j] != ';' && css[j] != '{') j++
                    if (j < n && css[j] == '{') i = skipBlock(css, j) else i = j + 1
                }
                else -> {
                    val open = css.indexOf('{', i)
                    if (open < 0) break
                    val close = css.indexOf('}', open).let { if (it < 0) n else it }
                    val decls = declarations(css.substring(open + 1, close))
                    if (decls.isNotEmpty()) {
                        for (sel in css.substring(i, open).split(',')) {
                            selector(sel)?.let { rules.add(Rule(it, decls, order++)) }
                        }
                    }
                    i = close + 1
                }
            }
        }
        return rules
    }

    // Advance past a balanced `{ ... }` block; `open` is the `{`'s index.
    private fun skipBlock(css: String, open: Int): Int {
        var depth = 0
        var j = open
        while (j < css.length) {
            when (css[j]) {
                '{' -> depth++
                '}' -> { depth--; if (depth == 0) return j + 1 }
            }
            j++
        }
        return css.length
    }

    fun declarations(body: String): List<Decl> = body.split(';').mapNotNull { decl ->
        val c = decl.indexOf(':')
        if (c <= 0) null else {
            val name = decl.substring(0, c).trim().lowercase()
            var v = decl.substring(c + 1).trim()
            val important = v.endsWith("!important", true)
            if (important) v = v.dropLast(10).trim()
            if (name.isEmpty() || v.isEmpty()) null else Decl(name, v.lowercase(), important)
        }
    }

    private fun selector(text: String): Selector? {
        var s = text.trim()
        if (s.isEmpty()) return null
        var firstLetter = false
        for (suffix in arrayOf("::first-letter", ":first-letter")) {
            if (s.endsWith(suffix, true)) {
                s = s.dropLast(suffix.length).trimEnd()
                firstLetter = true
                break
            }
        }
        if (s.isEmpty()) return null
        if (s.any { it in "[]:#+~*()|,\\@\"'" }) return null
        // `>` becomes a token of its own before the chain is split.
        val parts = ArrayList<Compound>(); val combo = ArrayList<Boolean>()
        var child = false
        for (tok in s.replace(">", " > ").split(Regex("\\s+")).filter { it.isNotEmpty() }) {
            if (tok == ">") { if (parts.isEmpty()) return null; child = true; continue }
            val m = compound.matchEntire(tok) ?: return null
            val tag = m.groupValues[1].ifEmpty { null }?.lowercase()
            val classes = m.groupValues[2].split('.').filter { it.isNotEmpty() }
            if (tag == null && classes.isEmpty()) return null
            parts.add(Compound(tag, classes))
            combo.add(child)
            child = false
        }
        if (parts.isEmpty() || child) return null  // "p >" ends nowhere
        val rev = parts.reversed()
        val flags = BooleanArray(rev.size)
        for (i in 0 until rev.size - 1) flags[i] = combo[parts.size - 1 - i]
        return Selector(rev, flags, firstLetter)
    }

    // Value → em, or null if it can't be converted.
    fun em(value: String, fontSize: Boolean = false): Float? {
        val v = value.trim()
        if (v == "0") return 0f
        val m = length.matchEntire(v) ?: return null
        val num = m.groupValues[1].toFloatOrNull() ?: return null
        return when (m.groupValues[2]) {
            "" -> if (num == 0f) 0f else null
            "%" -> if (fontSize) num / 100f else num * EM_PER_PERCENT
            "ex", "ch" -> num * 0.5f
            "em" -> num
            "pt" -> if (fontSize) null else num / 12f
            "px" -> if (fontSize) null else num / 16f
            "rem" -> num
            else -> null
        }
    }

    // Shorthand value → [top, right, bottom, left], CSS distribution.
    fun sides(value: String): Array<String>? {
        val v = value.trim().split(Regex("\\s+"))
        return when (v.size) {
            1 -> arrayOf(v[0], v[0], v[0], v[0])
            2 -> arrayOf(v[0], v[1], v[0], v[1])
            3 -> arrayOf(v[0], v[1], v[2], v[1])
            4 -> arrayOf(v[0], v[1], v[2], v[3])
            else -> null
        }
    }

    // Parsed rules indexed by their rightmost compound's first class (or tag).
    class Sheet(rules: List<Rule>) {
        val byKey = HashMap<String, ArrayList<Rule>>()
        val isEmpty = rules.isEmpty()
        init {
            for (r in rules) {
                val last = r.selector.parts[0]
                val key = if (last.classes.isNotEmpty()) ".${last.classes[0]}" else last.tag!!
                byKey.getOrPut(key) { ArrayList() }.add(r)
            }
        }
    }
}
