/*
 * Maps positions in laid-out text to positions in the chapter source and back, using parallel
 * sorted arrays of runs. The Builder merges continuous runs, and both lookups binary-search for a
 * run and then clamp the offset within it.
 */
package com.syvefen.readersbooks.ui

/** Runs of text: `length` cells starting at laid column `laid` correspond, one to one, to `length`
 *  chars starting at chapter char `place`. */
class TextMap(
    private val laid: IntArray,
    private val place: IntArray,
    private val length: IntArray,
) {
    /** The run whose laid range holds x, else the last run starting before it; 0 below the first. */
    private fun runAtLaid(x: Int): Int {
        var lo = 0
        var hi = laid.lastIndex
        var found = 0
        while (lo <= hi) {
            // Unsigned shift gives the correct midpoint even if lo + hi overflows.
            val mid = (lo + hi) ushr 1
            if (laid[mid] <= x) {
                found = mid
                lo = mid + 1
            } else hi = mid - 1
        }
        return found
    }

    /** The run whose source range holds x, else the last run starting before it; -1 below the first. */
    private fun runAtPlace(x: Int): Int {
        var lo = 0
        var hi = place.lastIndex
        var found = -1
        while (lo <= hi) {
            val mid = (lo + hi) ushr 1
            if (place[mid] <= x) {
                found = mid
                lo = mid + 1
            } else hi = mid - 1
        }
        return found
    }

    /** Laid column → chapter char; a column past its run's length clamps to the run's end. */
    fun toChapter(col: Int): Int {
        if (laid.isEmpty()) return 0
        val r = runAtLaid(col)
        val col = col - laid[r]
        // Example: with laid [0,10], place [100,200] and length [5,3], column 12 gives 202, and
        // column 8 clamps to 105.
        return if (col < 0) place[r] else place[r] + minOf(col, length[r])
    }

    /** Chapter char → laid column, clamped to the run's laid length. */
    fun toLaid(charIdx: Int): Int {
        if (laid.isEmpty()) return 0
        val r = runAtPlace(charIdx)
        // A char that comes before the first run maps to the first run's laid start.
        if (r < 0) return laid[0]
        // With the same runs, char 150 clamps to 5 and char 203 gives 13.
        return laid[r] + minOf(charIdx - place[r], length[r])
    }

    /**
     * Runs must be added in ascending laid and place order, because both lookups depend on sorted
     * arrays.
     */
    class Builder {
        private val laid = ArrayList<Int>()
        private val place = ArrayList<Int>()
        private val length = ArrayList<Int>()

        /** Extends the last run when both the laid and the place positions continue it, else opens a fresh one. */
        fun run(laid0: Int, place0: Int, len: Int) {
            if (len <= 0) return
            val last = this.laid.lastIndex
            // Example: the runs (0,100,5) and then (5,105,2) merge into one run of length 7.
            if (last >= 0 && this.laid[last] + length[last] == laid0 && place[last] + length[last] == place0) {
                length[last] += len
            } else {
                laid += laid0; place += place0; length += len
            }
        }

        fun build() = TextMap(laid.toIntArray(), place.toIntArray(), length.toIntArray())
    }
}
