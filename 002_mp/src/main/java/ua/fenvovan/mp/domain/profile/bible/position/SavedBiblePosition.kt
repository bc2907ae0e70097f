package ua.fenvovan.mp.domain.profile.bible.position

import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.versification.BibleReferenceNative
import ua.fenvovan.mp.domain.bible.versification.CurrentVersification

/**
 * Compact snapshot of a Bible-page position (book/chapter/verse plus the
 * per-view scroll).
 *
 * `verseNumber` is nullable; a missing verse is treated as verse 1 when
 * converting to a native reference.
 */
data class SavedBiblePosition(
    val moduleAbbreviation: String? = null,
    val bookNumber: Int,
    val chapterNumber: Int,
    val verseNumber: Int? = null,
    val verseScroll: Int = 0,
    val scrollPercentage: Double = 0.0,
) {
    /**
     * A null verse becomes 1, so fromNative(toNative()) gives verse 1 rather than null.
     * verseScroll and scrollPercentage are not carried over.
     */
    fun toNative(): BibleReferenceNative = BibleReferenceNative(
        bookNumber = bookNumber,
        chapterNumber = chapterNumber,
        verseNumber = verseNumber ?: 1,
        moduleAbbreviation = moduleAbbreviation,
    )

    /** Convert to a reference in the current versification, keeping the scroll percentage. */
    fun toBibleReference(): BibleReference =
        CurrentVersification.identity().toCurrent(toNative(), null, scrollPercentage)

    companion object {
        // Book 10, chapter 1, verse 1. No module is set, so moduleAbbreviation stays null.
        val GENESIS_START: SavedBiblePosition = SavedBiblePosition(
            bookNumber = 10,
            chapterNumber = 1,
            verseNumber = 1,
        )

        // The native reference carries no scroll, so callers pass verseScroll and scrollPercentage
        // separately. Both default to zero.
        fun fromNative(
            native: BibleReferenceNative,
            scrollPercentage: Double = 0.0,
            verseScroll: Int = 0,
        ): SavedBiblePosition = SavedBiblePosition(
            moduleAbbreviation = native.moduleAbbreviation,
            bookNumber = native.bookNumber,
            chapterNumber = native.chapterNumber,
            verseNumber = native.verseNumber,
            verseScroll = verseScroll,
            scrollPercentage = scrollPercentage,
        )

        /**
         * Snapshot a current-dialect reference straight to a saved position for the
         * given module; a blank module abbreviation is stored as null.
         */
        fun from(reference: BibleReference, moduleAbbreviation: String): SavedBiblePosition =
            fromNative(
                CurrentVersification.identity().toNative(
                    reference.copy(moduleAbbreviation = moduleAbbreviation.ifBlank { null }),
                    null,
                ),
                scrollPercentage = reference.scrollPercentage,
            )
    }
}
