/*
 * Keeps the CSS properties a book renderer uses for one element. A child's style starts as its
 * parent's style via inherit, and then each declared property is passed through apply. inherit
 * copies only text-level properties, so box dimensions, breaks, float, width, firstLetter and
 * ownIndent start fresh on each element. apply also takes the parent style, because relative font
 * sizes scale from the parent's size. flags packs the text properties into one bit set for the
 * renderer.
 */
package com.syvefen.readersbooks.books

/**
 * The style properties we care about. Anything else is ignored. [inherit] passes the styles that
 * children pick up from their parent, and [apply] interprets one declared property. [sizeSet] and
 * [weightSet] record whether the element set the size or the weight itself, rather than inheriting it.
 */
class Style {
    /** Text styling. Alignment: 0 unset, 1 left, 2 center, 3 right, 4 justify. */
    var align = 0
    /**
     * Unlike ownIndent, inherit copies this to children; nothing in this class assigns it, so it
     * stays NaN unless set from outside.
     */
    var indent = Float.NaN          // inherited text indent, em
    /**
     * Relative values use the parent's size: "smaller" under a parent of 1.2 gives 1.2 × 0.83 =
     * 0.996, and a non-rem length is multiplied by parent.size while a rem length is kept as
     * Css.em returns it.
     */
    var size = 1f                   // the multiplier by which the font size must be scaled
    /**
     * inherit copies this flag, so a child of an element that set its size also reads true until
     * it declares its own.
     */
    var sizeSet = false             // whether the element sets the size explicitly (breaks the chain)
    var bold = false                // from `font-weight`
    var weightSet = false           // whether the element asserts the weight directly (breaks the chain)
    var italic = false              // from `font-style`
    var smallCaps = false           // from `font-variant`
    var transform = 0               // from `text-transform`: 0 none, 1 upper, 2 lower, 3 capitalize
    var mono = false
    var pre = false                 // from `white-space`
    var valign = 0                  // 0 baseline, 1 super, 2 sub (from `vertical-align`)
    var underline = false           // from `text-decoration`
    var strike = false              // from `text-decoration`
    /**
     * -1 means no list-style word was recognised, while 0 is an explicit "none" from MARKERS. When
     * a value has several words, the last recognised word wins.
     */
    var listType = -1               // from `list-style`, -1 when not set

    // Box dimensions, in em.
    var mb = 0f                                  // from `margin-bottom`
    var ml = 0f                                  // from `margin-left`
    var mr = 0f                                  // from `margin-right`
    var mt = 0f                                  // from `margin-top`
    var pb = 0f                                  // from `padding-bottom`
    var pl = 0f                                  // from `padding-left`
    var pr = 0f                                  // from `padding-right`
    var pt = 0f                                  // from `padding-top`
    var breakBefore = false         // from `break-before` or `page-break-before`
    var breakAfter = false          // from `break-after`  or `page-break-after`
    var floatLeft = false           // from `float`
    var width = Float.NaN           // from `width` as percentage
    var firstLetter = false
    /**
     * Only this element's `text-indent` is kept here; inherit does not carry it over.
     */
    var ownIndent = Float.NaN       // from `text-indent`

    /**
     * Builds the style object that children pick up from their parent. Box dimensions, breaks,
     * float, width, the first-letter flag and the own indent are not copied.
     */
    fun inherit() = Style().also {
        it.align  = align;          it.indent  = indent;        it.size  = size;
        // Both "set" flags travel with the copied values, so a child reports them as set even
        // without its own declaration.
        it.sizeSet = sizeSet;
        it.bold = bold;             it.weightSet = weightSet;
        it.italic = italic;         it.smallCaps = smallCaps
        it.transform = transform

        it.mono = mono;             it.pre     = pre
        it.valign = valign
        it.underline = underline;   it.strike = strike;         it.listType = listType
    }

    /**
     * The text flags packed into bits: 1 italic, 2 bold, 4 small caps, 8 super, 16 sub,
     * 32 underline, 64 strike, 128 monospace, 256/512/1024 upper/lower/capitalize transform.
     */
    val flags: Int get() {
        // valign holds a single value, so at most one of bits 8 and 16 is set. For example, bold,
        // italic and underline give 1 | 2 | 32 = 35.
        var f =
            (if (  italic) Para.ITALIC else 0)       or
            (if (    bold) Para.BOLD else 0)       or
            (if (smallCaps) Para.SMALL_CAPS else 0)      or
            (if (valign == 1) Para.SUPER else 0) or
            (if (valign == 2) Para.SUB else 0) or
            (if (underline) Para.UNDERLINE else 0)          or
            (if (  strike ) Para.STRIKE else 0)          or
            (if (    mono ) Para.MONO else 0)
        // apply only stores 0 to 3 in transform, so 0 adds no bit.
        when (transform) {
            1 -> f = f or Para.UPPER
            2 -> f = f or Para.LOWER
            3 -> f = f or Para.CAPITALIZE
        }
        return f
    }

    /** Interprets one `property: value` declaration. Parent values are needed for relative units. */
    fun apply(name: String, value: String, parent: Style) {
        // Unknown property names and values that can't be parsed fall through and leave every
        // field as it was.
        when (name) {
            "text-indent" -> Css.em(value)?.let { ownIndent = it }

            "font-size" -> {
                // The keyword table is checked first, then "smaller" and "larger", then a length.
                // The positive check below rejects zero and negative results, so the earlier size
                // survives.
                val v = Css.sizeWords[value] ?:
                    if (value == "smaller") parent.size * 0.83f
                    else if (value == "larger") parent.size * 1.2f
                    else Css.em(value, true)?.let { if (value.endsWith("rem")) it else it * parent.size }
                if (v != null && v > 0) {
                    size = v
                    sizeSet = true
                }
            }

            "font-weight" -> {
                // The threshold is 600, so "700" sets bold and "400" clears it. A word such as
                // "inherit" matches neither branch: it becomes 0 in the first test and 1000 in the
                // second, so weightSet stays unchanged.
                if (value == "bold" || value == "bolder" || (value.toIntOrNull() ?: 0) >= 600) {
                    bold = true
                    weightSet = true
                } else if (value == "normal" || value == "lighter" || (value.toIntOrNull() ?: 1000) < 600) {
                    bold = false
                    weightSet = true
                }
            }

            "font-style" -> when (value) {
                "italic", "oblique" -> italic = true
                "normal" -> italic = false
            }

            "font-variant", "font-variant-caps" -> when {
                // The value is matched with contains, so "all-small-caps" also turns small caps
                // on.
                value.contains("small-caps") -> smallCaps = true
                value == "normal" || value == "none" -> smallCaps = false
            }

            "text-transform" -> transform = when (value) {
                "uppercase" -> 1
                "lowercase" -> 2
                "capitalize" -> 3
                "none" -> 0
                else -> transform
            }

            "text-decoration", "text-decoration-line" -> {
                // "none" is handled first, so it clears both flags before any words in the same
                // value set them again. Without "none", declarations add to each other:
                // "underline" and then "line-through" leave both on.
                if (value.contains("none")) {
                    underline = false
                    strike = false
                }
                if (value.contains("underline")) underline = true
                if (value.contains("line-through")) strike = true
            }

            "text-align" -> align = when (value) {
                "left", "start", "-webkit-left" -> Look.LEFT
                "center", "middle", "-webkit-center" -> Look.CENTER
                "right", "end", "-webkit-right" -> Look.RIGHT
                "justify" -> Look.JUSTIFY
                else -> align
            }

            "white-space" -> when (value) {
                "pre", "pre-wrap", "pre-line", "break-spaces" -> pre = true
                "normal", "nowrap" -> pre = false
            }

            "margin-top" -> Css.em(value)?.let { mt = it }
            "margin-right" -> Css.em(value)?.let { mr = it }
            "margin-bottom" -> Css.em(value)?.let { mb = it }
            "margin-left" -> Css.em(value)?.let { ml = it }
            "padding-top" -> Css.em(value)?.let { pt = it }
            "padding-right" -> Css.em(value)?.let { pr = it }
            "padding-bottom" -> Css.em(value)?.let { pb = it }
            "padding-left" -> Css.em(value)?.let { pl = it }

            // "margin"/"padding" with one to four values, in the top-right-bottom-left order
            "margin", "padding" -> Css.sides(value)?.let {
                // Indexes 0 to 3 are read, so the list from Css.sides must hold four entries. Each
                // side is parsed on its own, and a side that fails to parse keeps its previous
                // value.
                val v = it.map(Css::em)
                if (name == "margin") { v[0]?.let{mt=it}; v[1]?.let{mr=it}; v[2]?.let{mb=it}; v[3]?.let{ml=it} }
                else                  { v[0]?.let{pt=it}; v[1]?.let{pr=it}; v[2]?.let{pb=it}; v[3]?.let{pl=it} }
            }

            "float" -> floatLeft = (value == "left")
            "width" -> if (value.endsWith("%")) {
                // The value is stored as a fraction: "50%" gives 0.5, and "150%" is capped to 1.0.
                // Zero, negative and unparseable percentages leave width as it was, NaN by
                // default.
                value.dropLast(1).trim().toFloatOrNull()?.takeIf { it > 0 }?.let { width = (it.coerceAtMost(100f)) / 100.0f }
            }

            "vertical-align" -> when (value) {
                "super" ->  valign = 1
                "sub"   -> valign = 2
                "baseline"  -> valign = 0
            }

            "list-style", "list-style-type" ->
                for (w in value.split(Regex("\\s+"))) MARKERS[w]?.let { listType = it }

            "break-before", "page-break-before" -> when (value) {
                in BREAKS -> breakBefore = true
                "avoid", "auto" -> breakBefore = false
            }

            "break-after", "page-break-after" -> when (value) {
                in BREAKS -> breakAfter = true
                "avoid", "auto" -> breakAfter = false
            }
        }
    }

    companion object {
        /**
         * These values force a break; "avoid" and "auto" clear it. Any other value leaves the
         * earlier setting in place.
         */
        val BREAKS = setOf("always", "page", "left", "right", "recto", "verso")

        // The list-marker words of the "list-style" property, mapped to list types
        val MARKERS = mapOf("none" to 0, "disc" to Look.DISC, "circle" to Look.CIRCLE, "square" to Look.SQUARE,
            "decimal" to Look.DECIMAL, "decimal-leading-zero" to Look.DECIMAL,
            "lower-alpha" to Look.LOWER_ALPHA, "lower-latin" to Look.LOWER_ALPHA,
            "upper-alpha" to Look.UPPER_ALPHA, "upper-latin" to Look.UPPER_ALPHA,
            "lower-roman" to Look.LOWER_ROMAN, "upper-roman" to Look.UPPER_ROMAN)
    }
}
