package ua.fenvovan.mp.domain.commentary

/**
 * Index of commentary hyperlinks for some book in some Bible translation.
 * [at] returns hyperlink to the commentary module which is shown at given chapter
 * and verse number. If there are both preceding and concluding commentaries, then the preceding takes
 * precedence. Built using [forBook].
 */
class CommentaryHyperlinkIndex private constructor(
    private val byChapter: Map<Int, ChapterHyperlinks>,
) {

    fun at(
        chapterNumber: Int,
        verseNumber: Int,
        /**
         * pass null to include both and return the preceding one if it exists
         * pass true to include only preceding hyperlinks
         * pass false to include only concluding hyperlinks
         */
        preferPreceding: Boolean? = null,
    ): CommentaryHyperlinkData? {
        val chapter = byChapter[chapterNumber] ?: return null
        // null checks preceding first, then falls through to concluding; false skips the preceding
        // map entirely.
        if (preferPreceding == null || preferPreceding) {
            chapter.precedingByVerse[verseNumber]?.let { return it }
        }
        if (preferPreceding == true) {
            return null
        }
        return chapter.concludingByVerse[verseNumber]
    }

    private data class ChapterHyperlinks(
        val precedingByVerse: Map<Int, CommentaryHyperlinkData>,
        val concludingByVerse: Map<Int, CommentaryHyperlinkData>,
    )

    companion object {

        /**
         * Builds an index of commentary hyperlinks from some list of [CommentaryArticle]s pertaining
         * to a single book. Only the first hyperlink shown at a given chapter and verse
         * is added to the index.
         */
        fun forBook(
            moduleAbbreviation: String,
            articlesForBook: List<CommentaryArticle>,
        ): CommentaryHyperlinkIndex {
            val precedingLists = mutableMapOf<Int, MutableList<CommentaryHyperlinkData>>()
            val concludingLists = mutableMapOf<Int, MutableList<CommentaryHyperlinkData>>()
            for (article in articlesForBook) {
                val hyperlink = CommentaryHyperlinkData.fromArticle(moduleAbbreviation, article)
                // Preceding hyperlinks are filed under their start chapter, concluding ones under
                // their end chapter (see chapterNumberToShowAt).
                val chapter = hyperlink.chapterNumberToShowAt()
                val target = if (hyperlink.preceding) precedingLists else concludingLists
                target.getOrPut(chapter) { mutableListOf() }.add(hyperlink)
            }
            // Every chapter that has a hyperlink of either kind gets an entry; the kind it lacks
            // gets an empty map.
            val chapters = (precedingLists.keys + concludingLists.keys).toSortedSet()
            val byChapter = chapters.associateWith { chapter ->
                ChapterHyperlinks(
                    precedingByVerse = dedupeOnePerVerse(precedingLists[chapter].orEmpty()),
                    concludingByVerse = dedupeOnePerVerse(concludingLists[chapter].orEmpty()),
                )
            }
            return CommentaryHyperlinkIndex(byChapter)
        }

        private fun dedupeOnePerVerse(hyperlinks: List<CommentaryHyperlinkData>): Map<Int, CommentaryHyperlinkData> {
            // sortedBy is stable, so among hyperlinks at the same verse the one earliest in
            // articlesForBook comes first and is the one kept below.
            val sorted = hyperlinks.sortedBy { it.verseNumberToShowAt() }
            val result = mutableMapOf<Int, CommentaryHyperlinkData>()
            for (hyperlink in sorted) {
                val verse = hyperlink.verseNumberToShowAt()
                // Later hyperlinks at an already taken verse are dropped.
                if (verse !in result) {
                    result[verse] = hyperlink
                }
            }
            return result
        }
    }
}
