/*
 * Splits document titles into a series name and an issue stamp, and groups entries flagged as
 * magazines by that name. name cuts the title at a dash followed by digits, or at the first
 * date-like match, and then trims connector words; key folds that name for comparison, and issue
 * returns what follows it. groups and issues sort by the same order, newest time first and then
 * title, so the two lists agree.
 */
package com.syvefen.readersbooks.books

import java.text.Normalizer
import java.util.Locale

/**
 * Magazine detector: issues of one series share a brand followed by an issue stamp,
 * so the brand part of the title groups them together.
 */
object Magazines {
    /**
     * Any word of three or more letters, with an optional dot, counts as a month here.
     */
    private const val MONTH = "\\p{L}{3,}\\.?"
    /**
     * The dashes are tried in this order, and the first one found with a digit anywhere after it
     * splits the title.
     */
    private val DASHES = listOf(" — ", " – ", " - ")
    // Common date and issue-number shapes, from ISO dates to localized month names.
    private val DATE = Regex(
        "\\d{4}-\\d{1,2}-\\d{1,2}|" +
            "\\d{1,2}[./]\\d{1,2}[./]\\d{2,4}|" +
            "\\b\\d{1,2}(er|\\.)?\\s+$MONTH\\s+\\d{4}|" +
            "\\b$MONTH\\s+\\d{1,2}(st|nd|rd|th)?,?\\s+\\d{4}|" +
            "\\b$MONTH\\s+\\d{4}(?![-./]?\\d)|" +
            "\\b(n[°ºo]\\.?|nr\\.?|no\\.?|#)\\s*\\d+",
        RegexOption.IGNORE_CASE
    )
    // Punctuation and connector words left at the end of the brand before the date.
    private val TRAILING = Regex(
        "[\\s,;:·|(\\-–—]+$|" +
            "\\s+(du|de|des|del|de la|do|da|of|the|vom|von|am|le|la|el|" +
            "edition|édition|edición|edição|ausgabe|issue|выпуск|от)$",
        RegexOption.IGNORE_CASE
    )
    // Brand dates spell the weekday too; it is noise around the real stamp.
    private val WEEKDAY = Regex(
        "\\s+(lundi|mardi|mercredi|jeudi|vendredi|samedi|dimanche|" +
            "monday|tuesday|wednesday|thursday|friday|saturday|sunday|" +
            "montag|dienstag|mittwoch|donnerstag|freitag|samstag|sonntag)$",
        RegexOption.IGNORE_CASE
    )
    // Connector words left at the start of the issue part.
    private val LEADING = Regex("^(du|de|des|del|do|da|of|vom|von|от)\\s+", RegexOption.IGNORE_CASE)

    /** The magazine part of a document name. */
    fun name(title: String): String {
        val t = title.trim()
        for (dash in DASHES) {
            val at = t.indexOf(dash)
            // A missing dash, or one at index 0, is skipped. For example, 'City Notes — No. 7'
            // gives 'City Notes', while 'Art - Design' has no digit and falls through to the date
            // search.
            if (at <= 0) continue
            if (t.substring(at).any { it.isDigit() }) return t.substring(0, at).trim()
        }
        val hit = DATE.find(t) ?: return t
        // A stamp at the very start leaves no brand, so the whole title is the name.
        if (hit.range.first == 0) return t
        // Strip trailing connectors and weekdays until nothing changes.
        var name = t.substring(0, hit.range.first)
        while (true) {
            // Each pass drops one trailing punctuation run or connector, then a weekday. 'Weekly
            // News du lundi ' becomes 'Weekly News du', then 'Weekly News', then stays the same.
            val next = WEEKDAY.replace(TRAILING.replace(name, ""), "")
            if (next == name) break
            name = next
        }
        // If stripping left nothing, the whole title stands as the name.
        return name.trim().ifEmpty { t }
    }

    /** Grouping key: the name folded to lowercase without accents. */
    fun key(title: String): String = Normalizer.normalize(name(title).lowercase(Locale.ROOT), Normalizer.Form.NFD)
        .replace(Regex("\\p{M}+"), "").replace(Regex("\\s+"), " ").trim()

    /** The issue stamp's own words, shown as the book title once inside the group. */
    fun issue(title: String): String {
        val name = name(title)
        if (name == title.trim()) return title.trim()
        // name is always a prefix of the trimmed title, because it is cut from the title's start
        // and trimmed only at its end, so removePrefix removes it; 'City Notes — No. 7' leaves
        // 'No. 7'.
        val rest = title.trim().removePrefix(name)
            .trimStart(' ', '—', '–', '-', ',', ':', '|', '·')
        return LEADING.replace(rest, "").ifEmpty { title.trim() }
    }

    /** Publication date, falling back to when the book arrived. */
    fun time(e: Entry): Long = if (e.sourceModified > 0) e.sourceModified else e.added

    /** Magazines grouped by name, newest issue first, lone issues left alone. */
    fun groups(entries: List<Entry>): Map<String, List<Entry>> = entries
        .filter { it.magazine }
        .groupBy { key(it.title) }
        .filterKeys { it.isNotEmpty() }
        .filter { it.value.size >= 2 }
        .mapValues { (_, issues) -> issues.sortedWith(compareByDescending<Entry> { time(it) }.thenByDescending { it.title }) }

    /** Issues of one group, newest first. */
    fun issues(entries: List<Entry>, key: String): List<Entry> = entries
        .filter { it.magazine && Magazines.key(it.title) == key }
        .sortedWith(compareByDescending<Entry> { time(it) }.thenByDescending { it.title })
}
