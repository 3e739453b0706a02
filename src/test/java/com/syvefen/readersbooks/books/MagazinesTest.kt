/*
 * Checks how Magazines reads a title: name keeps the brand before an issue stamp, key folds it for
 * grouping, and issue keeps the stamp. groups and issues collect magazine entries into series.
 */
package com.syvefen.readersbooks.books

import org.junit.Assert.assertEquals
import org.junit.Test

class MagazinesTest {
    private fun entry(title: String, time: Long, magazine: Boolean = true) =
        Entry(id = title, fileName = "$title.epub", title = title, format = BookFormat.EPUB, added = time, magazine = magazine)

    @Test
    fun nameCutsAtADashWithDigitsOrAtADate() {
        assertEquals("City Notes", Magazines.name("City Notes — No. 7"))
        assertEquals("Weekly News", Magazines.name("Weekly News du lundi 3 mars 2025"))
        // A plain hyphen with no digits after it is not a cut, so the title stays whole.
        assertEquals("Art - Design", Magazines.name("Art - Design"))
        // A stamp at the very start leaves no brand: the whole title stands.
        assertEquals("2025-03-01 Notes", Magazines.name("2025-03-01 Notes"))
    }

    @Test
    fun keyFoldsCaseAndAccentsAndIssueKeepsTheStamp() {
        assertEquals("le temps", Magazines.key("Le Témps - 12 mars 2025"))
        // An em dash and a hyphen, capitals and accents all fold to one key.
        assertEquals(Magazines.key("LE TEMPS — 13 mars 2025"), Magazines.key("Le Témps - 12 mars 2025"))
        assertEquals("No. 7", Magazines.issue("City Notes — No. 7"))
        assertEquals("3 mars 2025", Magazines.issue("Weekly News du 3 mars 2025"))
        // With no stamp, the whole title is the issue.
        assertEquals("Plain Book", Magazines.issue("Plain Book"))
    }

    @Test
    fun groupsKeepSeriesOfTwoOrMoreNewestFirst() {
        val old = entry("City Notes — No. 6", 100)
        val new = entry("City Notes — No. 7", 200)
        val lone = entry("Other Paper — No. 1", 150)
        val novel = entry("City Notes — No. 8", 300, magazine = false)
        val groups = Magazines.groups(listOf(old, lone, new, novel))
        assertEquals(listOf("city notes"), groups.keys.toList())
        // The lone issue and the non-magazine entry are left out, and the series runs newest added
        // first (200, then 100).
        assertEquals(listOf(new, old), groups["city notes"])
        assertEquals(listOf(new, old), Magazines.issues(listOf(old, lone, new, novel), "city notes"))
    }
}
