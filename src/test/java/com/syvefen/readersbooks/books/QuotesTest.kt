package com.syvefen.readersbooks.books

import org.junit.Assert.assertEquals
import org.junit.Test

class QuotesTest {
    @Test
    fun singleQuotedAttributesBecomeDoubleQuotedInsideTagsOnly() {
        assertEquals("<a b=\"x\" c=\"y\">it's</a>", Quotes.double("<a b='x' c=\"y\">it's</a>"))
        // A value holding a double quote stays single-quoted.
        assertEquals("<a t='say \"hi\"'>", Quotes.double("<a t='say \"hi\"'>"))
    }
}
