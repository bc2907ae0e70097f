/*
 * Holds a commentary article's chapter and verse range in a book and works out where it is
 * anchored in the text, either as a chapter-verse pair or as a value encoded by ChapterVerseValue.
 */
package ua.fenvovan.mp.domain.commentary

import ua.fenvovan.mp.domain.bible.structure.ChapterVerseValue

data class CommentaryArticle(
    val id: String,
    val bookNumber: Int,
    val chapterNumberFrom: Int,
    val verseNumberFrom: Int,
    val chapterNumberTo: Int,
    val verseNumberTo: Int,
    val preceding: Boolean,
    val isFootnoteModule: Boolean = false,
    val footnoteMarker: String? = null,
    val text: String = "",
) {
    /**
     * A zero start chapter or start verse makes the article show as preceding even when the flag
     * is false.
     */
    val isToBeShownAsPreceding: Boolean
        get() = preceding || chapterNumberFrom == 0 || verseNumberFrom == 0

    fun chapterAndVerseValueToBeShownAt(): Int =
        chapterAndVerseToBeShownAt().run { ChapterVerseValue.of(first, second) }

    /**
     * Preceding articles anchor at their start and others at their end, with a zero start chapter
     * always giving 0 to 0.
     */
    fun chapterAndVerseToBeShownAt(): Pair<Int, Int> =
        if (preceding) {
            if (chapterNumberFrom == 0) {
                0 to 0
            } else {
                chapterNumberFrom to verseNumberFrom
            }
        } else {
            if (chapterNumberFrom == 0) {
                0 to 0
            } else if (verseNumberFrom == 0) {
                chapterNumberFrom to 0
            } else if (chapterNumberTo == 0) {
                // With no end chapter, the end verse is read in the start chapter: from 3:5 with
                // end 0:9 gives 3:9, and with end 0:0 gives 3:5.
                chapterNumberFrom to (if (verseNumberTo == 0) verseNumberFrom else verseNumberTo)
            } else {
                // Example: a range from 3:5 to 4:2 anchors at 4:2.
                chapterNumberTo to verseNumberTo
            }
        }

    fun chapterAndVerseValueFrom(): Int {
        return ChapterVerseValue.of(chapterNumberFrom, verseNumberFrom)
    }

    /**
     * The end value comes from the resolver, which also gets the book number along with both ends
     * of the range.
     */
    fun chapterAndVerseValueTo(resolver: CommentaryArticleRangeEndResolver): Int {
        return resolver.chapterAndVerseValueTo(
            bookNumber = bookNumber,
            chapterNumberFrom = chapterNumberFrom,
            verseNumberFrom = verseNumberFrom,
            chapterNumberTo = chapterNumberTo,
            verseNumberTo = verseNumberTo,
        )
    }
}
