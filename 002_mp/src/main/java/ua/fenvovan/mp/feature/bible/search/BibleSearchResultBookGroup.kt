/*
 * Splits search results into per-book runs and maps between rows of a lazy list and result
 * indexes. groupsOf turns a flat verse list into consecutive same-book groups. A Layout built from
 * those groups and a set of collapsed books flattens them into rows, and its two lookups translate
 * in each direction. The rows are fixed at construction, so a new Layout is needed whenever the
 * groups or the collapsed set change.
 */
package ua.fenvovan.mp.feature.bible.search

import kotlin.ranges.IntRange

internal data class BibleSearchResultBookGroup(
    val bookNumber: Int,
    val bookShortName: String,
    val firstVerseIndex: Int,
    val verseCount: Int,
) {
    /**
     * Half-open: firstVerseIndex 3 with verseCount 2 gives 3 and 4.
     */
    val verseIndexes: IntRange
        get() = firstVerseIndex until (firstVerseIndex + verseCount)

    // Row map of the lazy results list for one collapse state: each book header
    // and each verse of an expanded book is one row.
    class Layout(
        val groups: List<BibleSearchResultBookGroup>,
        collapsedBookNumbers: Set<Int>,
    ) {
        // Indexed by lazy index: a negative entry -(k+1) is the header of group k;
        // a non-negative entry is the verse (result) index.
        private val entries: IntArray

        init {
            val out = ArrayList<Int>()
            groups.forEachIndexed { groupIndex, group ->
                out.add(-(groupIndex + 1))
                // A collapsed book keeps its header row but adds no verse rows; groups of 2 and 3
                // verses with the second collapsed give [-1, 0, 1, -2].
                if (group.bookNumber !in collapsedBookNumbers) {
                    group.verseIndexes.forEach(out::add)
                }
            }
            entries = out.toIntArray()
        }

        // The verse a lazy index shows; a header row maps to its book's first verse.
        fun verseIndexAt(lazyIndex: Int): Int {
            if (entries.isEmpty()) return 0
            // Out-of-range lazy indexes clamp to the first or last row.
            val entry = entries[lazyIndex.coerceIn(0, entries.lastIndex)]
            return if (entry >= 0) entry else groups[-entry - 1].firstVerseIndex
        }

        // The lazy index that shows a verse: its own row when present, otherwise the
        // header of the book containing it, otherwise 0.
        fun lazyIndexOf(verseIndex: Int): Int {
            var fallbackHeader = 0
            entries.forEachIndexed { lazyIndex, entry ->
                if (entry == verseIndex) return lazyIndex
                // A verse of a collapsed book has no row of its own, so the header whose range
                // holds it is remembered.
                if (entry < 0) {
                    val range = groups[-entry - 1].verseIndexes
                    if (verseIndex in range) fallbackHeader = lazyIndex
                }
            }
            return fallbackHeader
        }
    }

    companion object {
        // Splits the verses into consecutive runs of the same book, one group per run.
        fun groupsOf(verses: List<BibleSearchDisplayedVerse>): List<BibleSearchResultBookGroup> {
            val groups = mutableListOf<BibleSearchResultBookGroup>()
            var runStart = 0
            // The index runs one past the end so that the final run closes at index == size; an
            // empty list gives no groups.
            for (index in 1..verses.size) {
                val boundary = index == verses.size ||
                    verses[index].bookNumber != verses[runStart].bookNumber
                if (boundary) {
                    // The short name is taken from the run's first verse.
                    groups += BibleSearchResultBookGroup(
                        bookNumber = verses[runStart].bookNumber,
                        bookShortName = verses[runStart].bookShortName,
                        firstVerseIndex = runStart,
                        verseCount = index - runStart,
                    )
                    runStart = index
                }
            }
            return groups
        }
    }
}
