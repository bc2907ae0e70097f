/*
 * Converts annotation list rows into custom commentary articles, one per row, in the same order.
 */
package ua.fenvovan.mp.feature.annotation

import ua.fenvovan.mp.domain.commentary.CustomCommentaryArticle

/** Maps list rows to custom commentary articles. */
fun List<AnnotationsListItem>.toCustomCommentaryArticles(): List<CustomCommentaryArticle> =
    map { item ->
        val annotation = item.annotation
        // The start chapter and verse fill the From fields, the end ones fill the To fields, and
        // the comment becomes the article text.
        CustomCommentaryArticle(
            bookNumber = annotation.bookNumber,
            chapterNumberFrom = annotation.startChapter,
            verseNumberFrom = annotation.startVerse,
            chapterNumberTo = annotation.endChapter,
            verseNumberTo = annotation.endVerse,
            text = annotation.comment,
            versificationId = annotation.versificationId
        )
    }
