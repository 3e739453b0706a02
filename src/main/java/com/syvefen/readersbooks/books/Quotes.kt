/*
 * Regex TAG isolates start tags and ATTR rewrites their attributes; tags and documents without
 * apostrophes are returned untouched.
 */
package com.syvefen.readersbooks.books

/**
 * Rewrites single-quoted attribute values inside start tags as double-quoted ones.
 * Values that themselves contain a double quote are left single-quoted.
 */
object Quotes {
    private val TAG = Regex("<[A-Za-z][^<>]*>")
    private val ATTR = Regex("(\\s[\\w:.-]+\\s*=\\s*)(?:\"([^\"]*)\"|'([^'\"]*)')")

    /**
     * Double-quoted matches leave group 3 null and pass through unchanged, so <a b='x' c="y">
     * becomes <a b="x" c="y">.
     */
    fun double(xml: String): String = if ('\'' !in xml) xml else
        TAG.replace(xml) { tag ->
            if ('\'' !in tag.value) tag.value
            else ATTR.replace(tag.value) { a ->
                if (a.groups[3] == null) a.value
                else "${a.groupValues[1]}\"${a.groupValues[3]}\""
            }
        }
}
