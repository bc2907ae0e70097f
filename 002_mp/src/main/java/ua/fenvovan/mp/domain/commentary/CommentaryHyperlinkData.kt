package ua.fenvovan.mp.domain.commentary

/**
 * Hyperlink to commentary module which will be shown next to some chapter and verse
 */
data class CommentaryHyperlinkData(
    // name of commentary module
    val moduleAbbreviation: String,
    // first chapter and verse commented on in that commentary module
    val chapterNumberFrom: Int,
    val verseNumberFrom: Int,
    // last chapter and verse commented on in that commentary module
    val chapterNumberTo: Int,
    val verseNumberTo: Int,
    // if true then commentary will be shown before reading this chapter and verse, otherwise it will be shown after it
    val preceding: Boolean,
    val moduleIndexForHyperlinks: Int = 0,
    // non-empty if this hyperlink opens the commentaries of these modules for a verse
    val forVerseModuleAbbreviations: List<String> = emptyList(),
) {

    fun opensCommentariesForVerse() = forVerseModuleAbbreviations.isNotEmpty()

    fun hyperlinkText() = removeAbbreviationTechnicalSuffix(moduleAbbreviation)

    fun chapterNumberToShowAt() =
        if (preceding) {
            chapterNumberFrom
        } else {
            // A "to" chapter lower than the "from" chapter (such as 0 when no end is set) places a
            // concluding hyperlink at the start chapter, e.g. from 3:5 to 0:0 shows at chapter 3.
            if (chapterNumberTo < chapterNumberFrom) {
                chapterNumberFrom
            } else {
                chapterNumberTo
            }
        }

    fun verseNumberToShowAt() =
        if (preceding) {
            verseNumberFrom
        } else {
            // Checked separately from the chapter: a "to" verse of 0 or less falls back to the
            // "from" verse, so from 3:5 to 0:7 shows at 3:7.
            if (verseNumberTo > 0) verseNumberTo else verseNumberFrom
        }

    companion object {

        /**
         * Leaves forVerseModuleAbbreviations empty, so opensCommentariesForVerse() is false for
         * these hyperlinks.
         */
        fun fromArticle(
            moduleAbbreviation: String,
            article: CommentaryArticle,
            moduleIndexForHyperlinks: Int = 0,
        ) = CommentaryHyperlinkData(
            moduleAbbreviation = moduleAbbreviation,
            chapterNumberFrom = article.chapterNumberFrom,
            verseNumberFrom = article.verseNumberFrom,
            chapterNumberTo = article.chapterNumberTo,
            verseNumberTo = article.verseNumberTo,
            preceding = article.preceding,
            moduleIndexForHyperlinks = moduleIndexForHyperlinks,
        )
    }
}
