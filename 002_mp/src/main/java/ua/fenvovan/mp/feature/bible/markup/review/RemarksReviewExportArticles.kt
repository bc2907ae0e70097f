/*
 * Turns review items into commentary articles, one article for each run of consecutive items that
 * share book, chapter and verse, with their remark texts joined. When a CurrentVersification is
 * given, each article's start is remapped from the book's native versification into the current
 * one. Otherwise the native coordinates and id pass through unchanged.
 */
package ua.fenvovan.mp.feature.bible.markup.review

import ua.fenvovan.mp.domain.bible.versification.BibleReferenceNative
import ua.fenvovan.mp.domain.bible.versification.CurrentVersification
import ua.fenvovan.mp.domain.commentary.CustomCommentaryArticle

/**
 * Only adjacent items are merged, so input should be ordered by verse. For example, items at
 * 1:1:1, 1:1:1, 1:2:1 give two articles, the first with text "a\n\nb".
 */
internal fun List<RemarksReviewItem>.toCommentaryArticles(
    nativeVersificationIdForBook: (bookNumber: Int) -> String? = { null },
    currentVersification: CurrentVersification? = null,
): List<CustomCommentaryArticle> {
    if (isEmpty()) return emptyList()

    val articles = mutableListOf<CustomCommentaryArticle>()
    var index = 0
    while (index < size) {
        val first = this[index]
        val bookNumber = first.bookNumber
        val chapterNumber = first.chapterNumber
        val verseNumber = first.verseNumber
        val remarkTexts = mutableListOf<String>()
        // The run always takes at least its first item, so index advances and the outer loop ends.
        while (index < size) {
            val item = this[index]
            if (
                item.bookNumber != bookNumber ||
                item.chapterNumber != chapterNumber ||
                item.verseNumber != verseNumber
            ) {
                break
            }
            remarkTexts += item.remark.text
            index += 1
        }

        // Commentary export is verse-addressed. Remarks are stored by native
        // coordinates, so map the native reference into the current
        // versification at export time.
        val nativeVersificationId = nativeVersificationIdForBook(bookNumber)
        // With no CurrentVersification, or a null result, the native id is used as both source and
        // target.
        val currentVersificationId = currentVersification?.currentVersificationId(nativeVersificationId)
            ?: nativeVersificationId
        val exportReference = currentVersification?.remapNative(
            BibleReferenceNative(bookNumber, chapterNumber, verseNumber),
            sourceVersificationId = nativeVersificationId,
            targetVersificationId = currentVersificationId,
        )

        // If remapping is skipped or returns null, the native chapter and verse are kept.
        // bookNumber is never remapped, and the 0 end fields mark a single-verse article.
        articles += CustomCommentaryArticle(
            bookNumber = bookNumber,
            chapterNumberFrom = exportReference?.chapterNumber ?: chapterNumber,
            verseNumberFrom = exportReference?.verseNumber ?: verseNumber,
            chapterNumberTo = 0,
            verseNumberTo = 0,
            text = remarkTexts.joinToString(separator = "\n\n"),
            versificationId = currentVersificationId,
        )
    }

    return articles
}
