package ua.fenvovan.mp.domain.commentary

import ua.fenvovan.mp.domain.bible.structure.ChapterVerseValue

/**
 * Fallback used when no Bible module is available: the range end is taken to be
 * the article's start chapter and verse.
 */
object NoBibleModuleCommentaryRangeEndResolver : CommentaryArticleRangeEndResolver {
    /**
     * The stored end chapter and verse are ignored, so each article covers only its start verse.
     */
    override fun chapterAndVerseValueTo(
        bookNumber: Int,
        chapterNumberFrom: Int,
        verseNumberFrom: Int,
        chapterNumberTo: Int,
        verseNumberTo: Int,
    ): Int = ChapterVerseValue.of(chapterNumberFrom, verseNumberFrom)
}
