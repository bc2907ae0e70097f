package ua.fenvovan.mp.domain.commentary

/**
 * Вычисляет значение конца диапазона статьи (глава и стих) по её границам.
 *
 * Реализация по умолчанию — [StaticOpenEndedCommentaryRangeEndResolver].
 */
interface CommentaryArticleRangeEndResolver {

    /**
     * Returns a combined chapter-and-verse value, comparable with article start values.
     */
    fun chapterAndVerseValueTo(
        bookNumber: Int,
        chapterNumberFrom: Int,
        verseNumberFrom: Int,
        chapterNumberTo: Int,
        verseNumberTo: Int
    ): Int
}
