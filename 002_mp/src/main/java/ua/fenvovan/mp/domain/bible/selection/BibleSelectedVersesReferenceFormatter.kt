/*
 * Builds a compact reference string from selected verses: verses without a verse number are
 * dropped, and the rest are sorted by chapter and verse and grouped per chapter. Runs of
 * consecutive verse numbers then collapse into ranges. For example, 3:1, 3:2, 3:3, 3:5 and 4:7
 * with abbreviation "Gen" give "Gen 3:1-3,5;4:7".
 */
package ua.fenvovan.mp.domain.bible.selection

import ua.fenvovan.mp.domain.bible.structure.BibleChapterVerse

object BibleSelectedVersesReferenceFormatter {
    fun format(bookAbbreviation: String, selectedVerses: List<BibleChapterVerse>): String {
        val orderedVerses = selectedVerses
            .mapNotNull { verse -> verse.verseNumber?.let { verse.chapterNumber to it } }
            .sortedWith(compareBy<Pair<Int, Int>>({ it.first }, { it.second }))

        // Returns an empty string when no selected verse has a verse number, even if an
        // abbreviation is given.
        if (orderedVerses.isEmpty()) {
            return ""
        }

        val chapterParts = orderedVerses
            .groupBy { it.first }
            .toSortedMap()
            .map { (chapterNumber, verses) ->
                "$chapterNumber:${formatVerseList(verses.map { it.second }.sorted())}"
            }
            .joinToString(";")

        return if (bookAbbreviation.isBlank()) {
            chapterParts
        } else {
            "$bookAbbreviation $chapterParts"
        }
    }

    private fun formatVerseList(sortedVerseNumbers: List<Int>): String {
        if (sortedVerseNumbers.isEmpty()) {
            return ""
        }

        val ranges = mutableListOf<IntRange>()
        var rangeStart = sortedVerseNumbers.first()
        var rangeEnd = rangeStart

        sortedVerseNumbers.drop(1).forEach { verseNumber ->
            if (verseNumber == rangeEnd + 1) {
                rangeEnd = verseNumber
            } else {
                ranges.add(rangeStart..rangeEnd)
                rangeStart = verseNumber
                rangeEnd = verseNumber
            }
        }
        // The loop closes a range only when a gap appears, so the last open range is added here.
        ranges.add(rangeStart..rangeEnd)

        return ranges.joinToString(",") { range ->
            if (range.first == range.last) {
                "${range.first}"
            } else {
                "${range.first}-${range.last}"
            }
        }
    }
}
