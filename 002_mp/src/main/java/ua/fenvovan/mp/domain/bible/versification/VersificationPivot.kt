/*
 * Verse position in a pivot versification; pivotId defaults to KJV+ and segmentNumber is optional.
 */
package ua.fenvovan.mp.domain.bible.versification

data class VersificationPivot(
    val bookNumber: Int,
    val chapterNumber: Int,
    val verseNumber: Int,
    val segmentNumber: Int? = null,
    val pivotId: String = VersificationPivotIds.KJV_PLUS,
)
