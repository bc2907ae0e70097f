package ua.fenvovan.mp.domain.commentary

import ua.fenvovan.mp.domain.bible.structure.ChapterVerseValue

/**
 * A [CommentaryArticleRangeEndResolver] implementation that never consults a
 * live Bible module/versification — the range end is computed statically from
 * the article's own chapter and verse numbers.
 */
object StaticOpenEndedCommentaryRangeEndResolver : CommentaryArticleRangeEndResolver {

    /**
     * The book number is unused. The end depends only on the article's own four numbers, so
     * results never vary by book or versification.
     */
    override fun chapterAndVerseValueTo(
        bookNumber: Int,
        chapterNumberFrom: Int,
        verseNumberFrom: Int,
        chapterNumberTo: Int,
        verseNumberTo: Int,
    ): Int = ChapterVerseValue.ofRangeEnd(chapterNumberFrom, verseNumberFrom, chapterNumberTo, verseNumberTo)
}
