package ua.fenvovan.mp.feature.commentary

import ua.fenvovan.mp.domain.bible.versification.VersificationVerseSplitPlan

/** Loads the segment split plan of a verse in the given Bible module. */
internal class CommentaryForVerseSplitPlanLoader(
    private val loader: CommentaryForVerseLoader,
    private val bibleModule: String,
) {
    /**
     * Binds one Bible module per instance, so callers pass only book, chapter and storage verse
     * numbers.
     */
    suspend operator fun invoke(
        bookNumber: Int,
        chapterNumber: Int,
        storageVerse: Int,
    ): VersificationVerseSplitPlan? =
        loader.versificationCoordinator.segmentSplitPlanForModule(
            bibleModule,
            bookNumber,
            chapterNumber,
            storageVerse,
        )
}
