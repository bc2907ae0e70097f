/*
 * Wraps an annotation with its category and a native chapter/verse range, passing through its
 * display properties and offering range tests. Callers can ask whether a verse, a span of encoded
 * chapter-verse values or a set of chapters falls within the range. They can also ask which verse
 * anchors the comment: the start verse when the comment precedes, otherwise the end verse.
 */
package ua.fenvovan.mp.feature.annotation

import ua.fenvovan.mp.domain.annotation.Annotation
import ua.fenvovan.mp.domain.annotation.AnnotationCategory
import ua.fenvovan.mp.domain.bible.reference.RecognizedReference
import ua.fenvovan.mp.domain.bible.structure.ChapterVerseValue

data class AnnotationInBibleTextItem(
    val annotation: Annotation,
    val category: AnnotationCategory,
    val nativeStartChapter: Int,
    val nativeStartVerse: Int,
    val nativeEndChapter: Int,
    val nativeEndVerse: Int,
    val commentLinkReferences: List<RecognizedReference> = emptyList(),
) {
    val id: String
        get() = annotation.id

    val colorIndex: Int
        get() = category.colorIndex

    val hasComment: Boolean
        get() = annotation.comment.isNotBlank()

    val commentIsPreceding: Boolean
        get() = annotation.commentIsPreceding

    val categoryName: String
        get() = category.name

    val comment: String
        get() = annotation.comment

    val backgroundHighlighting: Boolean
        get() = category.backgroundHighlighting

    /**
     * The range is inclusive at both ends, with order taken from ChapterVerse comparison; a
     * verseNumber of zero or less always returns false, even when the chapter lies inside the
     * range.
     */
    fun coversNativeVerse(
        chapterNumber: Int,
        verseNumber: Int
    ): Boolean = verseNumber > 0 &&
        ChapterVerse(chapterNumber, verseNumber).let { current ->
            current >= ChapterVerse(nativeStartChapter, nativeStartVerse) &&
                current <= ChapterVerse(nativeEndChapter, nativeEndVerse)
        }

    val nativeStartValue: Int
        get() = ChapterVerseValue.of(nativeStartChapter, nativeStartVerse)

    val nativeEndValue: Int
        get() = ChapterVerseValue.of(nativeEndChapter, nativeEndVerse)

    /**
     * This is an inclusive overlap test that is true unless the range ends before lowestValue or
     * starts after highestValue; both bounds must be built with ChapterVerseValue.of so they
     * compare on the same scale.
     */
    fun intersectsNativeVerseValues(
        lowestValue: Int,
        highestValue: Int
    ): Boolean = nativeStartValue <= highestValue &&
        nativeEndValue >= lowestValue

    /**
     * This and isFollowingAnchor never both return true for one item, because they require
     * opposite values of commentIsPreceding.
     */
    fun isPrecedingAnchor(
        chapterNumber: Int,
        verseNumber: Int
    ): Boolean = commentIsPreceding &&
        chapterNumber == nativeStartChapter &&
        verseNumber == nativeStartVerse

    fun isFollowingAnchor(
        chapterNumber: Int,
        verseNumber: Int
    ): Boolean = !commentIsPreceding &&
        chapterNumber == nativeEndChapter &&
        verseNumber == nativeEndVerse

    /**
     * Only chapters are compared, ignoring verses; an empty set returns false.
     */
    fun overlapsNativeChapters(chapterNumbers: Set<Int>): Boolean = chapterNumbers.any { chapter ->
        chapter >= nativeStartChapter &&
            chapter <= nativeEndChapter
    }
}
