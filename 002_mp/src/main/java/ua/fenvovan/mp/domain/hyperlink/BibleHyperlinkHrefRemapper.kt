/*
 * Rewrites Bible hrefs of the form B:<book> <target> inside HTML, passing every chapter and verse
 * through the caller-supplied remapPlace function. remap finds each href with a regex and hands
 * its target to remapTarget. remapTarget picks a chapter, chapter range, verse list or verse range
 * by the target's shape, and the helpers rebuild the target text from the remapped places. The
 * book number itself is never changed, and any target that fails to parse is left exactly as it
 * was.
 */
package ua.fenvovan.mp.domain.hyperlink

class BibleHyperlinkHrefRemapper(
    private val remapPlace: (
        bookNumber: Int,
        chapterNumber: Int,
        verseNumber: Int,
    ) -> ChapterVerse,
) {
    data class ChapterVerse(
        val chapterNumber: Int,
        val verseNumber: Int,
    )

    fun remap(html: String): String {
        /**
         * A cheap case-insensitive check skips the regex when no href can match.
         */
        if (!html.contains("B:", ignoreCase = true)) {
            return html
        }

        return HREF_PATTERN.replace(html) { match ->
            val prefix = match.groupValues[1]
            val quote = match.groupValues[2]
            val protocol = match.groupValues[3]
            val bookNumberText = match.groupValues[4]
            val target = match.groupValues[5]
            val bookNumber = bookNumberText.toInt()
            // When remapTarget returns null, the whole original match is kept unchanged.
            val remappedTarget = remapTarget(bookNumber, target) ?: return@replace match.value

            "$prefix$quote$protocol$bookNumberText $remappedTarget$quote"
        }
    }

    private fun remapTarget(
        bookNumber: Int,
        target: String,
    ): String? {
        // The shapes are: 3:16,17 is a verse list, 3 is a chapter, 3-5 is a chapter range, and
        // 3:16-18 or 3:16-4:2 is a verse range. Forms like 3-4:2, or targets with two dashes, give
        // null.
        val parts = target.split("-")
        return when {
            parts.size == 1 && target.contains(':') -> remapVerseList(bookNumber, target)
            parts.size == 1 -> chapterOnly(bookNumber, target)
            parts.size == 2 && !target.contains(':') -> {
                val start = chapterOnly(bookNumber, parts[0]) ?: return null
                val end = chapterOnly(bookNumber, parts[1]) ?: return null
                "$start-$end"
            }

            parts.size == 2 && parts[0].contains(':') -> remapVerseRange(bookNumber, parts[0], parts[1])
            else -> null
        }
    }

    private fun remapVerseList(
        bookNumber: Int,
        target: String,
    ): String? {
        val (chapterText, versesText) = target.split(':', limit = 2)
        val chapterNumber = chapterText.toIntOrNull() ?: return null
        // A non-numeric or empty verse, as in 3: or 3:16,,17, aborts the whole list through a
        // non-local return of null.
        val remappedPlaces = versesText.split(",").map { verseText ->
            val verseNumber = verseText.toIntOrNull() ?: return null
            remapPlace(bookNumber, chapterNumber, verseNumber)
        }
        // split always yields at least one element, so remappedPlaces is never empty here.
        val firstChapterNumber = remappedPlaces.first().chapterNumber
        val sameChapter = remappedPlaces.all { it.chapterNumber == firstChapterNumber }

        // A list that no longer fits into one chapter is reduced to its first place
        return if (sameChapter) {
            "$firstChapterNumber:${remappedPlaces.joinToString(",") { it.verseNumber.toString() }}"
        } else {
            "${remappedPlaces.first().chapterNumber}:${remappedPlaces.first().verseNumber}"
        }
    }

    private fun remapVerseRange(
        bookNumber: Int,
        startTarget: String,
        endTarget: String,
    ): String? {
        val start = parseChapterVerse(startTarget, defaultChapter = null) ?: return null
        // The end may omit its chapter, as in 3:16-18, and then inherits the start chapter 3.
        val end = parseChapterVerse(endTarget, defaultChapter = start.chapterNumber) ?: return null
        val remappedStart = remapPlace(bookNumber, start.chapterNumber, start.verseNumber)
        val remappedEnd = remapPlace(bookNumber, end.chapterNumber, end.verseNumber)
        val startText = "${remappedStart.chapterNumber}:${remappedStart.verseNumber}"

        // If both ends map to the same place, the range collapses to one verse. A range remapped
        // from 3:16 to 3:18 becomes 3:16-18, while 3:16 to 4:2 stays the full 3:16-4:2.
        return when {
            remappedEnd == remappedStart -> startText
            remappedEnd.chapterNumber == remappedStart.chapterNumber -> "$startText-${remappedEnd.verseNumber}"
            else -> "$startText-${remappedEnd.chapterNumber}:${remappedEnd.verseNumber}"
        }
    }

    private fun chapterOnly(
        bookNumber: Int,
        chapterText: String,
    ): String? {
        val chapterNumber = chapterText.toIntOrNull() ?: return null
        // Verse 0 is passed because only a chapter is known; the verse that comes back is
        // discarded.
        val remappedPlace = remapPlace(bookNumber, chapterNumber, 0)

        return remappedPlace.chapterNumber.toString()
    }

    private fun parseChapterVerse(
        text: String,
        defaultChapter: Int?,
    ): ChapterVerse? {
        // Text without a colon is a bare verse number. It is accepted only when a default chapter
        // is given, so the start of a range must carry a colon.
        if (!text.contains(':')) {
            return defaultChapter?.let { chapterNumber ->
                ChapterVerse(
                    chapterNumber = chapterNumber,
                    verseNumber = text.toIntOrNull() ?: return null,
                )
            }
        }

        val (chapterText, verseText) = text.split(':', limit = 2)
        val chapterNumber = chapterText.toIntOrNull() ?: return null
        val verseNumber = verseText.toIntOrNull() ?: return null

        return ChapterVerse(chapterNumber = chapterNumber, verseNumber = verseNumber)
    }

    /**
     * The \2 backreference forces the closing quote to match the opening one. The target may
     * contain only digits, colons, commas and dashes, with exactly one space after the book
     * number.
     */
    private companion object {
        // Groups: attribute, quote, protocol, book number, target
        val HREF_PATTERN = Regex("""(href\s*=\s*)(['"])(B:)\s*(\d+) ([0-9:,\-]+)\2""", RegexOption.IGNORE_CASE)
    }
}
