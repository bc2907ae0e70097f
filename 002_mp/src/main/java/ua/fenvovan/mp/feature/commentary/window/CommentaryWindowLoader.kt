package ua.fenvovan.mp.feature.commentary.window

import ua.fenvovan.mp.domain.bible.structure.ChapterVerseValue
import ua.fenvovan.mp.domain.bible.versification.CurrentVersification
import ua.fenvovan.mp.domain.commentary.CommentaryArticleApplicabilityRange

/**
 * Both endpoints are remapped separately for the same book, from sourceVersificationId into
 * moduleVersificationId numbering.
 */
internal fun CommentaryArticleApplicabilityRange.toModuleNative(
    bookNumber: Int,
    currentVersification: CurrentVersification,
    sourceVersificationId: String,
    moduleVersificationId: String,
): CommentaryArticleApplicabilityRange =
    CommentaryArticleApplicabilityRange(
        remapPacked(currentVersification, bookNumber, sourceVersificationId, moduleVersificationId, chapterAndVerseFrom),
        remapPacked(currentVersification, bookNumber, sourceVersificationId, moduleVersificationId, chapterAndVerseTo),
    )

private fun remapPacked(
    from: CurrentVersification,
    bookNumber: Int,
    sourceVersificationId: String,
    moduleVersificationId: String,
    packed: Int,
): Int {
    // The packed value is chapter * 1000 + verse, so 3016 splits into chapter 3, verse 16. A verse
    // of 1000 or more would spill into the chapter part.
    val chapter = packed / 1000
    val verse = packed % 1000
    return if (verse == 999) {
        // Verse 999 marks an open-ended "end of chapter" endpoint: only the chapter is
        // remapped and the marker is kept.
        val toChapter = from.toModuleNative(bookNumber, chapter, 1, sourceVersificationId, moduleVersificationId)
        ChapterVerseValue.of(toChapter.chapterNumber, 999)
    } else {
        val to = from.toModuleNative(bookNumber, chapter, verse, sourceVersificationId, moduleVersificationId)
        ChapterVerseValue.of(to.chapterNumber, to.verseNumber)
    }
}
