/*
 * Declares the suspending source the widget code reads content from: formatted references, verse
 * bodies, a preview place for the appearance settings, annotation and reading-plan picks, and a
 * plan's current day. Every method returns a nullable result, so callers must handle null.
 */
package ua.fenvovan.mp.domain.widget

/**
 * Implementations are called from coroutines, and loadAppearancePreviewPlace uses a verseCount of
 * 3 when the caller omits it.
 */
interface WidgetContentAccess {
    /**
     * Takes the same book and chapter/verse range as loadVerseLines, plus the book-name options
     * that the preview and reading-plan loaders also take.
     */
    suspend fun formatReference(
        moduleAbbreviation: String,
        bookNameModuleAbbreviation: String?,
        abbreviateBookNames: Boolean,
        bookNumber: Int,
        startChapter: Int,
        startVerse: Int,
        endChapter: Int,
        endVerse: Int,
    ): String?

    suspend fun loadVerseLines(
        moduleAbbreviation: String,
        bookNumber: Int,
        startChapter: Int,
        startVerse: Int,
        endChapter: Int,
        endVerse: Int,
    ): List<WidgetVerseBody>?

    suspend fun loadAppearancePreviewPlace(
        moduleAbbreviation: String,
        bookNameModuleAbbreviation: String?,
        abbreviateBookNames: Boolean,
        verseCount: Int = 3,
    ): WidgetPlace?

    suspend fun loadAnnotationPlace(
        collectionId: String,
        categoryId: String,
        order: WidgetAnnotationOrder,
        currentIndex: Int,
        moveBy: Int,
    ): AnnotationWidgetPick?

    suspend fun loadReadingPlanPlace(
        planAbbreviation: String,
        dayIndex: Int,
        dayItemIndex: Int,
        moveBy: Int,
        bibleModuleAbbreviation: String,
        bookNameModuleAbbreviation: String?,
        abbreviateBookNames: Boolean,
    ): ReadingPlanWidgetPick?

    suspend fun loadReadingPlanCurrentDay(planAbbreviation: String): Int?
}
