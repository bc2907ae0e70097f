/*
 * Orders commentary articles within and across books so that preceding articles and the others
 * interleave by position. `compare` is a comparator over derived chapter-and-verse values, using
 * the supplied range-end resolver for range ends; `sorted` applies it to a whole collection.
 */
package ua.fenvovan.mp.domain.commentary

/**
 * Порядок статей комментария: сначала по номеру книги; затем предшествующие статьи сравниваются
 * по началу диапазона, остальные — по месту показа (см. [CommentaryArticle.chapterAndVerseValueToBeShownAt]);
 * при равенстве предшествующие идут раньше, вторичный ключ — длина диапазона.
 */
object CommentaryArticleOrdering {

    /**
     * Returns a negative, zero or positive result like `Comparator.compare`. Only two articles on
     * the same side of the preceding flag with equal positions and equal spans can compare as
     * zero.
     */
    fun compare(
        left: CommentaryArticle,
        right: CommentaryArticle,
        rangeEndResolver: CommentaryArticleRangeEndResolver = StaticOpenEndedCommentaryRangeEndResolver
    ): Int {
        val bookCompare = left.bookNumber.compareTo(right.bookNumber)
        if (bookCompare != 0) return bookCompare

        val aFrom = left.chapterAndVerseValueFrom()
        val aTo = left.chapterAndVerseValueTo(rangeEndResolver)
        val bFrom = right.chapterAndVerseValueFrom()
        val bTo = right.chapterAndVerseValueTo(rangeEndResolver)

        // A preceding article is keyed by its range start, while any other article is keyed by its
        // shown-at value.
        if (left.isToBeShownAsPreceding) {
            val fromCompare = aFrom.compareTo(
                if (right.isToBeShownAsPreceding) bFrom else right.chapterAndVerseValueToBeShownAt()
            )
            if (fromCompare != 0) return fromCompare
            // When both articles are preceding and share a start, the wider range sorts first
            // because the span comparison is negated. For example, spans 5 and 2 give -(1) = -1,
            // so the left one comes first.
            return if (right.isToBeShownAsPreceding) {
                -(aTo - aFrom).compareTo(bTo - bFrom)
            } else {
                -1
            }
        }

        val ashownCompare = left.chapterAndVerseValueToBeShownAt()
            .compareTo(if (right.isToBeShownAsPreceding) bFrom else right.chapterAndVerseValueToBeShownAt())
        if (ashownCompare != 0) return ashownCompare

        // When neither article is preceding and their positions tie, the narrower span comes
        // first.
        if (!right.isToBeShownAsPreceding) {
            return (aTo - aFrom).compareTo(bTo - bFrom)
        }

        // At an equal position the right article is preceding, so the left article sorts after it.
        // This mirrors the -1 returned in the preceding branch above.
        return 1
    }

    /**
     * `sortedWith` is a stable sort, so articles that compare as zero keep their input order.
     */
    fun sorted(
        articles: Iterable<CommentaryArticle>,
        rangeEndResolver: CommentaryArticleRangeEndResolver = StaticOpenEndedCommentaryRangeEndResolver
    ): List<CommentaryArticle> = articles.sortedWith { a, b -> compare(a, b, rangeEndResolver) }
}
