/*
 * Groups remote books into periodicals by file name. fileKeys strips any blacklist suffix and
 * leading date, cuts dated names to a dash prefix shared by two or more distinct names, and
 * normalises undated ones through Magazines.key. group buckets books by that key, names each
 * bucket from its newest titled issue, then merges buckets whose names normalise alike, ordering
 * everything newest first. issueTitle derives a separate per-issue label.
 */
package com.syvefen.readersbooks.remote

import com.syvefen.readersbooks.books.Magazines

/** Periodical grouping, keyed by a *normalised* filename title so a magazine's issues sort together
 *  whether or not a date prefix is present. */
object Periodicals {
    private val DATED = Regex("""^(\d{4}-\d{2}-\d{2}|\d{8})[-_ .]+(.+)$""")
    private val BLACKLISTED = Regex("""_blacklisted_.*$""")
    private val DASHES = listOf(" — ", " – ", " - ")
    private val YEAR = Regex("""\b(19|20)\d{2}\b""")

    /**
     * Returns whether a date prefix was found, plus the remainder: "2024-03-05_foo-bar.pdf" gives
     * (true, "foo-bar"), while undated names keep their original case.
     */
    private fun rest(fileName: String): Pair<Boolean, String> {
        val base = BLACKLISTED.replace(fileName.substringBeforeLast('.'), "").trim()
        val m = DATED.find(base) ?: return false to base
        return true to m.groupValues[2].lowercase()
    }

    /** Grouping key per file name. */
    fun fileKeys(names: Collection<String>): Map<String, String> {
        val parsed = names.associateWith { rest(it) }
        // A prefix shared by two or more distinct dated names is a series — only then is the name
        // cut down to the prefix.
        val series = parsed.values.filter { it.first && '-' in it.second }
            .groupBy({ it.second.substringBefore('-') }, { it.second })
            .filterValues { it.toSet().size >= 2 }.keys
        return parsed.mapValues { (_, rest) ->
            val (dated, value) = rest
            // Undated keys go through Magazines.key with underscores read as spaces; dated ones
            // keep the lowercase remainder unless its dash prefix is a series.
            when {
                !dated -> Magazines.key(value.replace('_', ' '))
                '-' in value && value.substringBefore('-') in series -> value.substringBefore('-')
                else -> value
            }
        }
    }

    /** Group [news] into periodicals by normalised filename title. [title]/[date] supply the issue
     *  title to harvest the display name from and the timestamp to sort by. */
    fun group(
        news: List<RemoteBook>,
        title: (RemoteBook) -> String?,
        date: (RemoteBook) -> Long,
    ): List<Periodical> {
        val keys = fileKeys(news.map { it.name }.toSet())
        val issueOrder = compareByDescending(date).thenByDescending { it.name }
        // pass 1 — issues grouped by file key, named after the newest issue with a usable title
        val issues = news.groupBy { keys.getValue(it.name) }.map { (key, group) ->
            val sorted = group.sortedWith(issueOrder)
            // With no non-blank title in the bucket, the key itself is shown, with underscores and
            // dashes turned into spaces.
            val name = sorted.firstNotNullOfOrNull { title(it)?.takeIf(String::isNotBlank)?.let(Magazines::name) }
                ?: key.replace('_', ' ').replace('-', ' ')
            Triple(key, name, sorted)
        }
        // pass 2 — glue issues back together by the display name.
        // normalise first: curly apostrophes would otherwise split one magazine in two from its
        // straight-quoted variants.
        val groups = issues.groupBy { (_, name, _) ->
            Magazines.key(name.replace('’', '\'')).ifEmpty { name }
        }.map { (key, group) ->
            val sorted = group.flatMap { it.third }.sortedWith(issueOrder)
            // Each bucket is sorted newest first, so its first issue dates it, and the merged name
            // comes from the bucket holding the newest issue.
            val name = group.maxBy { date(it.third.first()) }.second
            Periodical(key, name, sorted, date(sorted.first()))
        }
        return groups.sortedWith(compareByDescending<Periodical> { it.latest }.thenBy { it.name.lowercase() })
    }

    /** Issue label: the curated sheet title, cut before a trailing dash segment that carries a year;
     *  the book's own title when there is no sheet title. */
    fun issueTitle(b: RemoteBook, title: String?): String {
        val clean = title?.takeIf(String::isNotBlank)?.let(Magazines::issue) ?: return b.title
        // Dash styles are tried in list order, not by position, and a dash at index 0 is skipped;
        // the first whose tail contains a 19xx or 20xx year sets the cut.
        val cut = DASHES.map { clean.lastIndexOf(it) }.filter { it > 0 }
            .firstOrNull { YEAR.containsMatchIn(clean.substring(it)) }
        return cut?.let { clean.substring(0, it).trim() } ?: clean
    }
}
