/*
 * Holds one run of verse-list text with flags for verse numbers and explanations, where htmlText
 * defaults to the plain text; companion helpers join a span list into one plain or HTML string, or
 * split it into per-verse lists.
 */
package ua.fenvovan.mp.feature.bible.verselist

data class BibleVerseListTextSpan(
    val text: String,
    val isVerseNumber: Boolean = false,
    val htmlText: String = text,
    val isExplanation: Boolean = false
) {
    companion object {
        fun plainText(spans: List<BibleVerseListTextSpan>): String = spans.joinToString(separator = "") { span -> span.text }

        fun htmlText(spans: List<BibleVerseListTextSpan>): String = spans.joinToString(separator = "") { span -> span.htmlText }

        fun groupedIntoVerses(spans: List<BibleVerseListTextSpan>): List<List<BibleVerseListTextSpan>> {
            if (spans.isEmpty()) return emptyList()
            val verses = mutableListOf<List<BibleVerseListTextSpan>>()
            var currentVerse = mutableListOf<BibleVerseListTextSpan>()

            spans.forEach { span ->
                if (span.text == "\n" && !span.isVerseNumber) {
                    if (currentVerse.isNotEmpty()) {
                        verses += currentVerse
                        currentVerse = mutableListOf()
                    }
                } else {
                    currentVerse += span
                }
            }

            if (currentVerse.isNotEmpty()) {
                verses += currentVerse
            }

            return verses
        }
    }
}
